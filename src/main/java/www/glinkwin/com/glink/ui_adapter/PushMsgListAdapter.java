/*
 * Shows push alarm messages for one camera id as ListView rows. Each row has a cover image,
 * message text with time, a delete action and a play button. Rows are built from maps with the
 * keys "date", "msgText", "read", "imageName", "videoName" and the optional "isdownload". Deleting
 * marks the message in DataBase and posts MSG_DELETE to the caller's Handler. The play button
 * checks for a local video file and posts MSG_PLAYVIDEO or MSG_DOWNLOAD, so list changes and
 * playback are left to the Handler's owner. The row position travels in Message.arg1 each time.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.BitmapUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ui.FilePathManager;
import www.glinkwin.com.glink.ui.PushMessageList;

public class PushMsgListAdapter extends BaseAdapter
{
	private Context mContext;
	private LayoutInflater mInflater;
	private FileController fileController;
	/**
	 * The camera id used for the photo and video folder paths and as the key for database updates.
	 */
	private String cid;
	private List<Map<String, Object>> mDatas;
	/**
	 * Receives the delete, play and download requests; the adapter never changes mDatas itself.
	 */
	private Handler mHandler;
	public PushMsgListAdapter(Context context,List<Map<String, Object>> datas,String cid,Handler handler)
	{
		this.mDatas = datas;
		this.mContext = context;
		this.cid = cid;
        this.mInflater = LayoutInflater.from(mContext);
        this.fileController = FileController.getInstance();
        this.mHandler = handler;
	}
	
	@Override
	public int getCount() 
	{
		return mDatas.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pushmsg_listitem, parent, false);
			//设置列表项高度
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, fileController.ScreenWidth(mContext)*72/128+60));
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.frame_face = (FrameLayout) convertView.findViewById(R.id.frame_face);
			holder.image_play = (ImageView) convertView.findViewById(R.id.image_play);
			holder.camera_msg = (TextView) convertView.findViewById(R.id.textViewMsgText);
			convertView.setTag(holder);
			// Set only when the row is inflated, because the maximum stays on the reused view.
			holder.progressBar.setMax(100);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// "date" holds epoch seconds. Multiplying by 1000L makes the product long; an int product
		// would overflow for current timestamps.
		long startTime = (Integer.parseInt (mDatas.get(position).get("date").toString())*1000L);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = formatter.format(startTime);
		
		holder.camera_msg.setText(mDatas.get(position).get("msgText").toString()+"  "+time);
		// Unread messages ("read" equal to 0) are drawn red and all others grey; the colour is set
		// in both cases so recycled rows don't carry the old colour.
		if(Integer.parseInt(mDatas.get(position).get("read").toString()) == 0)
		{
			holder.camera_msg.setTextColor(0xffff0000);
		}
		else
		{
			holder.camera_msg.setTextColor(0xff888888);
		}
		
		boolean isdownload = false;
		
		// "isdownload" is optional; when the key is missing the progress bar stays hidden.
		if(mDatas.get(position).get("isdownload")!=null)
			isdownload = (Boolean)mDatas.get(position).get("isdownload");
		
		String imageName=mDatas.get(position).get("imageName").toString();
		String videoName=mDatas.get(position).get("videoName").toString();
		
		// An empty "videoName" hides the play button. INVISIBLE keeps its space, so the layout
		// does not shift between rows.
		if(videoName ==null ||videoName.length()<1)
		{
			//没有录像时隐藏播放按钮
			holder.image_play.setVisibility(View.INVISIBLE);	
			
		}
		else
		{
			holder.image_play.setVisibility(View.VISIBLE);
		}
		
		if(imageName != null)
		{
			if(imageName.length()>0)
			{
				// The cover is loaded from the camera's photo folder joined with "imageName"; when
				// it cannot be loaded the background is cleared.
				Bitmap bm =BitmapUtils.getDeviceCover(FilePathManager.getCamPhotoPath(cid)+"/"+imageName);
				if(bm!=null)
				{
					holder.frame_face.setBackgroundDrawable(new BitmapDrawable(bm));
					//释放图片资源
					BitmapUtils.ReleaseImgResource(holder.frame_face);
				}
				else
				{
					holder.frame_face.setBackgroundDrawable(null);
				}
			}
			else
			{
				// No cover: a recycled row must not keep the previous message's image.
				holder.frame_face.setBackgroundDrawable(null);
			}
		}
		
		
		// Looked up on every bind rather than cached in the ViewHolder, and its listener is
		// rebound so it uses this call's position.
		TextView deletemsgTextView = (TextView)convertView.findViewById(R.id.textViewMsgTextDelete);
		deletemsgTextView.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				//更新数据库
				DataBase.getInstance().updatePushMsg(cid, mDatas.get(position).get("date").toString(), "isdel=1");
				
				if (mHandler != null)
				{
					Message msg =  Message.obtain();
					msg.what = PushMessageList.MSG_DELETE;
					msg.arg1 = position;
					
					mHandler.sendMessage(msg);
				}
			}
		});
		if(isdownload)
		{
			holder.progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.progressBar.setVisibility(View.INVISIBLE);
		}
		
		// Rebound on every call so the click uses the current position.
		holder.image_play.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String videoName = mDatas.get(position).get("videoName").toString();
				
				long startTime = (Integer.parseInt (mDatas.get(position).get("date").toString())*1000L);
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String time = formatter.format(startTime);
				
				if(videoName != null)
				{
					// The path is built from the alarm string and the formatted "date", not from
					// "videoName"; e.g. a message dated 2:05:09 looks for "<label>-…-02:05:09.avi"
					// under the camera video folder.
					String videoPath =	FilePathManager.getCamVideoPath(cid)+"/"+
					mContext.getString(R.string.str_alarm)+ "-"+time+".avi";
					
						File file = new File(videoPath);	
						
						// An existing file asks the Handler to play; a missing one asks it to
						// download. Both pass only the position, so the Handler reads the entry
						// from its own list.
						if(file.exists()){

							Message msg = Message.obtain();
							msg.what = PushMessageList.MSG_PLAYVIDEO;
							msg.arg1 = position;
							
							mHandler.sendMessage(msg);
							
						}
						else
						{
							//需要下载
							
							Message msg = Message.obtain();
							msg.what = PushMessageList.MSG_DOWNLOAD;
							msg.arg1 = position;
							
							mHandler.sendMessage(msg);
						}
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Returns the connection flag of the SSUDPClientGroup entry at the given index.
	 */
	private boolean isConnect(int position)
	{
		return SSUDPClientGroup.objectOfIndex(position).isConnected;
	}

	 /**
	  * Only camera_msg, progressBar, image_play and frame_face are filled in getView; the other
	  * fields are left null.
	  */
	 class ViewHolder{
		  TextView camera_name;
		  TextView camera_sts;
		  TextView camera_msg;
		  LinearLayout cloud_disk;
		  LinearLayout monitor_info;
		  LinearLayout voice_call;
		  LinearLayout device_setting;
		  ProgressBar progressBar;
		  ImageView image_play;
		  FrameLayout frame_face;
	 }
}
