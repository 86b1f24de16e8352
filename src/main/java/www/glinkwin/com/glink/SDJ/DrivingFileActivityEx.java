/*
 * Lists the recordings or photos stored on a connected device, shows them as a two-column grid
 * with cached thumbnails, and lets the user play, download or delete them. initData asks SSUDPFtp
 * for the remote folder listing; mGetFileName gathers matching entries into fileAttribArrayList,
 * newest first, and a null entry marks the end. Every later step goes through myHandler: the end
 * of the listing starts the thumbnail chain, and each finished thumbnail download posts a message
 * that resumes the chain at dwonpIndex. Video downloads and previews both write to the same local
 * "tempavi" file and report progress through listeners that share prevprogress.
 */
package www.glinkwin.com.glink.SDJ;

import ObveRa.AppConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AviFileVideo.AviFilePlayer;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPFtp;
import www.glinkwin.com.glink.ui.FilePathManager;

public class DrivingFileActivityEx extends Activity implements View.OnClickListener{

	private static final String TAG = "DrivingFileActivity";

	/**
	 * Posted by downloadAllPicture once every entry has been turned into a cell, so the grid
	 * redraws after the last thumbnail step.
	 */
	private final int MSG_UPDATE_MDVIEW = 8000001;			

	//文件
	private final int MSG_DOWNLOAD_FILENAME = 1000001;			// 获取文件夹文件名
	private final int MSG_DOWNLOAD_FILENAME_OK = 1000002;		// 完成了某些操作
	private final int MSG_DOWNLOAD_FILENAME_ERR = 1000003;		// 错误
	//访频
	private final int MSG_DOWNLOAD_AVIFILE = 2000001;			// 下载
	/**
	 * Carries no value itself; the handler reads the percentage from prevprogress.
	 */
	private final int MSG_DOWNLOAD_AVIFILE_PROGRESS = 2000002;	// 下载例子
	private final int MSG_DOWNLOAD_AVIFILE_OK = 2000003;		// 下载完成
	private final int MSG_DOWNLOAD_AVIFILE_ERR = 2000004;		// 下面错误

	//缓存jpg
	private final int MSG_DOWNLOAD_CACHE_PICTURE = 3000001;			// 下载JPG
	private final int MSG_DOWNLOAD_CACHE_PICTURE_PROGRESS = 3000002;// 下载JPG略密
	private final int MSG_DOWNLOAD_CACHE_PICTURE_OK = 3000003;		// 下载JPG完成
	private final int MSG_DOWNLOAD_CACHE_PICTURE_ERR = 3000004;		// 下载JPG错误
	//缓存avi
	private final int MSG_DOWNLOAD_CACHE_AVI = 4000001;			// 下载AVI
	private final int MSG_DOWNLOAD_CACHE_AVI_PROGRESS = 4000002;// 下载AVI略密
	private final int MSG_DOWNLOAD_CACHE_AVI_OK = 4000003;		// 下载AVI完成
	private final int MSG_DOWNLOAD_CACHE_AVI_ERR = 4000004;		// 下载AVI错误

	private TextView titleTv,editTv;	//编辑
	/**
	 * Set by the return button and onDestroy; the cache cleanup and thumbnail loops check it and
	 * stop early.
	 */
	private boolean isExit;				//退出事件循环
	/**
	 * Toggled by the edit button; clicking a cell starts a preview only while this is true.
	 */
	private boolean isEdit = true;		//是否编辑
	/**
	 * Flips each time MSG_DOWNLOAD_AVIFILE is handled. True means the next press starts a
	 * download; false means it cancels. Success and error both re-post that message, which runs
	 * the cancel branch and restores the controls.
	 */
	private boolean isDownload = true;	//是否下载
	private Button downloadBt,deleteBt;
	private String title;
	private MDView mdView;
	private SSUDPClient mCLient;
	private SSUDPFtp ssudpFtp;
	private ArrayList<FileAttrib> fileAttribArrayList;

	/**
	 * Index into SSUDPClientGroup that picks the device client.
	 */
	private int position = 0;			//标签类型
	/**
	 * Selects the remote folder and local paths in initData; URGENT sets no paths.
	 */
	private int label = 0;

	//标签类型
	private final int DRIVING = 1;
	private final int URGENT = 2;
	private final int CAMERA_PHOTO = 3;

	private String filePath;			//拷贝路径
	private String cachePath;			//缓存路径
	private String drivingPath;			//推送路径
	private LinearLayout buttomLayout;

	private boolean isNull = true;		//是否存在

	private String camVideoPath;

	/**
	 * Keeps only plain files whose names are long enough to hold an 8-character hex prefix and
	 * whose extension matches the label ("jpg" for photos, "avi" otherwise).
	 */
	private SSUDPFtp.getFileNameListener mGetFileName = new SSUDPFtp.getFileNameListener() {
		// 获取文件名回调
		public void getFileName(int state, SSUDPFtp.FileAttrib fa){
			Log.e(TAG,"getFileName开始>>");
			Log.e(TAG,"getFileName: =" + (fa != null ? fa.name : null));
			if(state == 0 && fa != null){
				if(fa.isdir == 1){
					return;
				}
				// Names are joined into local and remote paths later, so entries containing a path
				// separator are skipped.
				if(fa.name.indexOf('/') >= 0 || fa.name.indexOf('\\') >= 0){
					return;
				}
				// substring(0, 8) and the 12-character image name below both need at least 12
				// characters.
				if(fa.name.length() < 12){
					return;
				}
				if(label == DRIVING){
					if(fa.name.length() <= 12){
						return;
					}
				}
				if(!getExtensionName(fa.name).equals(label == CAMERA_PHOTO ? "jpg" : "avi")){		//判断是否为"avi"格式(照片为"jpg")
					return;
				}
				FileAttrib fileattrib = new FileAttrib();
				fileattrib.filename = fa.name;
				fileattrib.imgName = getVideoPictureFileName(fa.name);
				fileattrib.filesize = fa.fsize;
				fileattrib.ctime = fa.ctime;

				// The first 8 characters are read as base-16 seconds; for example "5F5E1000" gives
				// 1600000000, which downloadAllPicture multiplies by 1000 to build a Date.
				String hex = fa.name.substring(0, 8);
				fileattrib.date = Integer.parseInt(hex, 16);

				boolean isAdd = false;
				//把fileattrib插入fileAttribArrayList
				for(int idx = 0; idx < fileAttribArrayList.size(); idx ++){
					if(fileattrib.date > fileAttribArrayList.get(idx).date){
						fileAttribArrayList.add(idx,fileattrib);
						isAdd = true;
						break;
					}
				}
				if(isAdd == false){
					fileAttribArrayList.add(fileattrib);
				}
			}

			// A null entry ends the listing. Cache cleanup needs the finished list to know which
			// thumbnails are still wanted, so it starts only here, on its own thread.
			if(fa == null){
				Log.e(TAG,"getFileName:完了 ");
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_FILENAME_OK);
				/**
				 * 把删除缓存文件的过程放到后台，不影响UI
				 */
				new Thread() {
					public void run() {
						deleteCacheFile();
					};
				}.start();

			}
		}
	};


	/**
	 * 当集合里的数据改变时，以及当获取到文件名为空时，便跳到该方法
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			messageProcess(msg);
			super.handleMessage(msg);
		};
	};




	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_driving_fileex);
		WindowStyleUtils.setWindowStyle(this,true,AppConfig.titleColor);
		findViewById(R.id.title).setBackgroundColor(Color.parseColor(AppConfig.titleColor));
		isExit = false;
		// Resets the thumbnail cursor and completion flag before initData starts a new listing.
		dwonpIndex = 0;
		mdviewDownloadOk = false;
		initData();
		initView();
	}

	/**
	 * 解析路径
	 * */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			title = bundle.getString("title");
			position = bundle.getInt("position");
			label = bundle.getInt("label");
		}

		// The client's strcid keys the local video, photo and cache folders.
		mCLient = SSUDPClientGroup.objectOfIndex(position);
		switch(label){
			case DRIVING:
				filePath = FilePathManager.getInstance().getCamVideoPath(mCLient.clientCfg.strcid);
				cachePath = FilePathManager.getInstance().getCamVideoCachePath(mCLient.clientCfg.strcid);
				drivingPath = "/mnt/sdmmc/usr/camvideo";
				break;
			case URGENT:
				break;
			case CAMERA_PHOTO:
				filePath = FilePathManager.getInstance().getCamPhotoPath(mCLient.clientCfg.strcid);
				cachePath = FilePathManager.getInstance().getPhotoCachePath(mCLient.clientCfg.strcid);
				drivingPath = "/mnt/sdmmc/usr/camphoto";
				break;
		}
		fileAttribArrayList = new ArrayList<FileAttrib>();
		ssudpFtp = new SSUDPFtp(mCLient);

		ssudpFtp.lsdir(drivingPath,mGetFileName);	//将文件取出放于集合里
	}

	/**
	 * 删除空的缓存文件或者没有对应视频的缓存jpg文件
	 */
	private void deleteCacheFile(){
		// Deletes any cache file whose name is shorter than 12 characters, that is not a jpg, or
		// that matches no imgName in fileAttribArrayList. Subfolders are left alone.
		File cch = new File(cachePath);
		File[] floder = cch.listFiles();
		if(floder == null){
			return;
		}

		if(floder.length > 0){
			for(File file : cch.listFiles()){
				if(isExit){
					return;
				}
				if(file.isDirectory()){
					continue;
				}
				//获取当前文件的名字
				String filename = file.getName();
				//当当前文件里面的名字小于12时，删除，因为存在空的缓存文件
				if(filename.length() < 12){
					file.delete();
					continue;
				}

				//判断，如果不是jpg格式，删除，因为正常都会被存成jpg格式
				if(!getExtensionName(file.getName()).equals("jpg")){
					file.delete();
					continue;
				}

				//循环拿出所有的文件名字进行对比，看看fileAttribArrayList是否存在该文件名
				boolean isExist = false;
				for(int idx = 0; idx < fileAttribArrayList.size(); idx ++){
					if(fileAttribArrayList.get(idx).imgName.equals(filename)){
						isExist = true;
						break;
					}
				}
				//如果名字不存在，就删除该文件
				if(isExist == false){
					file.delete();
				}
			}
		}
	}

	/**
	 * Every step of listing, thumbnail caching, downloading and previewing passes through here, so
	 * they run one message at a time.
	 */
	void messageProcess(Message msg){
		switch (msg.what) {
			// The listing has ended, so start caching thumbnails.
			case MSG_DOWNLOAD_FILENAME_OK://更新mdview
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE);
				break;
			case MSG_DOWNLOAD_FILENAME_ERR:
				break;
			case MSG_DOWNLOAD_AVIFILE:
				if(downloadCell != null){
					downloadCell.progress = -1;
				}
				if(isDownload){
					downloadBt.setBackgroundResource(R.drawable.driving_file_tab_icon_load_off);
					isNull = true;
					// Download starts only if at least one cell is checked; otherwise a toast
					// appears and isDownload still flips.
					for(int i = 0;i < mdView.getCellSize();i ++){
						if(mdView.getCell(i).isCheck){
							isNull = false;
							break;
						}
					}
					if(isNull){
						Toast.makeText(DrivingFileActivityEx.this, "请选择要下载的视频", Toast.LENGTH_SHORT).show();
					}else{
						downloadAviList();		//如果顺利时，开始下载视频
						deleteBt.setEnabled(false);
						editTv.setEnabled(false);				//下载的时候，"编辑"按钮不可用
						mdView.setIsEnabled(false);
					}
				}else{
					downloadBt.setBackgroundResource(R.drawable.driving_file_tab_icon_load);
					ssudpFtp.cancelDownlaod();
					deleteBt.setEnabled(true);
					editTv.setEnabled(true);				//当下载结束时，“编辑”按钮可用
					mdView.setIsEnabled(true);
				}
				isDownload = !isDownload;
				mdView.update();
				break;
			case MSG_DOWNLOAD_AVIFILE_PROGRESS:
				if(downloadCell != null){
					downloadCell.progress = prevprogress;
					mdView.update();
				}

				break;
			case MSG_DOWNLOAD_AVIFILE_OK:	//视频下载完成的处理
				// The video is fetched into "tempavi" and renamed to its real name only on
				// success, so a partial file never appears under that name.
				File myfile = new File(filePath + "/tempavi");
				myfile.renameTo(new File(filePath + "/"+ downLoadName ));//下载完成后，把名字改为downLoadName

				//当下载完"访频"时，将缓存中的jpg拷贝到filePath路径里面去
				copyFile(cachePath + "/" + downLoadName.substring(0, 8) + ".jpg" ,
						filePath + "/" + downLoadName.substring(0, 8) + ".jpg");
				// Re-posting with isDownload false runs the cancel branch, which re-enables the
				// controls. Only one checked cell is downloaded per press.
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);

				break;
			case MSG_DOWNLOAD_AVIFILE_ERR://视频下载失败，结束下载并恢复按钮
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);
				break;
			//缓存JPG******************************************
			case MSG_DOWNLOAD_CACHE_PICTURE:
				// downloadAllPicture returns 1 while a thumbnail fetch is in flight; the fetch
				// listener posts CACHE_PICTURE_OK, which comes back here and resumes at
				// dwonpIndex.
				if(downloadAllPicture() == 0){//全部jpg处理完成时，mdviewDownloadOk就是true
					Log.e("mdviewDownloadOk", "mdviewDownloadOk");
					mdviewDownloadOk = true;
				}
				break;
			case MSG_DOWNLOAD_CACHE_PICTURE_OK:
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE);
				break;
			case MSG_DOWNLOAD_CACHE_PICTURE_ERR://jpg下载失败时，继续处理下一张
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE);
				break;
			case MSG_DOWNLOAD_CACHE_AVI://咩有做任何操作
				break;
			//拿到缓存avi的大小，开始播放视频
			case MSG_DOWNLOAD_CACHE_AVI_PROGRESS:
				// Opens the player on the partly downloaded "tempavi" and passes the size the
				// device reported. Request code 144.
				Intent intent1 = new Intent(mCtx,AviFilePlayer.class);
				intent1.putExtra("fileName", filePath + "/tempavi");
				intent1.putExtra("fileSize", getAviCacheFileSize);
				startActivityForResult(intent1, 144);
				break;
			//缓存avi下载完成，拷贝视频和对应的jpg
			case MSG_DOWNLOAD_CACHE_AVI_OK:
				// The preview download is copied, not renamed, so "tempavi" stays in place.
				copyFile(filePath + "/tempavi", filePath + "/" + downLoadName);
				copyFile(cachePath + "/" + downLoadName.substring(0, 8) + ".jpg" ,
						filePath + "/" + downLoadName.substring(0, 8) + ".jpg");
				break;
			case MSG_DOWNLOAD_CACHE_AVI_ERR:
				break;
			case MSG_UPDATE_MDVIEW:
				mdView.update();
				break;
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult","onActivityResult");
		ssudpFtp.cancelDownlaod();
	}

	private boolean mdviewDownloadOk;					//缓存图片是否全部处理完成
	private int dwonpIndex = 0;							//当前处理到的文件下标

	/**
	 * Adds one cell per entry starting at dwonpIndex. It returns 1 as soon as it starts a
	 * thumbnail fetch, and 0 when every entry is done or the activity is exiting.
	 */
	private int downloadAllPicture(){
		long now = Calendar.getInstance().getTimeInMillis();//获取当前时间戳
		while(dwonpIndex < fileAttribArrayList.size()){//当循环次数，dwonpIndex小于fileAttribArrayList.size()
			if(isExit){//如退出，直接不循环
				return 0;
			}

			long date = fileAttribArrayList.get(dwonpIndex).date;
			String imgName = fileAttribArrayList.get(dwonpIndex).imgName;//获取下标为dwonpIndex里的图片名字
			String formatPattern = "yyyy-MM-dd EEE aa HH:mm:ss";//输出格式
			SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat(formatPattern);//输出格式
			SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");//输出格式
			// If the file is from today only the time is shown, e.g. " PM 14:05:09"; otherwise the
			// full date is shown, e.g. "2020-09-13 Sun PM 20:26:40".
			if(simpleDateFormat2.format(new Date(date*1000)).equals(simpleDateFormat2.format(new Date(now)))){//判断时间戳跟现在时间是否是同一天
				simpleDateFormat1 = new SimpleDateFormat(" aa HH:mm:ss");
			}

			String formatDate = simpleDateFormat1.format(new Date(date*1000));//秒转规定的时间格式

			//添加cell，并且返回一个MDView.Cell类
			MDView.Cell cell = mdView.addCell(fileAttribArrayList.get(dwonpIndex).filename , cachePath + "/" + imgName,
					formatDate,date);
			// A green title means the video is already in filePath; white means it is not.
			File file = new File(filePath + "/" + cell.fileName);
			if(file.exists()){
				cell.titleColor = Color.GREEN;				//已下载则存在
			}else{
				cell.titleColor = Color.WHITE;				//未下载则不存在
			}
			mdView.updateChange();
			// The fetch is started only if the thumbnail is not cached. The index is advanced
			// before returning so the listener's callback continues with the next entry.
			if(!(new File(cachePath + "/" + imgName).exists())){//缓存是否存在
				if(ssudpFtp.downLoadFile(cachePath + "/" + imgName,//开始下载缓存的jpg图片
						drivingPath + "/" + imgName,
						0,
						mOnJpegCacheProgress) == 0){
					dwonpIndex ++;//已开始下载，等回调后再处理下一个
					return 1;
				}
			}
			dwonpIndex ++;//处理下一个
		}

		myHandler.sendEmptyMessage(MSG_UPDATE_MDVIEW);
		return 0;
	}
	/**
	 * 下载图片的回调
	 * 当单个图片下载完成或者下载失败的时候，继续处理下一个
	 */
	private SSUDPFtp.OnProgressChangeListener mOnJpegCacheProgress = new SSUDPFtp.OnProgressChangeListener(){
		// Posts the OK message on both failure (-1) and success (1), so one failed thumbnail does
		// not stop the chain.
		public void OnProgressChange(int progress,int num){
			switch (progress) {
				case 0:			//下载过程中
					break;
				case -1:		//当下载失败时
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE_OK);
					break;
				case 1:			//当下载成功后
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_PICTURE_OK);
					break;
			}
		}
	};

	/**
	 * 转码 16进制转10进制
	 * @param hex
	 * @return  result
	 */
	int nameStringHex2int(String hex){
		String str = "";
		str = hex.toUpperCase();
		byte[] result = new byte[8];
		byte[] hexBytes = str.getBytes();
		byte beginNum = '0';
		for(int i = 0,destPos = 3;i < 8;i += 2,destPos --){
			byte a = 0;
			byte b = 0;
			// Character codes up to 0x39 are digits; anything else is treated as a letter from
			// 'A'. Upper-casing the string first makes this work for a to f as well.
			a = (byte)(hexBytes[i] <= 0x39 ? hexBytes[i] - beginNum : hexBytes[i] - 'A' + 10);
			b = (byte)(hexBytes[i+1] <= 0x39 ? hexBytes[i+1] - beginNum : hexBytes[i+1] - 'A' + 10);
			result[destPos] = (byte)(((byte) (a << 4)) | b );
		}
		return JCType.byte2int(result,0);
	}



	/**
	 * 初始化控件
	 */
	private void initView() {
		mdView = (MDView) findViewById(R.id.activity_driving_listviewex);		//初始化Mdview
		findViewById(R.id.activity_driving_return).setOnClickListener(this);	//返回
		editTv = (TextView) findViewById(R.id.activity_driving_bt);				//编辑
		downloadBt = (Button) findViewById(R.id.activity_driving_download);		//下载视频
		deleteBt = (Button) findViewById(R.id.activity_driving_delete);			//删除视频
		buttomLayout = (LinearLayout) findViewById(R.id.activity_driving_buttom_layout);	//底部布局
		titleTv = (TextView) findViewById(R.id.activity_driving_title);			//标题
		titleTv.setText(title);

		editTv.setOnClickListener(this);
		downloadBt.setOnClickListener(this);
		deleteBt.setOnClickListener(this);

		mdView.setDefaultImage(R.drawable.file_defimage);
		// Two cells per row.
		mdView.setColumes(2);
		mdView.setOnItemClickListener(mOnItemClick);
	}

	/**
	 * Passes touches that reach the activity on to the grid.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		mdView.onTouchEvent(event);
		return super.onTouchEvent(event);
	}



	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.activity_driving_return:
				// isExit is set before the transfers are destroyed, so the background loops stop
				// too.
				isExit = true;
				ssudpFtp.destroy();
				finish();
				break;
			case R.id.activity_driving_bt:
				// If setEditEnable returns false, isEdit is forced to false, which hides the
				// bottom bar; after the toggle below, the next press tries to enable editing
				// again.
				if(!mdView.setEditEnable(isEdit)){
					isEdit = false;
				}
				if(isEdit){
					buttomLayout.setVisibility(View.VISIBLE);
				}else{
					buttomLayout.setVisibility(View.GONE);
				}
				isEdit = !isEdit;
				break;
			case R.id.activity_driving_download:  //下载视频
				myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE);
				break;
			case R.id.activity_driving_delete:    //删除视频文件
				deliteFile();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		isExit = true;
		ssudpFtp.destroy();
		super.onDestroy();
	}

	private String downLoadName;//下载文件的名字

	private MDView.Cell downloadCell = null;
	/*
	 * 下载视频列表里第一个被选中的视频
	 */
	private void downloadAviList(){
		boolean isdown = false;
		downloadCell = null;
		for(int i = 0; i < mdView.getCellSize(); i ++){
			MDView.Cell cell = mdView.getCell(i);
			if(cell.isCheck){
				cell.isCheck = false;
				downloadCell = cell;
				isdown = true;
				downLoadName = cell.fileName;
				downloadFile(cell.fileName);
				break;
			}
		}
		if(!isdown){
			mdView.setIsEnabled(true);
			mdView.setIsEnabled(true);
		}
	}
	/*
	 * 下载文件
	 * @param	filename		: "访频"名字
	 */
	private int downloadFile(String filename){
		if(new File(filePath+ "/" + filename).exists()){	//判断文件是否存在于filePath中
			return 1;
		}
		if(ssudpFtp.downLoadFile(filePath + "/tempavi",//下载视频 	
				drivingPath + "/" + filename,
				0,
				mOnDownloadAviProgress) == 0){
		}else{
			return -1;
		}
		return 0;
	}
	/**
	 * Last reported percentage, shared by both AVI listeners; only changes are posted, so repeated
	 * values do not trigger a redraw.
	 */
	private int prevprogress = -1;								//下载百分比

	private SSUDPFtp.OnProgressChangeListener mOnDownloadAviProgress = new SSUDPFtp.OnProgressChangeListener() {

		public void OnProgressChange(int progress,int num) {
			switch (progress) {
				case 0:		//下载过程
					if(prevprogress != num){
						prevprogress = num;

						myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE_PROGRESS);
					}
					break;
				case -1:	//下载失败
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE_ERR);
					break;
				case 1:		//下载成功
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_AVIFILE_OK);
					break;
			}

		}

	};

	/*
	 * 文件拷贝
	 * @param	oldPath		: 原始路径
	 * @param	newPath		: 目标路径
	 * */
	public void copyFile(String oldPath,String newPath){
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);//打开源文件
			if (oldfile.exists()) {// 文件存在时
				InputStream inStream = new FileInputStream(oldPath);// 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);//建立拷贝路径文件 
				byte[] buffer = new byte[1024 * 8];
				while ( (byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer,0,byteread);
				}
				inStream.close();
				fs.close();
			}

		}
		catch (Exception e) {
			System.out.println("复制单个文件操作出错");
			e.printStackTrace();
		}
	}

	@Override
	public boolean deleteFile(String path) {

		File file = new File(path);//根据路径，生成文件
		if(file.isFile() && file.exists()){
			return file.delete();
		}
		return false;
	}

	/**
	 * 返回视频对应的图片名字
	 * @param filename : 视频名字
	 */
	private String getVideoPictureFileName(String filename) {
		// substring(0, 8) plus ".jpg" is always 12 characters.
		String imgName = filename.substring(0, 8) + ".jpg";
		if(imgName.length() < 12){
			return null;
		}
		return imgName;
	}

	/**
	 * 获取文件后缀名
	 * @param filename
	 * @return
	 */
	public static String getExtensionName(String filename) {
		// Returns the text after the last dot, e.g. "5F5E1000.avi" gives "avi". If there is no dot
		// or the name ends with one, the whole name is returned, so "abc." gives "abc.".
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot >-1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return filename;
	}

	//点击条目后，缓存下载视频的回调
	private SSUDPFtp.OnProgressChangeListener mOnDownloadAviCacheProgress = new SSUDPFtp.OnProgressChangeListener() {

		// The first progress report that has a known file size records that size once and triggers
		// playback; later reports change only prevprogress.
		public void OnProgressChange(int progress, int num) {
			switch (progress) {
				case 0:
					if(prevprogress != num){
						prevprogress = num;
						if(getAviCacheFileSize == 0 && ssudpFtp.fileSize > 0){
							getAviCacheFileSize = ssudpFtp.fileSize;
							myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_AVI_PROGRESS);//通知可以播放了
						}
					}
					break;
				case -1:
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_AVI_ERR);
					break;
				case 1:
					myHandler.sendEmptyMessage(MSG_DOWNLOAD_CACHE_AVI_OK);
					break;
			}

		}

	};
	private Context mCtx = this;
	/*
	 * 条目点击
	 */
	private MDView.OnItemClickListener mOnItemClick = new MDView.OnItemClickListener() {

		public void OnItemClick(MDView.Cell cell) {
			Log.e(TAG,"OnItemClick: " + isEdit);
			if(isEdit){
				downloadAviCache(cell);//缓存访频
			}
		}
	};

	private long getAviCacheFileSize = 0;

	/**
	 * One remote entry: date is the hex-prefix seconds used for sorting and display, and imgName
	 * is the thumbnail name derived from the first 8 characters.
	 */
	public class FileAttrib {
		String filename;	//文件名字

		long filesize;		//文件大小
		long ctime;					//时间戳
		long date;
		String imgName;
	}

	/**
	 * 缓存访频
	 */
	private void downloadAviCache(MDView.Cell cell){
		// Cleared so the first progress report of this transfer opens the player.
		getAviCacheFileSize = 0;
		downLoadName = cell.fileName;//cell里面的视频文件名
		File file = new File(filePath+ "/" + cell.fileName);
		Log.e(TAG, "downloadAviCache: " + cell.strTitle);
		if(file.exists()){//判断filePath + "/" + cell.fileName路径是否存在
			Intent intent1 = new Intent(mCtx,AviFilePlayer.class);
			intent1.putExtra("fileName", filePath + "/" + cell.fileName);
			intent1.putExtra("fileSize", 0);
			// The video is already local, so it plays right away with size 0. Request code 128.
			startActivityForResult(intent1, 128);
		}else{//否，后台下载
			// Downloads into the same "tempavi" file used by full downloads.
			ssudpFtp.downLoadFile(filePath + "/" + "tempavi",
					drivingPath + "/" + cell.fileName,
					0,
					mOnDownloadAviCacheProgress);
		}
	}


	/**
	 * 删除列表中被选中的视频文件
	 */
	private void deliteFile(){
		// After a removal, indexes shift, so i is reset to -1 and the loop's increment restarts
		// the scan at 0.
		for(int i = 0; i < mdView.getCellSize(); i ++){
			MDView.Cell cell = mdView.getCell(i);
			if(cell.isCheck){//选中状态，就返回true
				cell.isCheck = false;

				// The thumbnail's file name is used for both the device path and the local cached
				// copy.
				File file = new File(cell.imagePathName);

				ssudpFtp.deleteFile(drivingPath + "/" + file.getName());//删除设备缓存图片
				ssudpFtp.deleteFile(drivingPath + "/" + cell.fileName);//删除设备视频

				File my_file = new File(filePath + "/" + cell.fileName);//判断filePath + "/" + cell.fileName路径是否存在

				// The local thumbnail is kept when the video itself has been downloaded.
				if(!my_file.exists()){ // 如果filePath + "/" + cell.fileName路径 不存在，删除本地图片
					file.delete();
				}
				if(mdView.removeCell(i)){
					i = -1;
				}
			}
		}
		mdView.updateChange();
		mdView.updateScroll();
	}


}
