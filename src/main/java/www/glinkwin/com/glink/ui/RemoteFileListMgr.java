/*
 * Browses a directory tree on the remote device through SSUDPFtp and lets the user download or
 * delete files from it. Each lsdir call streams entries to mGetFileName, which wraps each one in a
 * row map and posts it to myHandler, which appends it to the list behind FileListAdapter; a null
 * entry ends the listing. Item clicks move pathName down or up using the pathLens/deep stack, then
 * message 9 clears the list and lists the new path again. The download button starts one transfer,
 * and mOnProgress reports its progress into the row held in downloadItem.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui_adapter.FileListAdapter;
import www.glinkwin.com.glink.wifiapcamera.TimeSyn;

public class RemoteFileListMgr extends Fragment implements View.OnClickListener, FileListAdapter.CheckboxListener
{
	private final String TAG = "FileList_Mgr";

	private ImageView img_download;

	private boolean exit = false;
	private View view;
	private ListView listView;
	private Button switch_to_myDownloadMgr,btn_videoCur,btn_download;
	private TextView tv_back_to_camlist;
	private CheckBox box;
	private boolean isAllChecked = false;
	private TimeSyn timeSyn;
	private FileListAdapter adapter;
	private List<HashMap<String, Object>> list;
	
	/**
	 * Remote root of the tree; localPath drops its first 14 characters, which is exactly this
	 * root's length, so the local copy mirrors only the part below it.
	 */
	private String pathName = "/mnt/sdmmc/usr";
	private String mDir;
	private String prevName = "";
	/**
	 * Stack of pathName lengths, one per level, used to cut pathName back when ".." is chosen; it
	 * has room for 30 levels.
	 */
	private int[] pathLens = new int[30];
	/**
	 * Current depth below the root, 0 at the root; it indexes pathLens and is also copied into
	 * each listed row.
	 */
	private int deep = 0;
	/** The row of the file being downloaded; it stays valid when the list is reloaded. */
	private HashMap<String,Object> downloadItem;
	/**
	 * Set when a listing is requested by a click and cleared when the listing reports its end, so
	 * clicks during a listing are ignored.
	 */
	private boolean isFtping = false;
	private SSUDPClient mCLient;
	private SSUDPFtp ssudpFtp;
	
	public RemoteFileListMgr(SSUDPClient mCLient, SSUDPFtp ssudpFtp)
	{
		this.mCLient = mCLient;	
		this.ssudpFtp = ssudpFtp;
	}
	public RemoteFileListMgr()
	{
		
	}
	
	/**
	 * Maps a remote file to its local copy under the device's user path. For example, pathName
	 * "/mnt/sdmmc/usr/video" gives "/video", so "a.mp4" becomes usrpath + "/video/a.mp4".
	 */
	private String localPath(String file)
	{
		String usrpath = FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid);
		return usrpath + pathName.substring(14)+ "/" + file;
	}
	
	/**
	 * Both paths are made canonical first, so ".." parts and links are resolved before comparing.
	 * The base plus a separator is used as the prefix, so "/x/usr2/a" does not pass for base
	 * "/x/usr", and the base itself does not pass. If either path cannot be resolved, the file is
	 * treated as outside.
	 */
	private boolean isInsideUsrPath(String path)
	{
		try
		{
			String base = new File(FilePathManager.getInstance().getUsrPath(mCLient.clientCfg.strcid)).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener()
	{
		@Override
		public void getFileName(int status, SSUDPFtp.FileAttrib attrib)
		{
			// Only a status of 0 with an entry builds a row. Flags are stored as the strings "yes"
			// and "no", and the other methods compare them that way. Rows are posted instead of
			// added here so that the list changes only on the handler's thread.
			if((status == 0) && (attrib != null))
			{
				HashMap<String,Object> map = new HashMap<String,Object>();
				map.put("filename", attrib.name);
				map.put("deep", deep);
				if(attrib.isdir == 1)
				{
					map.put("isdir", "yes");
				}
				else
				{
					map.put("isdir", "no");
				}
				map.put("filesize", attrib.fsize);
				map.put("ctime", attrib.ctime);
				map.put("isChecked", "no");
				map.put("isDownloading", "no");
				map.put("process", 0);
				myHandler.obtainMessage(17, map).sendToTarget();
			}
			
			// A null entry marks the end of the listing; this is the only place that clears
			// isFtping.
			if(attrib == null)
			{
				myHandler.sendEmptyMessage(16);
				isFtping = false;
			}
		}
	};
	
	private FileListAdapter.OnItemClickListener mOnItemClick = new FileListAdapter.OnItemClickListener()
	{
		@Override
		public void OnItemClick(int pos, String checkName)
		{
			// Going down saves the current length at pathLens[deep] before deep grows, and ".."
			// restores it. For example, from the root (length 14), clicking "video" stores 14 at
			// pathLens[0], sets deep to 1 and gives "/mnt/sdmmc/usr/video". Choosing ".." then
			// sets deep back to 0 and cuts the path back to its first 14 characters. At the root,
			// ".." leaves deep at 0, and pathLens[0] holds the root length.
			if(isFtping)
				return;
			isFtping = true;
			if(checkName.equals(".."))
			{
				if(deep > 0)
					deep--;
				pathName = pathName.substring(0,pathLens[deep]);
			}
			else
			{
				pathLens[deep] = pathName.length();
				deep++;
				prevName = checkName;
				pathName = pathName + "/" + checkName;
			}
			myHandler.sendEmptyMessage(9);
		}
	};
	
	/**
	 * Message codes: 9 reloads pathName, 8 shows download progress, 16 only refreshes the list, 17
	 * adds a listed row (rows are added on this thread, where the list view reads them).
	 */
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 9:
					// The list is emptied in place because the adapter holds this same list
					// object.
					while(list.size() > 0)
					{
						list.remove(0);
					}
					
					adapter.notifyDataSetChanged();
					ssudpFtp.lsdir(pathName,mGetFileName);
					break;
				case 8:
					// Writes the latest ftpprogress into the row being downloaded; downloadItem is
					// set by the download button before any progress arrives.
					downloadItem.put("process", ftpprogress);
					adapter.notifyDataSetChanged();
					break;
				case 16:
					adapter.notifyDataSetChanged();
					break;
				case 17:
					list.add((HashMap<String,Object>)msg.obj);
					adapter.notifyDataSetChanged();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Latest progress value from the transfer callback, read by message 8 on the handler's thread.
	 */
	private int ftpprogress = 0;
	
	private SSUDPFtp.OnProgressChangeListener mOnProgress = new SSUDPFtp.OnProgressChangeListener()
	{	
		@Override
		public void OnProgressChange(int type, int progress)
		{
			switch(type)
			{
				case 0:
					// A message is posted only when the value changes, so repeated reports of the
					// same progress do not redraw the list.
					if(ftpprogress != progress)
					{
						ftpprogress = progress;
						myHandler.sendEmptyMessage(8);
					}
					break;
				// -1: error, 1: finished
				case -1:
				case 1:
					// On finish or error, the row's check mark is cleared so that pressing
					// download again skips this file.
					downloadItem.put("isChecked", "no");
					myHandler.sendEmptyMessage(16);
					break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view=inflater.inflate(R.layout.activity_filemgr_remote, container, false);
		view.findViewById(R.id.layoutTitle).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
		list = new ArrayList<HashMap<String,Object>>();
		// Root length, so ".." at the top level keeps the root path. A view made again inside a
		// subdirectory keeps the lengths saved on the way down.
		if(deep == 0)
			pathLens[0] = pathName.length();
		initView();
		
		adapter = new FileListAdapter(this.getActivity(), list);
		adapter.setCheckboxListener(this);
		listView.setAdapter(adapter);
		adapter.setOnItemClickListener(mOnItemClick);
		ssudpFtp.lsdir(pathName,mGetFileName);//遍历第一级目录
		return view;
	}
	
	private void initView()
	{
		listView = (ListView)view.findViewById(R.id.filelist);
		img_download=(ImageView)view.findViewById(R.id.img_download);
		img_download.setOnClickListener(this);
		
		ImageView img_deleteFile = (ImageView)view.findViewById(R.id.img_delete);
		img_deleteFile.setOnClickListener(this);	
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_download:
				// Only one transfer runs at a time; while the service is busy, the press only
				// shows a toast.
				if(ssudpFtp.isBusy())
				{
					Toast.makeText(this.getContext(), "文件服务忙!",Toast.LENGTH_LONG).show();
					break;
				}
				// Only the first checked non-directory row whose local path passes isInsideUsrPath
				// is downloaded on each press; rows that fail the check are skipped, and the loop
				// stops after one transfer starts.
				for(int i = 0;i < list.size();i++)
				{
					HashMap<String,Object> _item = list.get(i);
					if(_item.get("isdir").toString().equals("no") && _item.get("isChecked").toString().equals("yes"))
					{
						String local = localPath(_item.get("filename").toString());
						if(!isInsideUsrPath(local))
							continue;
						downloadItem = _item;
						ssudpFtp.downLoadFile(local, pathName + "/" + _item.get("filename").toString(), (Long)_item.get("filesize"),mOnProgress);
						break;
					}
				}
				break;
			case R.id.img_delete:
				// Every checked file is deleted by its full remote path, and every file row is
				// unchecked. Directories are left untouched. The listing is then reloaded with
				// message 9 so that deleted entries disappear.
				for(int i = 0;i < list.size();i++)
				{
					HashMap<String,Object> _item = list.get(i);
					if(_item.get("isdir").toString().equals("no"))
					{
						if(_item.get("isChecked").toString().equals("yes"))
							ssudpFtp.deleteFile(pathName + "/" + _item.get("filename").toString());
						_item.put("isChecked", "no");
					}
				}
				myHandler.sendEmptyMessage(9);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void sendStatu(boolean isChecked, int position)
	{
		// Copies the checkbox state into the row at that position as "yes" or "no", which the
		// download and delete loops read.
		HashMap<String,Object> item = list.get(position);
		if(isChecked)
		{
			item.put("isChecked", "yes");
		}
		else
		{
			item.put("isChecked", "no");
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	@Override
	public void onPause()
	{
		super.onStop();
		this.exit = true;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		this.exit = false;
	}
}
