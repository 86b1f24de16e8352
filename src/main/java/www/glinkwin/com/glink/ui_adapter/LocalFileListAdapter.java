/*
 * Binds local file entries, HashMaps keyed by "filename", "isdir", "deep", "ctime", "filesize",
 * "process" and "isChecked", to reused camera_fileitem rows in a ListView. getView works out a
 * display name, an icon chosen by suffix, a date and size line for files, and whether the row
 * shows a checkbox or a download progress bar. Row clicks go to the OnItemClickListener for both
 * files and folders, with the position argument telling them apart. Checkbox changes go to the
 * CheckboxListener. The suffix lists are public and static, so other code can classify names the
 * same way.
 */
package www.glinkwin.com.glink.ui_adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.FTPUtils;
import www.glinkwin.com.glink.Utils.FileController;
import www.glinkwin.com.glink.View.DownloadProcess;

public class LocalFileListAdapter extends BaseAdapter
{
	private Context context;
	private List<HashMap<String,Object> > list;
	private LayoutInflater inflater;
	private FileController fileController; 
	private OnItemClickListener mOnItemClickListener;
	/**
	 * Set afresh at the top of each getView, so it only holds the current row's directory flag
	 * while that call runs.
	 */
	private boolean isdir;
	private FTPClient ftp = FTPUtils.getInstance().getftp();
	private boolean checked = false;
	private CheckboxListener checkboxListener;


	/**
	 * Shared video suffix list with the leading dot; contains() is case-sensitive, so only the
	 * all-upper and all-lower spellings listed here match.
	 */
	public static final ArrayList<String> movFileEixt = new ArrayList<String>(Arrays.asList(".MKV", ".mkv", ".MOV", ".mov",".AVI", ".avi", ".MP4", ".mp4", ".M4V", ".m4v", ".3GP", ".3gp", ".3GPP",".3gpp", ".3G2", ".3g2", ".3GPP2", ".3gpp2", ".WMV", ".wmv" ));
	/**
	 * Shared picture suffix list, matched the same case-sensitive way as the video list.
	 */
	public static final ArrayList<String> photoFileEixt = new ArrayList<String>(Arrays.asList(".JPG", ".jpg",".JPEG", ".jpeg", ".GIF", ".gif", ".PNG", ".png", ".BMP", ".bmp", ".WBMP", ".wbmp" ));
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public interface OnItemClickListener {
		/**
		 * Receives -1 or the row position, plus the raw "filename" value (not the localized
		 * label); the second parameter holds that filename whatever its name.
		 */
		public void OnItemClick(int position, String deviceid);
	}

	public interface CheckboxListener {
		/**
		 * Receives the new checked state and the row position it applies to.
		 */
		public void sendStatu(boolean statu, int position);
	}	
	/**
	 * Keeps the caller's list as given; every getView and click reads entries by position from it.
	 */
	public LocalFileListAdapter(Context context,List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.fileController = FileController.getInstance();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only the exact string "yes" under "isdir" marks a directory; the key must exist for
		// every entry.
		isdir = list.get(position).get("isdir").toString().equals("yes");
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.camera_fileitem, parent, false);
			// Rows are a twelfth of the screen height, e.g. 2400 px gives 200 px.
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					fileController.ScreenHeight(context)/12));
			holder.tv_fcreate_time = (TextView) convertView.findViewById(R.id.tv_fcreate_time);
			holder.tv_process = (TextView) convertView.findViewById(R.id.tv_process);
			holder.download_process = (DownloadProcess) convertView.findViewById(R.id.process);
			holder.box = (CheckBox) convertView.findViewById(R.id.id_checkBox);
			holder.tv_filename = (TextView) convertView.findViewById(R.id.tv_filename);
			holder.file_icon = (ImageView) convertView.findViewById(R.id.file_icon);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}	    
		// Rebound on each call because it captures this call's position; a recycled row keeps no
		// stale position.
		convertView.setOnClickListener(new View.OnClickListener() {	    	
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					// 文件夹以 -1 作为位置回调
					if(list.get(position).get("isdir").toString().equals("yes"))
						mOnItemClickListener.OnItemClick(-1,list.get(position).get("filename").toString());
					else
						mOnItemClickListener.OnItemClick(position,list.get(position).get("filename").toString());
				}
			}
		});    
		holder.box.setClickable(true);
		// The listener is attached before the stored state is applied, so checkboxListener must be
		// set before binding begins.
		holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged ( CompoundButton buttonView , boolean isChecked ) 
			{
				checkboxListener.sendStatu(isChecked,position) ;
			}
		});
		// If a recycled row's checkbox differs from the stored "isChecked", this setChecked fires
		// sendStatu with the current position and the stored value.
		if(list.get(position).get("isChecked").toString().equals("yes"))
		{ 
			holder.box.setChecked(true);
		}
		else{
			holder.box.setChecked(false);
		}
		// Clears the selected state, which is separate from the checked state set just above.
		holder.box.setSelected(false);
		String filaName = list.get(position).get("filename").toString();
		
		//根目录下的固定文件夹显示本地化名称
		if((Integer)list.get(position).get("deep") == 0&& isdir){
			if(filaName.equals("camphoto")){
				filaName = context.getString(R.string.str_disk_camphoto);
			}
			else if(filaName.equals("camvideo")){
				filaName = context.getString(R.string.str_disk_camvideo);
			}
			else if(filaName.equals("document")){
				filaName = context.getString(R.string.str_disk_document);	    		
			}
			else if(filaName.equals("photo")){
				filaName = context.getString(R.string.str_disk_photo);	    		
			}
			else if(filaName.equals("video")){
				filaName = context.getString(R.string.str_disk_movie);
			}
		}
		holder.tv_filename.setText(filaName);
		BitmapDrawable bd = null;
		if(isdir)
		{
			// The first directory row uses fileback and all other directories use folder_icon.
			if(position==0)
				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fileback);
			else 
				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_icon);
		}
		else
		{ 
			// Uses the last dot, so "a.b.jpg" gives ".jpg"; a name without a dot leaves the suffix
			// null and falls to the unknown icon.
			int lastFileIndex = filaName.lastIndexOf(".");
			String file_suffix = null;

			if(lastFileIndex >= 0)
				file_suffix = filaName.substring(lastFileIndex);				
			
			if(file_suffix == null)
			{
				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
			}
			else if(movFileEixt.contains(file_suffix))
			{
				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.video_icon);
			}
			else if(photoFileEixt.contains(file_suffix))
			{
				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.picture_icon);
			}
			else{ 
				bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
			}
		}
		holder.file_icon.setImageBitmap(bd.getBitmap());
	
		if(!isdir){
			// "ctime" is text holding seconds, turned into milliseconds for formatting; e.g.
			// "3600" becomes 3600000 ms.
			long startTime = (Long.parseLong(list.get(position).get("ctime").toString())*1000);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			String time = formatter.format(startTime);
			// This cast needs "filesize" stored as a Long.
			long filesize = (Long)list.get(position).get("filesize");
			String timestr;
			// Integer division rounds down: 999 gives "999B", 2047 gives "1KB", 3145728 gives
			// "3MB".
			if(filesize < 1024){
				timestr = time+ "  "+filesize+"B";
			}else if(filesize >= 1048576){
				timestr= time+ "  "+filesize/1024/1024+"MB";
			}else{
				timestr= time+ "  "+filesize/1024+"KB";
			}
			holder.tv_fcreate_time.setText(timestr);	    		
		}else{
			// A space rather than the file line, so a recycled row drops the previous file's
			// details.
			holder.tv_fcreate_time.setText(" ");	    	
		}
		// Needs "process" as an Integer. A value of 0 or 100 shows the checkbox; anything between
		// shows the bar and text, e.g. 70 shows "70%".
		int process = (Integer)list.get(position).get("process");
		if(process == 100||process == 0){	    	
			holder.download_process.setVisibility(View.INVISIBLE);	    	
			holder.box.setVisibility(View.VISIBLE);
			holder.tv_process.setVisibility(View.INVISIBLE);	    		
		}else{	    	
			holder.box.setVisibility(View.INVISIBLE);
			holder.download_process.setVisibility(View.VISIBLE);
			holder.download_process.setProcess(process);
			holder.tv_process.setVisibility(View.VISIBLE);
			holder.tv_process.setText(process+"%");
		}
		return convertView;	    
	}

	
	/**
	 * Holds the row's child views found once at inflation, reused on later binds through the view
	 * tag.
	 */
	class ViewHolder {
		TextView tv_filename;
		CheckBox box;
		TextView tv_fcreate_time;
		TextView tv_process;
		DownloadProcess download_process;
		ImageView file_icon;
	}
	
	/**
	 * With no listener set, row clicks do nothing.
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
	
	/**
	 * Needs to be set before rows are shown, since checkbox changes call it with no null check.
	 */
	public void setCheckboxListener(CheckboxListener listener) {
		this.checkboxListener = listener;
	}	

}
