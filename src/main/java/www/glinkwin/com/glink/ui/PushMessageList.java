/*
 * Lists a device's pushed alarm messages and lets the user download and play the matching video
 * clips. onCreate finds the client from the intent index, marks its message id as seen, shows the
 * records already in the database, and asks the device over FTP for its message list file. When
 * that transfer ends, the progress listener imports the file into the database, reloads the list,
 * and then fetches missing thumbnails one at a time, each finished transfer calling the same
 * listener again. UI changes go through the handler: 0 refreshes the list, 2 rebuilds the adapter,
 * and the adapter sends the download, delete and play codes.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.SYWMedia.SYWNetMedia;
import www.glinkwin.com.glink.database.DataBase;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ssudp.SSUDPRTMSG;
import www.glinkwin.com.glink.ui_adapter.PushMsgListAdapter;

public class PushMessageList extends Activity implements View.OnClickListener{
	SSUDPClient mClient;
	SYWNetMedia netMedia;

	Handler handler;
	public final static int MSG_DOWNLOAD = 0x60;
	public final static int MSG_DELETE = 0x61;
	public final static int MSG_PLAYVIDEO = 0x62;
	private ListView listView;
	private List<Map<String, Object>> msg_list;
	private PushMsgListAdapter adapter;
	
	/**
	 * Set while a video download runs, so a second download request is ignored.
	 */
	boolean isdownloading = false; 
	/**
	 * Position in msg_list of the next thumbnail to check; the listener resumes from here on each
	 * call.
	 */
	int downloadIndex = 0; 	
	String camPhotoPath; 
	String camVideoPath; 
	SSUDPFtp mftp; 
	String listFileName; 
	/**
	 * Row whose video is being downloaded, remembered so the finished download plays that row.
	 */
	int playerIndex; 
	private int clientIndex;
	
	/**
	 * True until the list file transfer has completed, so the first successful completion is
	 * treated as the list and later ones as thumbnails.
	 */
	private boolean islist = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);     
        setContentView(R.layout.pushmsglist);
        findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
        Intent intent = getIntent();
		// With no "device_position" extra, the first client in the group is used.
		clientIndex = intent.getIntExtra("device_position", 0);
		mClient = SSUDPClientGroup.objectOfIndex(clientIndex);
		
	    camPhotoPath = FilePathManager.getCamPhotoPath(mClient.clientCfg.strcid);
	    camVideoPath = FilePathManager.getCamVideoPath(mClient.clientCfg.strcid);	    
	    mftp = new SSUDPFtp(mClient);
	    // If the device reports a newer message id, adopt it locally, clear the alarm title and
	    // persist it: with remote 7 and local 5, local becomes 7 and the database gets "msgid=7".
	    if(mClient.device.remoteMsgid!=mClient.device.localMsgid)
	    {
	    	mClient.device.localMsgid=mClient.device.remoteMsgid;
    		mClient.device.strAlarmTitle = "";
    		DataBase.getInstance().updateDevice(mClient.clientCfg.strcid, String.format("msgid=%d",mClient.device.remoteMsgid));
	    }
	    downloadIndex = 0;	
	    islist = true;
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				messageProcess(msg);
				super.handleMessage(msg);
			}
		};		
		netMedia = new SYWNetMedia(mClient);
		netMedia.handler = handler;
		
		((TextView) findViewById(R.id.textViewBack))
		.setOnClickListener(this);		

		msg_list = DataBase.getInstance().getPushMsgList(this.mClient.clientCfg.strcid);
	    listView = (ListView)findViewById(R.id.msgListView);
		adapter = new PushMsgListAdapter(this,msg_list,this.mClient.clientCfg.strcid,handler);
		listView.setAdapter(adapter);
	    listFileName = FilePathManager.getRtmsgPath(mClient.clientCfg.strcid)+"/rtmsg.lst";
	    // A nonzero return means the transfer did not start; it is only logged and the screen
	    // keeps the records already stored.
	    if(mftp.downLoadFile(listFileName, "/mnt/sdmmc/rtmsg/rtmsg.lst", 0, this.mOnProgress)!=0)
	    {
	    	Log.e("PushMessageList", "downLoadFile err");
	    }
		handler.sendEmptyMessage(0);
    }   
	
	//下载进度回调
	private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener() {
		
		@Override
		public void OnProgressChange(int status, int progress) {
			// Only statuses -1 and 1 are acted on, so intermediate progress reports are ignored;
			// both continue the thumbnail loop.
			if(status==-1||status==1)
			{
				if(status==1&&islist)
				{
					downloadIndex = 0;
					islist=false;
					rtmsglstFileToDatabase();
					// msg_list is replaced before message 2 is sent, because the handler builds
					// the new adapter from this field.
					msg_list = DataBase.getInstance().getPushMsgList(mClient.clientCfg.strcid);
					handler.sendEmptyMessage(2);										
				}
				handler.sendEmptyMessage(0);
				while(downloadIndex < msg_list.size())
				{
					String imgname = msg_list.get(downloadIndex).get("imageName").toString();
					File fimgName = new File(camPhotoPath+"/"+imgname);
					// Names that resolve outside the photo folder, such as "../x.jpg", are skipped
					// and never downloaded.
					if(!isInsideFolder(camPhotoPath, fimgName))
					{
						downloadIndex++;
						continue;
					}
					if(!fimgName.exists()){
					    if(mftp.downLoadFile(camPhotoPath+"/"+imgname,"/mnt/sdmmc/usr/camphoto/"+imgname, 0, mOnProgress)==0)
					    {				    	
					    	downloadIndex++;
					    	Log.e("PushMessageList", "downLoadFile:" + imgname);
					    	// Only one thumbnail transfer is started per call; the index is
					    	// already advanced, so the completion callback resumes with the next
					    	// row.
					    	break; 
					    }
					}
					// Reached when the file already exists or the transfer failed to start, so
					// that row is passed over.
					downloadIndex++;		
				}									
			}
		}
	};
	
	void messageProcess(Message msg) {
		switch (msg.what) {
		case 0:
			adapter.notifyDataSetChanged();
			break;
		case 2:
			adapter = new PushMsgListAdapter(this,msg_list,this.mClient.clientCfg.strcid,handler);
			listView.setAdapter(adapter);
			break;
		// Deliberately has no break: success queues playback and then shares the reset of the
		// download flags with the error case.
		case SYWNetMedia.MSG_DOWNLOAD_OK:
			// 下载完成后播放视频
			Message temmsg = Message.obtain(); 
			temmsg.what = MSG_PLAYVIDEO;
			temmsg.arg1 = this.playerIndex;
			this.handler.sendMessage(temmsg);			
		case SYWNetMedia.MSG_DOWNLOAD_ERR:
			isdownloading = false;
			for(int i=0;i<msg_list.size();i++){					
				msg_list.get(i).put("isdownload", false);
			}
			adapter.notifyDataSetChanged();
			if(msg.what==SYWNetMedia.MSG_DOWNLOAD_OK)
			{
				
			}
			else
			{
				 // Shown only for the error code; success leaves the list silently updated.
				 Toast.makeText(getApplicationContext(), "\u4e0b\u8f7d\u5931\u8d25!,\u6587\u4ef6\u5df2\u8fc7\u671f", Toast.LENGTH_SHORT).show();

			}
			break;			
		case MSG_PLAYVIDEO:
			Map<String, Object> map2 = msg_list.get(msg.arg1);
			// The stored date is in seconds and is scaled to milliseconds for formatting; "60"
			// becomes 60000 ms, formatted in the device's time zone.
			long date2 = Integer.parseInt(map2.get("date").toString()) * 1000L;
			SimpleDateFormat sdf2= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
			String dt2  = sdf2.format(date2);
			map2.put("read", "1");
			DataBase.getInstance().updatePushMsg(mClient.clientCfg.strcid, map2.get("date").toString(), "read=1");
			adapter.notifyDataSetChanged();
			// Built from the same folder, prefix and formatted date as the MSG_DOWNLOAD target, so
			// the names match; if no file exists, nothing is played.
			File aviFile2 = new File(camVideoPath+"/\u62a5\u8b66-"+dt2+".avi");
            if(aviFile2.exists()){
            	Intent intent = new Intent(this,AviFilePlayer.class);
            	intent.putExtra("fileName", camVideoPath+"/\u62a5\u8b66-"+dt2 +".avi");
            	startActivity(intent);
            }
            break;
		case MSG_DOWNLOAD:
			//下载视频
			if(isdownloading)
				break;
			else
				isdownloading = true;
			playerIndex = msg.arg1; 
			Map<String, Object> map = msg_list.get(msg.arg1);
			// Flags the row so the adapter can show it as downloading; every row is cleared again
			// when a download result arrives.
			map.put("isdownload", true);
			long date = Integer.parseInt(map.get("date").toString()) * 1000L;
			SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");     
			String dt  = sdf.format(date);
			adapter.notifyDataSetChanged();
			netMedia.downloadVideoFrames(Integer.parseInt(map.get("filedate").toString()), Integer.parseInt(map.get("date").toString()), 750,camVideoPath + "/\u62a5\u8b66-"
					+ dt + ".avi");
			break;
		case MSG_DELETE:
			Toast.makeText(getApplicationContext(), "\u5df2\u5220\u9664!", Toast.LENGTH_SHORT).show();
			// Removes the row only from the list in memory.
			msg_list.remove(msg.arg1);			
			adapter.notifyDataSetChanged();			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the downloaded list file as fixed-size records, each the length of the record buffer,
	 * decoding each one into fields and inserting it. Reading stops at the first short read or end
	 * of file; a missing file or an IO error just ends the import, and the result is always 0.
	 */
	int rtmsglstFileToDatabase()
	{		
		int retvalue = 0;		
		FileInputStream in;
		try {
			in = new FileInputStream(listFileName);
		} catch (FileNotFoundException e) {
			return 0;
		}
		
		SSUDPRTMSG data;
		// One record object is reused, refilled and decoded for every entry.
		data = new SSUDPRTMSG();									
		try {
			while(data.buffer.length==in.read(data.buffer))
			{
				data.buffer2member();
				insert2Database(data);
			}
			in.close();
		} catch (IOException e) {
		}	
		return retvalue;
	}
	
	private static boolean isInsideFolder(String folder, File file)
	{
		try {
			String basePath = new File(folder).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling folder that shares the prefix, such as
			// "photo2" beside "photo", from counting as inside.
			return filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Stores one decoded record under this device's id, passing zeros for the three fields the
	 * list file does not supply. The result is always 0.
	 */
	int insert2Database(SSUDPRTMSG data)
	{
		int retvalue = 0;
		DataBase.getInstance().pushMsgInsert(mClient.clientCfg.strcid, data.file_date,0,
				0, 0, data.type,
				data.date, data.video_offset, data.msgtext, data.imageName, data.videoName);
		return retvalue;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textViewBack:
			// Result code 0x8000 tells the calling screen that the user left through the back
			// button.
			setResult(0x8000);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// onResume runs again on return and resumes the media object, so pausing and resuming are
		// paired.
		netMedia.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.netMedia.resume();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The FTP's stream listener takes one of the group's six slots until it is destroyed.
		mftp.destroy();
	}
	
}
