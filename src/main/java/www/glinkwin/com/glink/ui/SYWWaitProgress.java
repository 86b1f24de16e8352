/*
 * Activity showing a wait animation: DrawView runs a thread that posts a message every 30 ms until
 * isExit is set, and its handler invalidates the view so that onDraw paints an arc one degree
 * longer each frame. A touch that no view consumes, or any activity result, finishes the activity,
 * while tapping the dialog layout only shows a hint toast. Pausing sets isExit, which ends the
 * animation thread.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import www.doorway.com.clean.R;

public class SYWWaitProgress  extends Activity implements android.view.View.OnClickListener
{
	private int startTime;
	private int endTime;
	ArrayList<SYWImageButton> btnWeekArray; 
	private LinearLayout layout;
	private final ArrayList<String> alarmCnt=new ArrayList<String>();
	private boolean isExit=false;
	private int  clientIndex;
	private TextView textViewTimeStart;
	private TextView textViewTimeEnd;
	DrawView mDrawView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_progress);
        
        layout = (LinearLayout) findViewById(R.id.dlg_layout);        
        layout.setOnClickListener(new View.OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		Toast.makeText(getApplicationContext(),"提示：点击窗口外部关闭窗口！",Toast.LENGTH_SHORT).show();
        	}
		});     
        clientIndex=getIntent().getIntExtra("device_position", 0);
        RelativeLayout layoutWaitProgress=(RelativeLayout)findViewById(R.id.viewDraw);
        mDrawView= new DrawView(this);
        // Index 0 places the animation beneath any other children of the layout.
        layoutWaitProgress.addView(mDrawView,0);
        
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}	   
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{	
		finish();
		return true;
	}
	@Override
	public void onClick(View v) 
	{
	}
	/**
	 * Nothing in this class clears isExit again, so once paused the animation thread ends for
	 * good.
	 */
	protected void onPause()
	{
		super.onPause();
		isExit=true;
	}
	public class DrawView extends View
    {  
        int progress = 0;  
        public DrawView(Context context)
        {  
            super(context);  
            new Thread()
            {  
	    	public void run()
	    	{  
	    		while(isExit!= true)
	    		{
	    			try
	    			{  
	    				handler.sendEmptyMessage(0x0);         //发送消息	
	    				Thread.sleep(30);   
	    			}
	    			catch (InterruptedException e)
	    			{   
	    				e.printStackTrace();  
	    			}  
	    		}   
	    	}  
            }.start();  
        } 
        
        /**
         * The Handler is created while the view is built on the activity's thread, so invalidate
         * runs there. Field initializers run before the constructor body, so the handler already
         * exists when the thread sends its first message.
         */
        Handler handler = new Handler(){  
    		public void handleMessage(Message msg)
    		{  
    	    	DrawView.this.invalidate();     //更新视图  
    	    	super.handleMessage(msg);  
    		}
        };
        /**
         * The sweep angle progress runs from 0 to 361 and then resets after 361 is drawn, giving
         * 362 frames per cycle, or about 11 seconds at 30 ms each. The stroke width is a quarter
         * of the height.
         */
        protected void onDraw(Canvas canvas)
        {  
        	super.onDraw(canvas);  
        	Paint paint = new Paint();  
        	paint.setAntiAlias(true);                 //去锯齿  
        	paint.setColor(0x88FFFFFF);                       //设置颜色
        	paint.setStyle(Paint.Style.STROKE);      //点的风格，STROKE表示空心的圆
        	paint.setStrokeWidth(canvas.getHeight()/4);
        	RectF oval = new RectF(0 , 0, canvas.getWidth(), canvas.getHeight());               //用于定义的圆弧的形状和大小的界限  

        	canvas.drawArc(oval, 0, progress, true, paint);    //绘制圆弧  
        	if(progress> 360){
        		progress=0;
        	}else
        		progress++;              
        }  
    }
}
