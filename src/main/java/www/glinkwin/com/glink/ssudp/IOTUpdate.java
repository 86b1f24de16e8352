/*
 * Sends a firmware image from the app's assets to one SSUDP device and reports progress, success
 * or failure to mHandler as messages. A caller picks an entry with checkAppUpdate, calls
 * updateStart to listen for that client's replies, runs the blocking updateNow, then calls
 * updateEnd. updateNow and the stream listener share sendEnable and isRun. Sending pauses until a
 * 0x84 reply with count 0 and err 0 sets sendEnable, and clearing isRun stops the loop. The static
 * byte helpers work like C string routines and pull key/value text out of zero-terminated buffers.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import www.glinkwin.com.glink.common.JCType;

public class IOTUpdate {
	public SSUDPClient mClient;
	public Handler mHandler;
	
	public final static int MSG_UPDATE_ERR = 0x72300001; 	//升级失败
    public final static int MSG_UPDATE_OK = 0x72300002;  	//升级成功
    public final static int MSG_UPDATE_ROGRESS = 0x72300008; //升级进度
	
	private static IOTUpdate singleton = null;   
    public static Context context;
    public IOTUpdate(){
    }
    /**
     * The static context is replaced on every call, even when the instance already exists.
     * updateNow uses it to open the asset.
     */
    public static IOTUpdate getInstance(Context mcontext) {  
    	context = mcontext;
        if (singleton == null) {  
        	singleton = new IOTUpdate();  
        }  
        return singleton;  
    }
    
    private ArrayList<Map<String,Object>> applist = new ArrayList<Map<String,Object>>();

    /**
     * ver and dev are parsed as hex. The first entry that matches is returned, not the highest
     * version. Example: runAppVer 0x00010005 and ver "00010007" have equal upper halves and 5 < 7,
     * so that index is returned. A missing or non-hex field ends the search at once with -1.
     */
    public int checkAppUpdate(int runAppVer, int devType) { // index of the update; -1: no need update
        int i=0;
    	for(i=0; i<applist.size(); i++) {
    		Map<String,Object> map = applist.get(i); //应用列表
            try {
				int app_version=Integer.parseInt(map.get("ver").toString(),16);
				int app_dev=Integer.parseInt(map.get("dev").toString(),16);

				if(  devType == app_dev          //同一个产品线
			       &&(runAppVer & 0xFFFF0000)==(app_version&0xFFFF0000) //版本的低16位不比较
		           &&(runAppVer & 0x0000FFFF)<(app_version&0x0000FFFF))
				{
					return i;
				}
            } catch (Exception e) {
				Log.e("error", e.toString());
				return -1;
            } 
        }
        return -1;
    }

	/**
	 * The first packet carries this many bytes of the image. Every later packet carries up to 512.
	 */
	public final int ota_header_size = 56;
	
    FileInputStream  fp = null;
	/**
	 * Returns 0 when the file is absent or opening it throws.
	 */
	private long getFileSize(File f) {
	    long size = 0;
	    if (f.exists()) {
    		try {
				fp = new FileInputStream(f);
				size = fp.available();
    		}catch (FileNotFoundException e) {
			}catch (IOException e) {
    		}
	    }
	    
	    return size;
	}
	
	/**
	 * mClient is set before registering so the listener can drop replies from other clients.
	 */
	public void updateStart(SSUDPClient cli) {
		mClient = cli;
		SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
	}
	/**
	 * Clearing isRun stops updateNow at its next loop check, including the one-second wait loop.
	 */
	public void updateEnd() {
		isRun = false;
		SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
	}
    
    private boolean sendEnable;
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
		public void OnStreamRecved(SSUDPClient cli) {
			if(cli != mClient)//判断返回的信息是不是来自该设备
				{
					return;
				}
			// Only 0x84 replies are handled. The sequence is read at offset 4 and the status at
			// offset 6, the same offsets updateNow writes.
			switch(cli.stream.type) {
		        case (byte)0x84:
				{
					short count = JCType.byte2short(cli.stream.buffer,4);
					int err = JCType.byte2int(cli.stream.buffer,6);
					// A negative status is passed to the handler in arg1.
					if(err < 0) {
				    	if( mHandler != null) {
				    		Message msg = Message.obtain();
				    		msg.what = MSG_UPDATE_ERR;
				    		msg.arg1 = err;
							mHandler.sendMessage(msg);
				    	}
					}else{
						if((0 == count) && (0 == err))
						{
							sendEnable = true;
						}
						// Count -1 matches the sequence of the final MD5 packet, so this is the
						// device accepting the whole image.
						if((-1 == count) && (0 == err))
						{
	                    	if( mHandler != null) {
	                    		mHandler.sendEmptyMessage(MSG_UPDATE_OK);
	                    	}
						}
					}
				}
				break;				
	        }
		}
	};	
    
    private boolean isRun = false;
    /**
     * Returns false only when a transfer is already running. Failures still return true and are
     * reported only through mHandler. isRun stays set after return, so updateEnd must run before
     * another update can start.
     */
    public boolean updateNow(int updIdx) {
    	if(isRun) {
    		return false;
    	}
    	isRun = true;
    	// 1028 bytes holds the 6-byte header plus a 512-byte payload.
    	byte[] buffer = new byte[1028];
    	int readCount = 0;
    	int sendCount = 0;
    	int fileSize = 0;
		int updPersent = 0,nowPersent = 0;
    	short count = 0;    	

		try {
		    String otaName = applist.get(updIdx).get("name").toString();
			InputStream stream = context.getAssets().open(otaName);

		    fileSize = stream.available();
		    // Images under 4096 bytes are rejected.
		    if(fileSize<0x1000) {
		    	if( mHandler != null) {
		    		mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
		    	}
		    	try{
		    		stream.close();
		    	}catch ( IOException e) {
		    	}
		    	return true;
		    }

		    byte[] otaMd5=new byte[16];
		    byte[] md5 = applist.get(updIdx).get("md5").toString().getBytes();
		    // Turns the 32 hex characters into 16 bytes. Uppercase letters decode as 0, so the md5
		    // text must be lowercase.
		    asc2bin(otaMd5,md5,32);
			
			// This is the only place sendEnable is cleared, so sending waits only until the first
			// acknowledgement.
			sendEnable = false;
			while(isRun)
			{
				try {
					if(0 != count) {readCount=512;}
					else              {readCount=ota_header_size;}
					
					// Data goes in at offset 6, after the 4-byte type/length word and the 2-byte
					// sequence.
					readCount = stream.read( buffer,6,readCount);
					
					if(readCount > 0) {
						sendCount += readCount;
					}
			    	// Example: fileSize 10000 and sendCount 5056 give 50.
			    	nowPersent = (sendCount*100)/fileSize;
			    	
				    // A progress message goes out only when the whole percentage changes.
				    if(updPersent!=nowPersent) {
				        updPersent = nowPersent;
				        if( mHandler != null) {
				    		Message msg = Message.obtain();
				    		msg.what = IOTUpdate.MSG_UPDATE_ROGRESS;
				    		msg.arg1 = updPersent;
							mHandler.sendMessage(msg);
				    	}
				    }
				    
				    if(readCount<=0) {
				    	// end packet: sequence -1 followed by the md5 of the image
                        JCType.int2byte(0x1284, buffer, 0);
				    	JCType.short2byte((short)-1, buffer, 4);
				    	System.arraycopy(otaMd5, 0, buffer, 6, 16);

				    	// 22 bytes: the 6-byte header plus the 16-byte digest. The 0x12 above 0x84
				    	// is 16+2, the same length rule as data packets.
				    	if( -1 == mClient.send(buffer, 16+6) ) {
					    	if( mHandler != null) {
					    		mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
					    	}
					    	Log.e("send", "send err");
				    	}	            	
				        break;
				    }
				    {
                        // header: type 0x84 in the low byte, payload length (+2) shifted above it
                        JCType.int2byte(((readCount + 2) << 8) | 0x84,
                                buffer, 0);
                        JCType.short2byte(count, buffer, 4);
                        // The header chunk goes out as sequence 0, and later chunks count up from
                        // 1.
                        count++;
                    if( -1 == mClient.send(buffer, 6+readCount) ) {
				    	if( mHandler != null) {
				    		mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
				    	}
				    	Log.e( "send", "send err:"+readCount);
				    	break;
				    }
				    }
				    try { Thread.sleep(20);
			        } catch (InterruptedException e) {
			            e.printStackTrace();
			        }
			        
			        // Polls every second and leaves as soon as the listener sets sendEnable or
			        // updateEnd clears isRun.
			        while( !sendEnable  && isRun) {
			            try {
			                Thread.sleep(1000);
			            } catch (InterruptedException e) {
			                e.printStackTrace();
			            }
			        	
			        }
				} catch ( IOException e) {
					Log.e("IOException",""+e);
		    	   if( mHandler != null) {
			   			mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
			    	}
					break;
				}
			}
			try{
				stream.close();
			}catch ( IOException e) {
			}
		} catch (IOException | IndexOutOfBoundsException e) {
	    	if( mHandler != null) {
	    		mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
	    	}
			return true;
		}

        return true;
    }

	/**
	 * Reads len characters in pairs and writes len/2 bytes, so "3f" becomes 0x3F. Digits and
	 * lowercase a–f decode. Other characters above '9' give 0.
	 */
	static void asc2bin(byte[] dst,byte[] src, int len)
	{
		int i=0,j=0;
		byte b1,b2;
		while(i<len)
		{
			if(src[i] <= '9') {b1 = (byte)(src[i]-'0');}
			else {
				if(src[i] < 'a') {b1 = 0;}
				else {b1 = (byte)(src[i]-'a'+10);}
			}	
			i++;
			if(src[i] <= '9')  {b2 = (byte)(src[i]-'0');}
			else {
				if(src[i] < 'a') {b2 = 0;}
				else {b2 = (byte)(src[i]-'a'+10);}
			}
			dst[j] = (byte)(b1<<4 | b2);
			i++;
			j++;
			}
	}
	
    /**
     * Parses the bytes before the first zero and throws NumberFormatException if they are not a
     * decimal integer.
     */
    static int atoi(byte[] t) {

        return Integer.parseInt(new String(t,0,strlen(t)));
    }
    static int atoi(byte[] t,int index) {

        return Integer.parseInt(new String(t,index,strlen(t)-index));

    }
    /**
     * Zeroes the whole array and always returns 0.
     */
    static int memset(byte[] dat){
        for (int i=0;i<dat.length;i++){
            dat[i] = 0;
        }
        return 0;
    }
    /**
     * Returns 0 or -1 only, never an ordering. It compares from sIndex to the end of str, or up to
     * a zero byte both share. It then returns 0 only if the byte one past position i in dat is
     * zero.
     */
    static int strcmp(byte[] dat,int index,byte[] str,int sIndex){
        int i;
        for (i=0;i+sIndex<str.length;i++){
            if(dat[i+index] == str[i+sIndex]){
                if (dat[i+index] == 0 || str[i+sIndex] == 0)
                    break;
                continue;
            }else
                return -1;
        }

        if (dat[index+i+1] == 0)
            return 0;
        return -1;
    }

    /**
     * Returns 0 when len bytes match and -1 at the first difference.
     */
    static int memcmp(byte[] dat,int index,byte[] str,int sIndex,int len){
        for (int i=0;i<len;i++){
            if(dat[i+index] != str[i+sIndex]){
                return -1;
            }
        }
        return 0;
    }

    /**
     * Gives the index of the first zero byte, or the array length if there is none.
     */
    static int strlen(byte[] str){
        int i;
        for (i=0;i<str.length;i++){
            if (str[i] == 0)
                break;
        }

        return i;
    }

    /**
     * Finds cmd in buf starting at bufindex and copies the bytes that follow into p with a zero
     * terminator. Example: buf "ver=12\r\n" with cmd "ver=" gives p "12". Copying stops at any
     * byte at or below 0x0D. Because Java bytes are signed, bytes 0x80–0xFF also stop it. Values
     * longer than 60 bytes give -1, so p needs 61 bytes.
     */
    static int getContextByKey(byte[] p, byte[] cmd,byte[] buf,int bufindex,int bufsize){
        int index = 0;
        for(; bufindex < bufsize; bufindex++){

            if(cmd.length+bufindex >= bufsize)
                return -1;

            if( memcmp(cmd,0,buf,bufindex,cmd.length) == 0 ) {
                bufindex += strlen(cmd);
                index = 0;

                while ( bufindex < bufsize && buf[bufindex] > 0x0D ){

                    p[index++] = buf[bufindex++];

                    if (index > 60){
                        return -1;
                    }
                }
                // value not terminated before the end of the buffer
                if (bufindex >= bufsize)
                    return -1;
                p[index]=0;

                return 0;
            }

        }
        return -1;
    }
    /**
     * Same search as the overload above, but always from the start of buf.
     */
    static int getContextByKey(byte[] p, byte[] cmd,byte[] buf,int bufsize){
        int bufindex;
        int index = 0;
        for(bufindex=0; bufindex < bufsize; bufindex++){

            if(cmd.length+bufindex >= bufsize)
                return -1;

            if( memcmp(cmd,0,buf,bufindex,cmd.length) == 0 ) {
                bufindex += strlen(cmd);
                index = 0;

                while ( bufindex < bufsize && buf[bufindex] > 0x0D ){

                    p[index++] = buf[bufindex++];

                    if (index > 60){
                        return -1;
                    }
                }
                // value not terminated before the end of the buffer
                if (bufindex >= bufsize)
                    return -1;
                p[index]=0;

                return 0;
            }

        }
        return -1;
    }

}
