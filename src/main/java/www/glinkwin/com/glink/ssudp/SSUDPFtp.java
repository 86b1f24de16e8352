/*
 * Runs a file-transfer protocol over one SSUDPClient: listing a remote directory, downloading to a
 * local file, uploading from one, and sending text file commands. lsdir, downLoadFile and
 * uploadFile check that nothing is in progress, set currentMode, then send a request. Replies
 * arrive through a listener registered with the SSUDPClientGroup singleton, which routes each
 * stream to the listing, download or upload handler chosen by currentMode. Download and upload
 * replies carry a token and are dropped when it differs from the current one. Results return
 * through getFileNameListener and OnProgressChangeListener, and destroy() cancels both directions
 * and unregisters the listener.
 */
package www.glinkwin.com.glink.ssudp;

import android.os.Handler;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import www.glinkwin.com.glink.common.JCType;

import static www.glinkwin.com.glink.ssudp.SSUDPConst.*;

public class SSUDPFtp {

	private final String TAG = "SSUDPFtp";

	public static final int MSG_FILENAME = 80;
	public static final int MSG_LS_FILENAME_OK = 81;
	/**
	 * Packet layout: a 4-byte header int holding (payload length << 8) | type, a subtype byte at
	 * offset 4, a 4-byte token at 5, and data from 9; ftp_param is the 5 bytes of subtype and
	 * token that the payload length counts.
	 */
	private final int ftp_flag = 4;
	private final int ftp_param = 5;
	private final int ftp_data = 9;
	private final int ftp_hdsz = 9;

	private final int MODE_IDLE = 0;
	private final int MODE_LSDIR = 1;
	private final int MODE_DOWNLOAD = 2;
	private final int MODE_UPLOAD = 3;
	/**
	 * lsdir, downLoadFile and uploadFile refuse with -1 unless this is MODE_IDLE, and the handlers
	 * set it back to idle when a reply ends the operation.
	 */
	private int currentMode;

	/**
	 * Offsets inside one listing record; processFileNameStream reads each field 4 bytes (ftp_flag)
	 * further on, so the name starts at 24.
	 */
	private final int NDSK_FILE_SZ = 20;
	private final int fid_idx      = 0;
	private final int isdir_idx    = fid_idx+4;  //4
	private final int ctime_idx    = isdir_idx+4;  //8
	private final int fsize_idx    = ctime_idx+4;  //12
	private final int name_idx     = fsize_idx+8;  //20

	private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener;
	public interface OnProgressChangeListener
	{
		//state  0 正在进行中,  -1 错误, 1 完成
		//percent state=0 百分比进度条,  1 完成 100,  0 其他错误原因
		void OnProgressChange(int state, int percent);
	}
	private OnProgressChangeListener mOnProgressChangeListener;

	public class FileAttrib
	{
		public long ctime;
		public long fsize;
		public int isdir;
		public String name;
	}
	public interface getFileNameListener
	{
		void getFileName(int ret, FileAttrib fa);
	}
	private getFileNameListener mGetFileName;
	private SSUDPClient mClient;
	public Handler handler;

	FileOutputStream fout = null;
	FileInputStream  fin = null;
	public long completeSize;
	public long fileSize;
	/**
	 * Static, so every instance shares these counters; each request and each cancel bumps one, so
	 * replies still in flight for an earlier transfer fail the token check.
	 */
	private static int dn_tokenid = 0;
	private static int up_tokenid = 0;
	
	public SSUDPFtp(SSUDPClient cl)
	{
		super();
		mClient = cl;
		currentMode = MODE_IDLE;
		mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener()
		{
			@Override
			public void OnStreamRecved(SSUDPClient cl)
			{
				// A null client cancels both directions. A stream from any other client is not
				// read.
				if(cl == null)
				{
					cancelDownlaod();
					cancelUpload();
					return;
				}else if(cl != mClient)
				{
					return;
				}
				switch(currentMode)
				{
					case MODE_IDLE:
						break;
					case MODE_LSDIR:
						processFileNameStream();
						break;
					case MODE_DOWNLOAD:
						processDownloadStream();
						break;
					case MODE_UPLOAD:
						uploadStreamRecv();
						break;
				}
			}
		};
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	public boolean isBusy()
	{
		return currentMode != MODE_IDLE;
	}
	public void destroy()
	{
		cancelDownlaod();
		cancelUpload();
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	public void cancelDownlaod()
	{
		dn_tokenid++;
		currentMode = MODE_IDLE;
		// The payload is 5 zero bytes in the subtype-and-token slot.
		byte buff[] = new byte[ftp_param];
		mClient.sendPacket(TAGID_FTP_DOWNLOAD_CANCEL, buff, buff.length);
	}
	public void cancelUpload()
	{
		up_tokenid++;
		currentMode = MODE_IDLE;
		byte buff[] = new byte[ftp_param];
		mClient.sendPacket(TAGID_FTP_UPLOAD_CANCEL, buff, buff.length);
	}
	private int processFileNameStream()
	{
		switch(mClient.stream.type)
		{
			case TAGID_FTP_LS_ACK://可能有n个文件名
			{
				if(mGetFileName != null)
				{
					FileAttrib fa = new FileAttrib();
					// Each field sits at its record offset plus 4: isdir at 8, ctime at 12 read
					// unsigned, fsize as 8 bytes at 16.
					fa.ctime = JCType.byte2uint2long(mClient.stream.buffer, name_idx-8);
					fa.isdir = JCType.byte2int(mClient.stream.buffer, name_idx-12);
					fa.fsize = JCType.byte2long(mClient.stream.buffer, name_idx-4);
					int len = 0;
					// The name runs to its first zero byte, capped at 512 bytes and at the buffer
					// end, so an unterminated name takes the whole span.
					int maxlen = Math.min(512, mClient.stream.buffer.length - (name_idx+4));
					for(len=0; len<maxlen; len++)
					{
						if(mClient.stream.buffer[name_idx+4+len] == 0)
						{
							break;
						}
					}
					fa.name = new String(mClient.stream.buffer, name_idx+4, len);
					// Each ACK carries one entry and fires the callback with ret 0; completion
					// also gives ret 0 but with a null FileAttrib, while errors give -1 and null.
					mGetFileName.getFileName(0, fa);
				}
			}
			break;
			case TAGID_FTP_LS_ACK_PATH_ERR:
			case TAGID_FTP_LS_ACK_NOPATH:
			{
				Log.e("ftp","TAGID_FTP_LS_ACK_NOPATH err");
				//没有包含该路径, 这时也代表列表传输结束
				currentMode = MODE_IDLE;
				if(mGetFileName != null)
				{
					mGetFileName.getFileName(-1, null);
				}
			}
			break;
			case TAGID_FTP_LS_ACK_COMPLETE: //命令传输结束不论有多少条名字 
			{
				currentMode = MODE_IDLE;
				if(mGetFileName != null)
				{
					mGetFileName.getFileName(0, null);
				}
			}
			break;
			default:
			break;
		}
		return 0;
	}
	
	//传递一个路径, 获取文件列表
	//如果某个线程正在占有ssudp_ftp 通道, 则返回-1, 每次有新文件, 就调用mGetFileName接口
	public int lsdir(String path, getFileNameListener ge)
	{
		if(currentMode != MODE_IDLE)
		{
			return -1;
		}
		currentMode = MODE_LSDIR;
		mGetFileName = ge;
		byte buf[] = new byte[ftp_flag + path.getBytes().length+1];
		// This is (length+1)<<8 because + binds before <<; the extra byte is the zero left at the
		// end of buf as terminator. For example, path "/a" gives a 7-byte buf and header
		// (3<<8)|TAGID_FTP_LS.
		JCType.int2byte( ( path.getBytes().length+1<<8) | TAGID_FTP_LS, buf, 0);
		System.arraycopy(path.getBytes(), 0, buf, ftp_flag, (path.getBytes()).length);
		if(-1 == mClient.send(buf, buf.length))
		{
			currentMode = MODE_IDLE;
			return -1;
		}
		return 0;
	}
	private int processDownloadStream()
	{
		// The token sits at offset 5, so a reply from an earlier or cancelled download is ignored.
		if(JCType.byte2int(mClient.stream.buffer, ftp_flag+1) != dn_tokenid)
		{
			return 0;
		}
		switch(mClient.stream.type)
		{
			case TAGID_FTP_DOWNLOAD_RESULT:
			{
				// FILEINFO resets progress and replaces the fsize given to downLoadFile with the 8
				// bytes at 13. FILEDATA appends, COMPLETE closes, and any subtype with bit 0x40
				// fails, passing its code as flag.
				byte cmd = mClient.stream.buffer[ftp_flag];
				if(cmd == FTP_RESULT_FILEINFO)
				{
					completeSize = 0;
					fileSize = JCType.byte2long(mClient.stream.buffer, ftp_hdsz+4);
				}else if(cmd == FTP_RESULT_FILEDATA)
				{//正在下载
					ssudpftpGetFileData(0, 1);
				}else if(cmd == FTP_RESULT_COMPLETE)
				{//下载完毕
					currentMode = MODE_IDLE;
					ssudpftpGetFileData(0, 0);
				}else if((cmd & 0x40) > 0)
				{//failed
					currentMode = MODE_IDLE;
					ssudpftpGetFileData(-1, cmd);
				}
			}
		}
		return 0;
	}
	private void closeDownloadFile()
	{
		if(fout != null)
		{
			try{fout.close();}
			catch(Exception e){}
			fout = null;
		}
	}
	private void closeUploadFile()
	{
		if(fin != null)
		{
			try{fin.close();}
			catch(Exception e){}
			fin = null;
		}
	}
	private int ssudpftpGetFileData(int ret, int flag)
	{
		// A nonzero ret means failure and flag 0 means completion; both close the file before
		// notifying.
		if(ret != 0)
		{
			//文件下载出错
			closeDownloadFile();
			if(mOnProgressChangeListener != null)
			{
				mOnProgressChangeListener.OnProgressChange(-1, 0);
			}
			return 0;
		}else if(flag == 0)
		{
			//文件下载完成
			closeDownloadFile();
			if(mOnProgressChangeListener != null)
			{
				mOnProgressChangeListener.OnProgressChange(1, 100);
			}
			return 0;
		}
		// Progress counts the data bytes written below. With 512 of 2048 bytes done it reports
		// 25. Nothing is reported while fileSize is 0.
		completeSize += mClient.stream.length-ftp_flag-1;
		if(fileSize > 0)
		{
			if(mOnProgressChangeListener != null)
			{
				mOnProgressChangeListener.OnProgressChange(0, (int)(completeSize*100/fileSize));
			}
		}
		try {
			// Data starts at offset 9, after header, subtype and token, so a stream length of 517
			// writes 512 bytes.
			fout.write(mClient.stream.buffer, ftp_hdsz, mClient.stream.length-ftp_flag-1);
		} catch (Exception e) {
			// Progress for this chunk was already reported before the write; a failure drops the
			// stream, cancels on the device and reports -1.
			fout = null;
			currentMode = MODE_IDLE;
			cancelDownlaod();
			if(mOnProgressChangeListener != null)
			{
				mOnProgressChangeListener.OnProgressChange(-1, 0);
			}
			
		}
		return 0;
	}
	public int fileCommand(String fileSubCommand)
	{
		// Same framing as lsdir but with TAGID_FTP_FILEOP. It neither checks nor changes the mode,
		// so it can be sent during another operation, and its reply is not handled while idle.
		byte buf[] = new byte[ftp_flag + fileSubCommand.getBytes().length+1];
		JCType.int2byte( ( fileSubCommand.getBytes().length+1<<8) | TAGID_FTP_FILEOP, buf, 0);
		System.arraycopy(fileSubCommand.getBytes(), 0, buf, ftp_flag, fileSubCommand.getBytes().length);
		if(-1 == mClient.send(buf, buf.length))
		{
			return -1;
		}
		return 0;
	}
	public int deleteFile(String fileName)
	{
		return fileCommand("rm "+fileName);
	}
	
	//把包头 ftp 指令和data拼成一个数组, 一次发出去
	byte[] make_packet(byte data[], byte type, byte subtype, int tokenid, int datalen)
	{
		// The header length counts datalen plus the 5 bytes of subtype and token, and data.length
		// bytes are copied, so datalen must not be smaller. A 10-byte name gives a 19-byte packet
		// with header (15<<8)|type.
		byte buf[] = new byte[ftp_hdsz + datalen];
		JCType.int2byte( ( datalen+ftp_param << 8) | type, buf, 0);
		System.arraycopy(data, 0, buf, ftp_hdsz, data.length);
		buf[ftp_flag] = subtype;
		JCType.int2byte(tokenid, buf, ftp_flag+1);
		return buf;
	}
	void make_buffer(byte data[], byte type, byte subtype, int tokenid, int datalen)
	{
		// Writes the same header into a buffer whose data already sits at offset 9, so uploadNow
		// sends each chunk without copying it.
		JCType.int2byte( ( datalen+ftp_param << 8) | type, data, 0);
		JCType.int2byte(tokenid, data, ftp_flag+1);
		data[ftp_flag] = subtype;
	}
	//state<0出错
	//progress: 百分比进度条
	public int downLoadFile(String absoluteTempName, String dnFileName, long fsize, OnProgressChangeListener listen)
	{
		if(currentMode != MODE_IDLE)
		{
			Log.e(TAG,"currentMode != MODE_IDLE="+currentMode);
			return -1;
		}
		// One byte longer than the name, leaving a zero terminator.
		byte dfName[] = new byte[dnFileName.getBytes().length+1];
		System.arraycopy(dnFileName.getBytes(), 0, dfName, 0, dnFileName.getBytes().length);
		// A fresh token makes replies to any earlier download fail the check in
		// processDownloadStream.
		dn_tokenid++;
		byte[] dnpack = make_packet(dfName, TAGID_FTP_DOWNLOAD, (byte)0, dn_tokenid, dfName.length);
		completeSize = 0;
		fileSize = fsize;
		mOnProgressChangeListener = listen;
		try {
			if(fout != null)
			{
				fout.close();
			}
			// The local file opens before the request is sent, so the first reply finds it open.
			// If it cannot be opened, the device is told to cancel.
			fout = new FileOutputStream(absoluteTempName);
		} catch(Exception e) {
			fout = null;
			currentMode = MODE_IDLE;
			cancelDownlaod();
			Log.e(TAG,"file err");
			return -1;
		}
		currentMode = MODE_DOWNLOAD;
		if(-1 == mClient.send(dnpack, dnpack.length))
		{
			currentMode = MODE_IDLE;
			Log.e(TAG,"send err");
			return -1;
		}
		return 0;
	}
	//state<0出错
	//progress: 百分比进度条
	public int uploadFile(String absoluteUpName, String dnFileName, int opt, OnProgressChangeListener listen)
	{
		if(currentMode != MODE_IDLE)
		{
			return -1;
		}
		try { 
			if(fin != null) 
			{
				fin.close();
				fin = null;
			}
		} catch( IOException e1) { } 
		try { 
			fin = new FileInputStream(absoluteUpName);
			completeSize = 0;
		} catch( FileNotFoundException e) 
		{
			return -1;
		} 
		try {
			// available() serves as the file size used for progress.
			fileSize = fin.available();
		} catch (IOException e) {
			fin = null;
			return -1;
		}
		byte dnFile[] = new byte[dnFileName.getBytes().length+1];
		System.arraycopy(dnFileName.getBytes(), 0, dnFile, 0, dnFile.length-1);
		up_tokenid++;
		// opt travels as the subtype byte of the request.
		byte[] dnpack = make_packet(dnFile, TAGID_FTP_UPLOAD, (byte)opt, up_tokenid, dnFile.length);
		mOnProgressChangeListener = listen;
		// As for download, the mode is set before sending, so the device's first reply finds it.
		currentMode = MODE_UPLOAD;
		if(-1 == mClient.send(dnpack, dnpack.length))
		{
			currentMode = MODE_IDLE;
			try { 
				if(fin != null) 
				{
					fin.close();
					fin = null;
				}
			} catch( IOException e1) { } 
			return -1;
		}
		return 0;
	}
	private int uploadStreamRecv()
	{
		if(JCType.byte2int(mClient.stream.buffer, ftp_flag+1) != up_tokenid)
		{
			return 0;
		}
		if(mClient.stream.type != TAGID_FTP_UPLOAD_RESULT)
		{
			return 0;
		}
		byte cmd = mClient.stream.buffer[ftp_flag];
		switch(cmd)
		{
		// READY starts the chunk loop on a new thread rather than on the thread that delivered the
		// reply.
		case FTP_RESULT_READY:
			//执行上传包
			new Thread()
	    	{
	    		public void run()
	    		{
	    			synchronized (this)
	    			{
	    				uploadNow();
	    			}
	    		}
	    	}.start();
			break;
		// This is the device's reply to the UPLOAD_COMPLETE packet sent by uploadNow; 100 is
		// reported only here.
		case FTP_RESULT_COMPLETE:
			closeUploadFile();
			currentMode = MODE_IDLE;
			if(mOnProgressChangeListener != null)
			{
				mOnProgressChangeListener.OnProgressChange(1, 100);
			}
			break;
		default:
			// Other subtypes without bit 0x40 are ignored; with that bit set, the upload fails and
			// the subtype is passed as percent.
			if((cmd & 0x40) == 0)
			{
				break;
			}
			closeUploadFile();
			currentMode = MODE_IDLE;
			if(mOnProgressChangeListener != null)
			{
				mOnProgressChangeListener.OnProgressChange(-1, cmd);
			}
			break;
		}
		return 0;
	}
	
	private int uploadNow()  
	{ 
		int len; 
		int sendlen; 
		byte[] buf = new byte[ftp_hdsz+1024]; 
		// The loop ends when the file is closed or another call sets the mode to idle, as
		// cancelUpload does; leaving this way sends a cancel to the device.
		while(fin != null && currentMode != MODE_IDLE) 
		{ 
			len = 0;
			try { 
				 len = fin.read(buf, ftp_hdsz, 1024); 
				 if(len > 0) 
				 {
					 sendlen = len; 
					 // A full chunk gets header (1029<<8)|TAGID_FTP_UPLOAD_DATA: 1024 data bytes
					 // plus subtype and token.
					 make_buffer(buf, TAGID_FTP_UPLOAD_DATA, (byte)0, up_tokenid, sendlen);
					 if(-1 == mClient.send(buf, sendlen + ftp_hdsz))
						 { 
						 	closeUploadFile();
							currentMode = MODE_IDLE;
							if(mOnProgressChangeListener != null)
							{
								mOnProgressChangeListener.OnProgressChange(-1, 0);
							}
							return -1; 
						} 
				} else if(len == -1) 
				{
					closeUploadFile();
					sendlen = 0; 
					// At end of file an empty COMPLETE packet is sent and the method returns
					// without setting idle; the device's COMPLETE reply does that in
					// uploadStreamRecv.
					make_buffer(buf, TAGID_FTP_UPLOAD_COMPLETE, (byte)0, up_tokenid, sendlen);
					mClient.send(buf, sendlen + ftp_hdsz); 
					return 0; 
				 }
			} catch (IOException e1) 
			{
				 currentMode = MODE_IDLE;
				 if(mOnProgressChangeListener != null)
				 {
					 mOnProgressChangeListener.OnProgressChange(-1, 0);
					 cancelUpload(); /*给服务器发送结束命令*/ 		
					 closeUploadFile();
					 return -1;
				 }
			} 
			// Progress counts bytes already sent, so 3072 of 4096 reports 75.
			if(fileSize > 0)
			{
				completeSize+=len;
				int percent = (int) (completeSize*100/fileSize);
				if(mOnProgressChangeListener != null)
				{
					mOnProgressChangeListener.OnProgressChange(0, percent);
				}
			}
		} 
		cancelUpload(); /*给服务器发送结束命令*/ 		
		closeUploadFile();
		return -1;
	}
}
