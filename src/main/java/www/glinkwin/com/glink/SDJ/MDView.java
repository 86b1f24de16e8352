/*
 * Lays out a list of image cells in a grid of mColumes columns, draws only the cells inside the
 * vertical scroll window, and turns touches into dragging, flinging, checkbox toggling in edit
 * mode and item clicks. Once updateChange has set mCellChangeed, onDraw runs prevDraw to place
 * each cell's showRect in content coordinates. Touch handling and a 16 ms Timer both post
 * MSG_SCROLL_DRAW to mHandler, whose message method moves mScrollY and invalidates. onDraw
 * subtracts mScrollY to map cells onto the screen. The cell list is guarded by locking on the
 * view, and bitmaps of off-screen cells are recycled and reloaded from file when those cells come
 * back into view.
 */
package www.glinkwin.com.glink.SDJ;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import www.doorway.com.clean.R;

/**
 * 类似metro页面UI的自定义View
 */

public class MDView extends View {
    private final String TAG = "MDView";
    // 消息定义
    private final int MSG_SCROLL_DRAW = 0;
    private final int MSG_UPDATE = 1;
    private final int MSG_ADD = 2;
    private final int MSG_REMOVE = 3;
    private final int MSG_DRAW = 4;
    private int mColumes = 1;  // 列数
    private int cellWidth = 0;
    private int cellHeight = 0;
    private int cellWidthPads = 0;  // 间距
    private int cellHeightPads = 0;
    public ArrayList<Cell> cells;
    /**
     * mScrollY is the content offset of the top of the visible window, mScrollMaxY is the total
     * content height built by prevDraw, and mScrollHeight is the view height; all three are in
     * pixels.
     */
    private int mScrollY = 0;
    private int mScrollMaxY = 0;
    private int mScrollHeight = 0;
    private boolean mCellChangeed = false;
    private boolean isEdit = false;
    private Typeface titleTont = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

    private int downY;
    private boolean isTouched = false;
    /**
     * Speed in pixels per millisecond, written by the touch thread and by the Timer thread, which
     * is why it is volatile.
     */
    private volatile float mScrollSpeeds = 0;
    private int moveDTY = 0;
    /**
     * Holds the ACTION_DOWN time, then is overwritten with the gesture duration on release.
     */
    private long touchTimesMs = 0;
    private boolean isActionMove = false;
    /**
     * Cleared when a down lands on a checkbox, so that gesture neither scrolls nor clicks.
     */
    private boolean moveActionEanble = false;  // 有效滚动
    private boolean isEnabled = true;
    /**
     * cellHeight is this ratio times cellWidth, so 1.0 gives square cells.
     */
    private float mViewRatio = 1.0f;  // 格子宽高比

    public int mDefImageID = 0;
    private Canvas mCanvas;
    private int parentWidth;
    private int parentHeight;

    private OnItemClickListener mOnItemClickListener = null;
    private Timer mTimer;
    private TimerTask task;

    private Bitmap ucheckedImage;
    private Bitmap checkedImage;
    private int checkImageWidth;
    private int titleHeight;
    private int titleFontSize;

    public MDView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        cells = new ArrayList<Cell>();
        ucheckedImage = BitmapFactory.decodeResource(getResources(), R.drawable.file_unselect);  // 图片
        checkedImage = BitmapFactory.decodeResource(getResources(), R.drawable.file_select);
        checkImageWidth = dip2px(getContext(), 30f);
        titleHeight = dip2px(getContext(), 20f);
        titleFontSize = dip2px(getContext(), 10f);
    }

    public MDView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Rounds to the nearest pixel: 30 dp at density 2.0 gives 30*2+0.5 = 60.5, truncated to 60.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * showRect is in content coordinates, set by prevDraw; selectRect is in screen coordinates,
     * set while drawing in edit mode; isShow reflects the last onDraw.
     */
    public class Cell {
        public Bitmap bitmap;               // 图片
        public Rect showRect;               // 显示区间
        public Rect selectRect;             // 选择块区域

        public boolean isCheck;             // 被选择
        public boolean isShow;              // 在显示区内
        public boolean isDefImage;
        public String imagePathName;       // 图片的路径名
        public String strTitle;            // 标题
        public String fileName;
        /**
         * -1 means no percentage is drawn over the image.
         */
        public int progress;              // 进度显示
        public int titleColor;
        private long x;
        private long y;
        private long date;                // 创建日期

        public Cell(String fileName, String imagePathName, String strTitle, long date) {
            this.imagePathName = imagePathName;
            this.date = date;
            this.fileName = fileName;
            this.strTitle = strTitle;
            showRect = new Rect();
            selectRect = new Rect();
            bitmap = null;
            isCheck = false;
            isShow = false;
            isDefImage = false;
            titleColor = Color.WHITE;
            progress = -1;
        }
    }

    public interface OnItemClickListener {
        void OnItemClick(Cell cell);
    }

    /**
     * Replaces any running fling, then ticks every 16 ms; each tick moves the speed 0.04 toward
     * zero and posts speed*16 pixels, the distance covered in one 16 ms frame. Example: starting
     * at 1.0 px/ms, the ticks post 15, 14, ... pixels and the timer stops on about the 24th tick,
     * once the speed drops below 0.08.
     */
    private void startTimer() {
        synchronized (this) {
            if (mTimer != null) {
                mTimer.cancel();
                task.cancel();
                mTimer = null;
            }

            task = new TimerTask() {
                @Override
                public void run() {
                    if (mScrollSpeeds < 0) {
                        mScrollSpeeds += 0.04f;
                    } else {
                        mScrollSpeeds -= 0.04f;
                    }

                    // Below 0.08 px/ms a frame would move less than about 1.3 px, so the fling
                    // ends here.
                    if (mScrollSpeeds < 0.08f && mScrollSpeeds > -0.08f) {
                        // A tick of a task that a new fling replaced leaves the new timer alone.
                        synchronized (MDView.this) {
                            if (task == this) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        }
                        cancel();
                    } else {
                        Message msg = Message.obtain();
                        msg.what = MSG_SCROLL_DRAW;
                        msg.arg1 = (int) (mScrollSpeeds * 16);
                        mHandler.sendMessage(msg);
                    }
                }
            };
            mTimer = new Timer();
            // Runs on the Timer's own thread, so ticks only post messages and never touch the view
            // directly.
            mTimer.schedule(task, 1, 16);
        }
    }

    /**
     * Cancels the fling under the same lock startTimer uses.
     */
    private void stopTimer() {
        synchronized (this) {
            if (mTimer != null) {
                task.cancel();
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Bound to the thread that constructs the view, so message and invalidate run there instead of
     * on the Timer thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            message(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * While a finger is down the delta is applied without clamping; after release mScrollY is
     * clamped to [0, mScrollMaxY - mScrollHeight], and reaching an edge zeroes the speed so the
     * next timer tick stops the fling. Example: max 1200, height 800, mScrollY 380 and arg1 30
     * give 410, and 410+800 ≥ 1200, so mScrollY becomes 400.
     */
    void message(Message msg) {
        switch (msg.what) {
            case MSG_SCROLL_DRAW:
                if (isTouched) {
                    mScrollY += msg.arg1;
                } else {
                    int dy = mScrollY + msg.arg1;

                    if (dy < 0) {
                        mScrollY = 0;
                        mScrollSpeeds = 0;
                    } else if (dy + mScrollHeight >= mScrollMaxY) {
                        // Content shorter than the view stays pinned at offset 0.
                        if (mScrollMaxY >= mScrollHeight) {
                            mScrollY = mScrollMaxY - mScrollHeight;
                        } else {
                            mScrollY = 0;
                        }
                        mScrollSpeeds = 0;
                    } else {
                        mScrollY = dy;
                    }
                }
                invalidate();
                break;
            case MSG_UPDATE:
                invalidate();
                break;
            case MSG_ADD:
                break;
        }
    }

    /**
     * Expects content coordinates (the caller adds mScrollY) and checks only cells marked visible
     * by the last onDraw; the first match in list order wins.
     */
    private Cell cellOnTouched(int x, int y) {
        int size = cells.size();

        for (int n = 0; n < size; n++) {
            Cell cell = cells.get(n);
            if (cell.isShow) {
                if (cell.showRect.contains(x, y)) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * selectRect already has mScrollY subtracted, so the caller passes the raw touch point;
     * rectangles are only current as of the last edit-mode draw.
     */
    private Cell cellCheckBoxOnTouched(int x, int y) {
        int size = cells.size();

        for (int n = 0; n < size; n++) {
            Cell cell = cells.get(n);
            if (cell.isShow) {
                if (cell.selectRect.contains(x, y)) {
                    return cell;
                }
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Paint paint = new Paint();

        // The shadow stays on the paint for everything drawn below: images, checkboxes, title
        // strips and text.
        paint.setShadowLayer(5, 3, 3, Color.BLACK);

        paint.setTextSize(titleFontSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // top is negative and bottom positive, so centerY - top/2 - bottom/2 puts the baseline
        // where the text is vertically centred; e.g. top -10 and bottom 3 put the baseline 3.5 px
        // below centre.
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;

        // Shares the lock with addCell and removeCell, so the list cannot change between layout
        // and drawing.
        synchronized (this) {
            prevDraw(width, height);
            int size = cells.size();
            for (int n = 0; n < size; n++) {
                Cell cell = cells.get(n);
                // Compared in content coordinates; releasing bitmaps of hidden cells keeps memory
                // limited to cells near the window.
                if (mScrollY > cell.showRect.bottom || mScrollY + mScrollHeight < cell.showRect.top) {  // 不在显示范围
                    if (cell.bitmap != null) {
                        cell.bitmap.recycle();
                        cell.bitmap = null;
                    }
                    cell.isShow = false;
                    continue;
                }

                cell.isShow = true;
                // A cell still showing the default image retries its file on every draw, so a file
                // that appears later replaces the placeholder; inSampleSize 2 halves each
                // dimension.
                if (cell.bitmap == null || cell.isDefImage) {               // 没有图片
                    if (cell.bitmap != null) {                            // 原有图片是默认图,需要更新图片
                        cell.bitmap.recycle();
                        cell.bitmap = null;
                    }
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = false;
                    opt.inSampleSize = 2;

                    cell.bitmap = BitmapFactory.decodeFile(cell.imagePathName, opt); // 加载背景图片
                }
                // If the default image also decodes to null, the cell is skipped below.
                if (cell.bitmap == null) {                                // 图片还是为空，加载默认图片
                    cell.bitmap = BitmapFactory.decodeResource(getResources(), mDefImageID);
                    cell.isDefImage = true;
                } else {
                    cell.isDefImage = false;
                }

                if (cell.bitmap != null) {
                    Rect src = new Rect(0, 0, cell.bitmap.getWidth(), cell.bitmap.getHeight());
                    // Shifts the cell from content to screen coordinates.
                    Rect dst = new Rect(cell.showRect.left, cell.showRect.top - mScrollY, cell.showRect.right, cell.showRect.bottom - mScrollY);
                    canvas.drawBitmap(cell.bitmap, src, dst, paint);        // 绘制背景图片
                    if (isEdit) {
                        Bitmap cb;
                        if (cell.isCheck) {
                            cb = checkedImage;
                        } else {
                            cb = ucheckedImage;
                        }

                        src.set(0, 0, cb.getWidth(), cb.getHeight());
                        // A checkImageWidth square inset a quarter of its width from the top-right
                        // corner; with 60 px, it spans right-75 to right-15 and top+15 to top+75.
                        cell.selectRect.set(dst.right - checkImageWidth - checkImageWidth / 4, dst.top + checkImageWidth / 4, dst.right - checkImageWidth - checkImageWidth / 4 + checkImageWidth, dst.top + checkImageWidth / 4 + checkImageWidth);
                        canvas.drawBitmap(cb, src, cell.selectRect, paint);
                        Log.e(TAG, this + "onDraw: ");
                    }

                    // A titleHeight strip along the cell bottom, filled black at alpha 160 behind
                    // the title.
                    Rect textRect = new Rect(dst.left, dst.bottom-titleHeight, dst.right, dst.bottom);
                    paint.setColor(Color.BLACK);
                    paint.setAlpha(160);
                    canvas.drawRect(textRect, paint);

                    paint.setAlpha(0xff);
                    paint.setTypeface(titleTont);
                    paint.setColor(cell.titleColor);
                    canvas.drawText(cell.strTitle, textRect.centerX(), (int) (textRect.centerY() - top / 2 - bottom / 2), paint);

                    if (cell.progress != -1) {             // 绘制进度显示
                        // The percentage is drawn at six times the title size over the cell
                        // centre, then the size is restored for the next cell.
                        paint.setTextSize(titleFontSize*6);
                        canvas.drawText(String.format("%d%%", cell.progress), dst.centerX(), (int) (dst.centerY() - top / 2 - bottom / 2), paint);
                        paint.setTextSize(titleFontSize);
                    }
                }
            }
        }
    }

    /**
     * Places cells row by row; the outer loop is bounded by the cell count but returns once every
     * cell is placed, and each started row adds cellHeight to mScrollMaxY, so a partial last row
     * counts. Example: width 1080, 3 columns, ratio 1 give 360 px cells, and index 4 (row 1,
     * column 1) gets showRect (365, 365, 715, 715). With no cells nothing is placed and
     * mScrollMaxY is 0.
     */
    private void prevDraw(int width, int viewHeight) {
        int tops = 0;
        int lefts = 0;
        int cellIndex = 0;
        if (mCellChangeed) {
            mCellChangeed = true;
        } else {
            return;
        }
        int size = cells.size();
        // Guards the division below against zero columns.
        if (mColumes == 0) {
            mColumes = 1;
        }
        mScrollHeight = viewHeight;
        cellWidth = width / mColumes;
        cellHeight = (int) (mViewRatio * cellWidth);
        mScrollMaxY = 0;

        for (int m = 0; m < size; m++) {
            mScrollMaxY += cellHeight;
            for (int i = 0; i < mColumes; i++) {
                Cell cell = cells.get(cellIndex);

                lefts = i * cellWidth;
                tops = m * cellHeight;
                cell.showRect.set(lefts + 5, tops + 5, lefts + cellWidth - 5, tops + cellHeight - 5);
                cellIndex++;
                if (cellIndex == size) {
                    return;
                }
            }
        }
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setIsEnabled(boolean bEnable) {
        this.isEnabled = bEnable;
    }

    /**
     * Always returns true, so the view consumes every event, including while disabled.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        if (!isEnabled) {
            return true;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.mScrollSpeeds = 0.0f;
                this.moveActionEanble = true;
                this.isActionMove = false;
                this.downY = (int) y;
                this.moveDTY = this.downY;
                touchTimesMs = new Date().getTime();
                // In edit mode a down on a checkbox toggles it and redraws.
                if (isEdit) {               // 选择点击
                    Cell cell = cellCheckBoxOnTouched((int) x, (int) y);
                    if (cell != null) {
                        cell.isCheck = !cell.isCheck;
                        update();
                        this.moveActionEanble = false;
                    }
                }
                this.mScrollSpeeds = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if (moveActionEanble) {
                    if (cells.size() < 1) {
                        break;
                    }
                    isTouched = true;
                    Message msg = Message.obtain();
                    msg.what = MSG_SCROLL_DRAW;
                    // Moving the finger up gives a positive delta and scrolls further into the
                    // content; downY is then reset so each move posts only its increment.
                    msg.arg1 = (downY - (int) y);
                    mHandler.sendMessage(msg);
                    downY = (int) y;
                    isActionMove = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouched = false;
                if (cells.size() < 1) {
                    break;
                }

                if (isActionMove) {
                    touchTimesMs = new Date().getTime() - touchTimesMs;
                    // Net distance since the down divided by the whole gesture duration; e.g. 300
                    // px upward in 250 ms gives 1.2 px/ms, and the first tick posts (int)(1.16*16)
                    // = 18 px.
                    mScrollSpeeds = (float) (moveDTY - (int) y) / (float) touchTimesMs;   // 计算拖动速度
                    startTimer();
                } else {
                    // A release without dragging posts a zero delta, which, with isTouched now
                    // false, clamps the offset back into range.
                    Message msg = Message.obtain();
                    msg.what = MSG_SCROLL_DRAW;
                    msg.arg1 = 0;
                    this.mHandler.sendMessage(msg);
                }

                if (moveActionEanble) {           // 滚动有效
                    // A net movement under 5 dp counts as a tap; the hit test adds mScrollY to
                    // reach content coordinates, and exceptions from the listener are caught and
                    // dropped.
                    if (Math.abs(moveDTY - (int) y) < dip2px(getContext(), 5)) {      // 移动距离小与某个值，认为此事件为点击事件
                        if (MDView.this.mOnItemClickListener != null) {
                            Cell cell = cellOnTouched((int) x, (int) y + mScrollY);
                            if (cell != null) {
                                try {
                                    MDView.this.mOnItemClickListener.OnItemClick(cell);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setViewRatio(float f) {
        this.mViewRatio = f;
    }

    /**
     * Takes effect at the next layout in prevDraw.
     */
    public void setColumes(int colume) {
        this.mColumes = colume;
    }

    /**
     * Posts a zero-delta scroll message, which clamps mScrollY to the current content height.
     */
    public void updateScroll() {
        Message msg = Message.obtain();
        msg.what = MSG_SCROLL_DRAW;
        msg.arg1 = 0;
        this.mHandler.sendEmptyMessage(MSG_SCROLL_DRAW);
    }

    /**
     * Flags the layout for prevDraw, then requests a redraw.
     */
    public void updateChange() {
        mCellChangeed = true;
        update();
    }

    public void update() {
        this.mHandler.sendEmptyMessage(MSG_UPDATE);
    }

    /**
     * Returns false when pos is at or past the end; it does not flag a layout, so updateChange is
     * needed afterwards.
     */
    public boolean removeCell(int pos) {
        synchronized (this) {
            if (cells.size() > pos) {
                cells.remove(pos);
                return true;
            } else {
                return false;
            }
        }
    }

    public Cell addCell(String fileName, String src, String title, long date) {
        synchronized (this) {
            Cell cell = new Cell(fileName, src, title, date);
            cells.add(cell);
            return cell;
        }
    }

    /**
     * Later cells shift one place toward the end; a pos past the end makes the list throw.
     */
    public Cell addCell(int pos, String fileName, String src, String title, long date) {
        Cell cell;
        synchronized (this) {
            cell = new Cell(fileName, src, title, date);
            cells.add(pos, cell);
            return cell;
        }
    }

    /**
     * With no cells, edit mode is forced off and false is returned; leaving edit mode clears every
     * check.
     */
    public boolean setEditEnable(boolean edit) {
        int size = cells.size();

        if (size > 0) {
            isEdit = edit;
            if (!isEdit) {
                for (int n = 0; n < size; n++) {
                    cells.get(n).isCheck = false;
                }
            }
            this.update();
            return true;
        } else {
            isEdit = false;
            return false;
        }
    }

    public void setDefaultImage(int id) {
        mDefImageID = id;
    }


    /**
     * Returns false for an out-of-range pos and does not request a redraw.
     */
    public boolean setCellTitleColor(int pos, int color) {
        int size = cells.size();

        if (size < 1) {
            return false;
        }
        if (size > pos) {
            cells.get(pos).titleColor = color;
            return true;
        }

        return false;
    }

    public int getCellSize() {
        return cells.size();
    }

    /**
     * An out-of-range pos makes the list throw.
     */
    public Cell getCell(int pos) {
        return cells.get(pos);
    }

    public String getCellFileName(int pos) {
        return cells.get(pos).fileName;
    }
}
