/*
 * Binds file entries to rows of the camera_fileitem layout for a ListView. Each entry is a HashMap
 * read by the keys "filename", "isdir", "deep", "ctime", "filesize", "process" and "isChecked".
 * getView reuses rows through a ViewHolder and picks a display name and an icon. For files it adds
 * a date and size line, and it shows either a checkbox or a progress bar driven by "process".
 * Directory clicks go to the OnItemClickListener and checkbox changes go to the CheckboxListener;
 * the caller sets both after construction. The adapter reads the caller's list directly, so edits
 * to it show up at the next getView.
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

public class FileListAdapter extends BaseAdapter
{
	  private Context context;
	  private List<HashMap<String,Object> > list;
	  private LayoutInflater inflater;
	  private FileController fileController; 
	  private OnItemClickListener mOnItemClickListener;
	  /**
	   * Rewritten at the start of every getView for the row being bound, so it only describes the
	   * current row during that call.
	   */
	  private boolean isdir;
	  private FTPClient ftp = FTPUtils.getInstance().getftp();
	  private boolean checked = false;
	  private CheckboxListener checkboxListener;
	  /**
	   * Video suffixes are matched exactly, leading dot included, in all-upper or all-lower case
	   * only; ".Mp4" matches neither list and gets the unknown icon.
	   */
	  private final ArrayList<String> movFileEixt = new ArrayList<String>(Arrays.asList(".MKV", ".mkv",".MOV", ".mov",
			 ".AVI", ".avi", ".MP4", ".mp4", ".M4V", ".m4v", ".3GP", ".3gp", ".3GPP", ".3gpp", ".3G2", 
			 ".3g2", ".3GPP2", ".3gpp2", ".WMV", ".wmv"));
	   /**
	    * Same exact-match rule as the video list: "a.PNG" gives ".PNG" and the picture icon, but
	    * "a.Png" does not.
	    */
	   private final ArrayList<String> photoFileEixt = new ArrayList<String>(Arrays.asList(".JPG", ".jpg",".JPEG", ".jpeg",
			 ".GIF", ".gif", ".PNG", ".png", ".BMP", ".bmp", ".WBMP", ".wbmp"));
	  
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
	  
	  /**
	   * Receives the row position and the entry's raw "filename" value, not the localized name
	   * shown on screen; the second parameter carries that filename whatever its name says.
	   */
	  public interface OnItemClickListener {
	      public void OnItemClick(int position, String deviceid);
	  }
		
	/**
	 * Receives the checkbox's new state and the position of the row it belongs to.
	 */
	public interface CheckboxListener {
	      public void sendStatu(boolean statu, int position);
	  }	
	/**
	 * The list is stored as given and indexed by position in every callback, so it must not shrink
	 * while rows built from it can still be clicked.
	 */
	public FileListAdapter(Context context,List<HashMap<String, Object>> list) {
	    this.context = context;
	    this.list = list;
	    this.inflater = LayoutInflater.from(context);
	    this.fileController = FileController.getInstance();
    }
	
	@Override
	  public View getView(final int position, View convertView, ViewGroup parent) {
	    ViewHolder holder;
	    // "isdir" must be present for every entry; only the exact string "yes" marks a directory,
	    // and any other value is treated as a file.
	    isdir = list.get(position).get("isdir").toString().equals("yes");
	    if (convertView == null) {
	    	holder = new ViewHolder();
	    	convertView = inflater.inflate(R.layout.camera_fileitem, parent, false);
	    	// Row height is a twelfth of the screen height from FileController, e.g. 1920 px gives
	    	// 160 px rows.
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
	    // The listener is attached again on every bind, not only on inflation, because it captures
	    // this call's position; a recycled row would otherwise report the position it was first
	    // built for.
	    convertView.setOnClickListener(new View.OnClickListener() {	    	
	  	      @Override
	  	      public void onClick(View v) {
	  	        if (mOnItemClickListener != null) {
	  	        	// Only directory rows reach the listener; clicks on file rows are ignored
	  	        	// here.
	  	        	if(list.get(position).get("isdir").toString().equals("yes"))
	  	        	mOnItemClickListener.OnItemClick(position,list.get(position).get("filename").toString());
	  	        }
	  	      }
	  });    
	   holder.box.setClickable(true);
	   // Attached before the checked state is restored below, so checkboxListener must already be
	   // set when rows are bound.
	   holder.box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	    {
          @Override
          public void onCheckedChanged ( CompoundButton buttonView , boolean isChecked ) 
          {
              checkboxListener.sendStatu(isChecked,position) ;
          }
      });
	   // setChecked runs with the listener already attached. When a recycled row's state differs
	   // from the stored "isChecked", sendStatu fires with this position and the stored value.
	   if(list.get(position).get("isChecked").toString().equals("yes"))
	   {
		   holder.box.setChecked(true);
	   }else{
		   holder.box.setChecked(false);
	   }
	    String filaName = list.get(position).get("filename").toString();
	    // "deep" must be stored as an Integer for this cast. Only directories at depth 0 whose
	    // name is one of the five fixed names are renamed; any other name, or any deeper level,
	    // keeps the raw filename.
	    if((Integer)list.get(position).get("deep") == 0&& isdir){// 根目录下的固定文件夹显示本地化名称
	    	if(filaName.equals("camphoto")){
	    		filaName = context.getString(R.string.str_disk_camphoto);
	    	}else if(filaName.equals("camvideo")){
	    		filaName = context.getString(R.string.str_disk_camvideo);
	    	}else if(filaName.equals("document")){
	    		filaName = context.getString(R.string.str_disk_document);	    		
	    	}else if(filaName.equals("photo")){
	    		filaName = context.getString(R.string.str_disk_photo);	    		
	    	}else if(filaName.equals("video")){
	    		filaName = context.getString(R.string.str_disk_movie);
	    	}
	    }
	    holder.tv_filename.setText(filaName);
	    BitmapDrawable bd = null;
	    if(isdir)
	    {
	    	// The directory at position 0 gets the fileback drawable; every other directory gets
	    	// folder_icon.
	    	if(position==0)
	    		bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fileback);
	    	else 
	    		bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.folder_icon);
	    }
	    else
	    {
	    	// The suffix runs from the last dot to the end, e.g. "trip.part1.mp4" gives ".mp4"; a
	    	// name with no dot goes straight to the unknown icon.
	    	if(filaName.lastIndexOf(".")>= 0)
	    	{
	    		String ext = filaName.substring(filaName.lastIndexOf("."));
	    		if(ext == null)
	    		{
	    			bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
	    		}
	    		else if(movFileEixt.contains(ext))
	    		{
	    			bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.video_icon);
	    		}
	    		else if(photoFileEixt.contains(ext))
	    		{
	    			bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.picture_icon);
	    		}
	    		else
	    		{
	    			bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
	    		}
	    	}
	    	else
	    	{
	    		bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.unknow_icon);
	    	}

	    }
	    holder.file_icon.setImageBitmap(bd.getBitmap());
	    
	    if(!isdir){
	    	// "ctime" holds seconds as text and is scaled to milliseconds for SimpleDateFormat;
	    	// e.g. "60" becomes 60000 ms, one minute past the epoch in the device's time zone.
	    	long startTime = (Long.parseLong(list.get(position).get("ctime").toString())*1000);
	    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    	String time = formatter.format(startTime);
	    	// "filesize" must be stored as a Long for this cast.
	    	long filesize = (Long)list.get(position).get("filesize");
	    	String timestr;
	    	// Units come from integer division, so values round down: 1536 gives "1KB", 1048575
	    	// gives "1023KB", 5242880 gives "5MB".
	    	if(filesize < 1024){
	    		timestr = time+ "  "+filesize+"B";
	    	}else if(filesize >= 1048576){
	    		timestr= time+ "  "+filesize/1024/1024+"MB";
	    	}else{
	    		timestr= time+ "  "+filesize/1024+"KB";
	    	}
	    	holder.tv_fcreate_time.setText(timestr);	    		
	    }else{
	    	// Directories show a single space, which clears any date and size left by a recycled
	    	// file row.
	    	holder.tv_fcreate_time.setText(" ");	    	
	    }
	    // "process" must be an Integer. Both 0 and 100 count as idle and show the checkbox; any
	    // other value hides the checkbox and shows the bar and percentage, e.g. 45 shows "45%".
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
	  * Caches the row's child views on inflation so that later binds skip findViewById.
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
	  * May be left unset; row clicks are then dropped.
	  */
	 public void setOnItemClickListener(OnItemClickListener listener) {
		    this.mOnItemClickListener = listener;
		  }
		 
	 /**
	  * Must be set before the first getView, since checkbox changes call it directly.
	  */
	 public void setCheckboxListener(CheckboxListener listener) {
		    this.checkboxListener = listener;
		  }	

}
