/*
 * Draws a list of MapCell grid points as a scaled, centred dot map with a yellow circle on the
 * last cell. Each onDraw first calls adjPostion, which sets dotScale and the adjx/adjy offsets
 * from the cells and the size stored in onLayout. The draw loops then use those values to place
 * every point. update posts MSG_DRAW to the handler, so the redraw happens on the handler's
 * thread. Until setMapList supplies a list, each draw ends in the caught exception.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Timer;

public class MapView extends View {
	private final String TAG = "MDView";
	private Context ctx;
	private final int MSG_SCROLL_DRAW = 0;// 刷新绘制
	private final int MSG_UPDATE = 1;
	private final int MSG_ADD = 2;
	private final int MSG_REMOVE = 3;
	private final int MSG_DRAW = 4;
	private Timer mTimer;
	private boolean mCellChangeed = false;// 默认是false
	private Canvas mCanvas;

	private Bitmap checkedImage;
	private Bitmap ucheckedImage;
	private int titleHeight;

	private int checkImageWidth;
	private long touchTimesMs;
	private float mScrollSpeeds;

	private int titleFontSize;
	private int downY;

	private Typeface titleTont = Typeface.create(Typeface.DEFAULT_BOLD,
			Typeface.BOLD);

	public interface OnItemClickListener {

	}

	private boolean isActionMove = false;

	private int mScrollY = 0;
	private int mScrollMaxY = 0;
	private int mScrollHeight;

	private OnItemClickListener mOnItemClickListener = null;

	public ArrayList<MapCell> cellArrayList;

	/**
	 * The list is kept by reference, so cells added to it later show on the next draw.
	 */
	public void setMapList(ArrayList<MapCell> list) {
		cellArrayList = list;
	}

	private boolean moveActionEanble = false;// 是否允许LONGTOUCH等动作

	public MapView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.ctx = context;
		// A Handler built with no Looper binds to the constructing thread's looper, which is where
		// message and invalidate run.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				message(msg);
				super.handleMessage(msg);
			}
		};

	}

	private Handler mHandler;

	void message(Message msg) {
		switch (msg.what) {
		case MSG_DRAW:
			invalidate();
			break;
		default:
			break;
		}
	}

	/**
	 * Other threads can call this to get a redraw without touching the view directly.
	 */
	public void update() {
		mHandler.sendEmptyMessage(MSG_DRAW);
	}

	private int offsetx = 0;
	private int offsety = 0;

	private int adjx = 0;
	private int adjy = 0;

	private int minx = 999999;
	private int maxx = 0;
	private int miny = 999999;
	private int maxy = 0;

	public int dotScale = 5;

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.FILL);
		strokePaint.setStrokeWidth(dotScale);

		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeCap(Paint.Cap.SQUARE);
		strokePaint.setStyle(Paint.Style.STROKE);

		try {
			// The client's worker thread may change cellArrayList meanwhile; like the drawing
			// below, a read that this makes fail ends this draw only.
			adjPostion();
			// 画底片
			for (int i = 0; i < cellArrayList.size(); ++i) {
				MapCell cell = cellArrayList.get(i);

				int x = cell.x * dotScale;
				int y = cell.y * dotScale;
				// Type 2 cells get a full-size dark square here. The later loop paints them again
				// at dotScale - 1 in light grey, leaving a thin dark rim. For example, at dotScale
				// 10 a 9 px light square sits inside a 10 px dark one.
				if (cell.type == 2) {
					strokePaint.setStrokeWidth(dotScale);
					strokePaint.setColor(0xFF858585);
					canvas.drawPoint(x + adjx, y + adjy, strokePaint);
				}
			}
			for (int i = 0; i < cellArrayList.size(); ++i) {
				MapCell cell = cellArrayList.get(i);
				int x = cell.x * dotScale;
				int y = cell.y * dotScale;
				// Cells of every other type are drawn one pixel smaller in mid grey, above the
				// dark layer.
				if (cell.type != 2) {
					strokePaint.setColor(0xFF919191);
					strokePaint.setStrokeWidth((dotScale - 1));
					canvas.drawPoint(x + adjx, y + adjy, strokePaint);
				}
			}
			// 最后一个点的位置
			int px = 0, py = 0;
			// This loop only keeps the scaled position of the last cell, where the marker circle
			// goes. With an empty list, px and py stay 0.
			for (int i = 0; i < cellArrayList.size();) {
				MapCell cell = cellArrayList.get(i);
				int x = cell.x * dotScale;
				int y = cell.y * dotScale;

				if (cell.type == 3) {
					strokePaint.setColor(0xFFFFFFFF);
					strokePaint.setStrokeWidth(2);
				}
				i++;
				if (i == cellArrayList.size()) {
					px = x;
					py = y;
				}
			}

			// 画浅灰色点
			for (int i = 0; i < cellArrayList.size(); ++i) {
				MapCell cell = cellArrayList.get(i);
				int x = cell.x * dotScale;
				int y = cell.y * dotScale;
				if (cell.type == 2) {
					strokePaint.setStrokeWidth(dotScale - 1);
					strokePaint.setColor(0xFFE5E5E5);
					canvas.drawPoint(x + adjx, y + adjy, strokePaint);
				}
			}
			// 画小人
			strokePaint.setStyle(Paint.Style.STROKE);
			// The ring width is half the dot size. The radius equals dotScale up to 50 and is
			// halved above it: dotScale 20 gives radius 20, and dotScale 60 gives radius 30.
			strokePaint.setStrokeWidth(dotScale / 2);
			int drawSize = dotScale;
			if (dotScale > 50) {
				drawSize = dotScale / 2;
			}
			strokePaint.setAntiAlias(true);// 设置画笔的锯齿效果。 true是去除，
			strokePaint.setColor(Color.YELLOW);
			canvas.drawCircle(px + adjx, py + adjy, drawSize, strokePaint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int mWidth = 0;
	private int mHeight = 0;
	private int mColumes = 1;
	private int cellWidth = 0;
	private int cellHeight = 0;

	private int cellWidthPads = 0;
	private int cellHeightPads = 0;
	private int moveDTY = 0;
	private float mViewRatio = 1.0f;

	private Rect rect = new Rect();
	Path path = new Path();

	/**
	 * Recomputes dotScale, adjx and adjy on every draw from the current cells and view size, so
	 * any value put in dotScale from outside is replaced here. With mWidth or mHeight from onLayout
	 * at 0, dotScale ends at 0.
	 */
	private void adjPostion() {
		int w = mWidth;
		int h = mHeight;
		minx = 9999999;
		maxx = 0;
		miny = 9999999;
		maxy = 0;

		for (int i = 0; i < cellArrayList.size(); i++) {
			MapCell c = cellArrayList.get(i);
			if (minx > c.x) {
				minx = c.x;
			}
			if (maxx < c.x) {
				maxx = c.x;
			}
			if (miny > c.y) {
				miny = c.y;
			}
			if (maxy < c.y) {
				maxy = c.y;
			}
		}
		boolean xFits = false;
		boolean yFits = false;
		dotScale = 1000;
		// 缩小点的尺寸直到地图在两个方向上都能放下
		while (true) {
			if ((maxx - minx) * dotScale + dotScale * 2 < w) { // x坐标系是否已满
				xFits = true;
			} else {
				if (dotScale > 0)
					dotScale--;
			}
			if ((maxy - miny) * dotScale + dotScale * 2 < h) { // y坐标系是否已满
				yFits = true;
			} else {
				if (dotScale > 0)
					dotScale--;
			}
			if ((xFits && yFits) || dotScale == 0) { // 都满了 (a view with no width or height ends at 0)
				break;
			}
		}
		// From here on, the bounds are in pixels rather than cell units.
		minx = minx * dotScale;
		maxx = maxx * dotScale;
		miny = miny * dotScale;
		maxy = maxy * dotScale;
		// With more than two cells, the box is centred: minx + adjx = w/2 - span/2. For w 1080,
		// minx 100 and maxx 500, adjx is 240, so the dots span 340 to 740. With two or fewer
		// cells, the lowest cell is put at the view centre instead.
		if (cellArrayList.size() > 2) {
			adjx = (w / 2) - ((maxx - minx) / 2) - minx;
			adjy = (h / 2) - ((maxy - miny) / 2) - miny;
		} else {
			adjx = (w / 2) - minx;
			adjy = (h / 2) - miny;
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// These fields feed adjPostion, so nothing fits correctly before the first layout.
		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		System.out.println("----------onLayout-------------");
		System.out.println("mFistPart:" + mWidth + " mSecondPart:" + mHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// These locals shadow the fields. super.onMeasure then sets the measured size again.
		int mWidth = MeasureSpec.getSize(widthMeasureSpec);
		int mHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(mWidth, mHeight);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private boolean isEdit = false;
	private boolean isTouched = false;

	/**
	 * Returning true consumes every touch, so parents never get these events.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		// 触摸事件只被消费，不做处理
		return true;
	}

	public void setViewRatio(float viewRatio) {
		this.mViewRatio = viewRatio;

	}

	public void setColumes(int colume) {
		this.mColumes = colume;

	}

	public void setOnItemClickListener(OnItemClickListener onClickListener) {
		this.mOnItemClickListener = onClickListener;
	}

}
