/*
 * Checks whether an update package bundled in the app's assets fits a connected device and is
 * newer, then streams it to the device over an SSUDPClient. The package's leading 512 bytes and
 * the device info kept by saveDeviceInfo are both line-based "key:value" text, parsed by
 * getContextByKey and small C-style byte helpers. checkAppUpdate rebuilds the package entry in
 * applist, and isNeedUpdate compares it with the saved device info, recording the chosen entry in
 * updateIndex. updateNow then sends a header message and the file in chunks. updateStart must run
 * first so the registered listener turns device replies into MSG_UPDATE_* messages on mHandler;
 * context, mClient and saveDeviceInfo must be set up before any of this.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPUpdate {



    /**
     * Sent with sendEmptyMessage: ERR on local open or send failures and on a device error reply;
     * the other two come only from the stream listener when the device reports receipt or
     * completion.
     */
    public static final int MSG_UPDATE_ERR 			= 0x72300001;
    public static final int MSG_UPDATE_OK 			= 0x72300002;
    public static final int MSG_UPDATE_RECVED_OK 	= 0x72300003;



    /**
     * May be null; every message send checks it first.
     */
    public Handler mHandler;        //消息管理器
    public SSUDPClient mClient;
    /**
     * Source of the assets opened by checkAppUpdate and updateNow; it is never null-checked, so it
     * must be set before those calls.
     */
    public Context context;


    //---------------------------------------------------------------------------------------------
    //升级结构体
    public class UPDATE_APP_MSG
    {

        /**
         * Set by updateNow but not written by getBytes; the first word of the header comes from
         * the constant instead.
         */
        byte tag;
        int file_lens;
        byte []sign16 = new byte[16];
        byte []msgbuf = new byte[256];
        /**
         * 280 bytes: a 4-byte tag/length word, a 4-byte file length, the 16-byte sign, then 256
         * bytes of text.
         */
        byte []buffer = new byte[4+4+16+256];
        /**
         * The length packed into the header counts everything after the first word: 4+16+256 =
         * 276.
         */
        int lens = (4+16+256);

        byte[] getBytes()
        {
            // The word is TAGID_UPDATE_APP_START | (276<<8): tag in the low byte, length above it,
            // the same layout as the data chunks in updateNow.
            JCType.int2byte(SSUDPConst.TAGID_UPDATE_APP_START|(lens<<8), buffer,0);
            JCType.int2byte(file_lens, buffer, 4);
            System.arraycopy(sign16,0,buffer,8,sign16.length);
            System.arraycopy(msgbuf,0,buffer,24,msgbuf.length);

            return buffer;
        }
    }
    //---------------------------------------------------------------------------------------------
    //升级app包消息
    private UPDATE_APP_MSG appMsg 				= new UPDATE_APP_MSG();


    //目标app列表
    private ArrayList<Map<String,Object>> applist = new ArrayList<Map<String,Object>>();
    /**
     * Index of the applist entry chosen by isNeedUpdate; updateNow sends that entry.
     */
    int updateIndex=0;


    //获取各个appName列表
    {
        // Seeds applist with one default entry, which checkAppUpdate later replaces. Every value
        // except app_name keeps its key prefix (e.g. "app ver:42"), which isNeedUpdate and atoi
        // skip by fixed offsets.
        Map<String, Object> map = new HashMap<>();
        map.put("app_name", "27979a2cd7f1fe2b0a819eae54ab296d.tar.zip");
        map.put("name", "name:[SDJ]5611");
        map.put("app_ver", "app ver:42");
        map.put("hard_ver", "hard ver:2");
        map.put("cpu", "cpu:jzt10");
        map.put("os", "os:linux-3.10.14");
        map.put("os_release", "os release ver:3.8.0");
        applist.add(map);
    }


    boolean isGenralName = false;

    public String qiwoFirmwareVersion 			= "";
    /**
     * Raw device key:value text copied by saveDeviceInfo. The length stays 0 until then, which
     * makes checkAppUpdate return false.
     */
    private byte qiwoDeviceBuffer[] 			= new byte[1024];			//设备信息
    private int qiwoDeviceBufferLens			= 0;			//设备信息长度



    /**
     * Parses from index i up to the first NUL, or to the array end when there is none, as with
     * String.getBytes. For example, "app ver:42" with i=8 gives 42. Integer.parseInt throws
     * NumberFormatException on empty or non-digit text.
     */
    static int atoi(byte[] s, int i ) {
        int length = strlen(s);
        String strValue = new String(s, i, length - i);
        return Integer.parseInt(strValue);
    }

    static int atoi(byte[] s ) {
        int length = strlen(s);
        int i=0;
        String strValue = new String(s, i, length - i);
        return Integer.parseInt(strValue);
    }


    /**
     * Packs two hex characters into each output byte, so lens must be even and dst needs lens/2
     * bytes. For example, "3f" gives d=3, j=15, byte 0x3f. Only lowercase letters count; bytes
     * above '9' and below 'a' become 0.
     */
    static void asc2bin(byte []dst, byte[] src, int lens ) {
        int d,j;
        int i1=0;
        for (int i=0; i<lens; ) {
            if (src[i] <= '9') d = (byte)(src[i] - '0');
            else if (src[i] < 'a') d = (byte)0;
            else d = (byte)(src[i] - 'a' + 10);
            i++;

            if (src[i] <= '9') j = (byte)(src[i] - '0');
            else if (src[i] < 'a') j = (byte)0;
            else j = (byte)(src[i] - 'a' + 10);
            i++;

            dst[i1++] = (byte)((d<<4) |j);
        }
    }

    /**
     * Zeroes the whole array; the return value is always 0.
     */
    static int memset(byte []buf)
    {
        int i;
        for (i=0; i<buf.length; i++) buf[i]=0;
        return 0;
    }

    /**
     * Returns 0 or -1 only, never an ordering. s1 must end where s2 does, so a longer s1 gives -1.
     */
    static int strcmp(byte []s1, int s1_i, byte []s2, int s2_i )
    {
        int i;
        // s2 from String.getBytes has no NUL, so the loop runs the full remaining length of s2 and
        // the final check needs s1's NUL exactly at that point.
        for(i=0;s2_i+i<s2.length;i++)
        {
            if(s1[s1_i+i]!=s2[s2_i+i])
                return -1;
            if(s1[s1_i+i]==0 || s2[s2_i+i]==0)
                break;
        }
        if(s1[s1_i+i]==0)
            return 0;
        return -1;
    }

    /**
     * Compares exactly lens bytes with no NUL handling: 0 if all are equal, -1 otherwise.
     */
    static int memcmp(byte []s1, int s1_i, byte []s2, int s2_i, int lens )
    {
        for(int i=0;i<lens;i++)
        {
            if(s1[s1_i+i]!=s2[s2_i+i])
                return -1;
        }
        return 0;
    }

    /**
     * Returns the index of the first zero byte, or buf.length when there is none.
     */
    static int strlen(byte []buf)
    {
        int i;
        for (i=0; i<buf.length; i++) {
            if(buf[i]==0)
                return i;
        }
        return i;
    }

    /**
     * Finds key at the start of a line in org between count and orgMax. It copies the following
     * bytes into buf until a byte no greater than 0x0d and NUL-terminates them. Because Java bytes
     * are signed, bytes 0x80 and above also end the value (and a line). Returns -1 if the key is
     * missing, would reach orgMax, or the value passes 60 bytes.
     */
    static int getContextByKey(byte []buf, byte []key, byte []org, int count, int orgMax )
    {
        int key_lens = key.length;
        for(int i=count;i<orgMax;i++)
        {
            // Keeps the key plus at least one value byte inside orgMax, so memcmp never reads past
            // it.
            if((i+key_lens) >= orgMax)
                return -1;
            // Requiring a line start keeps "name:" from matching inside "app name:". "os:" cannot
            // match "os release ver:" because a space follows "os" there.
            if((i==count || org[i-1]<=0x0d) && 0==memcmp(key, 0, org, i, key_lens))
            {
                // strlen(key) equals key.length here, since String.getBytes adds no NUL.
                i+=strlen(key);
                for(int j=0;i<orgMax;i++,j++)
                {
                    if(org[i]<=0x0d)
                    {
                        buf[j] = 0;
                        return 0;
                    }
                    else
                        buf[j] = org[i];
                    // buf must hold at least 61 bytes: up to 60 value bytes plus the terminating
                    // NUL.
                    if(j+1>60)
                        return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Same search as the five-argument form, with the start fixed at 0.
     */
    static int getContextByKey(byte []buf, byte []key, byte []org, int orgMax )
    {
        int key_lens = key.length;
        for(int i=0;i<orgMax;i++)
        {
            if((i+key_lens) >= orgMax)
                return -1;
            if((i==0 || org[i-1]<=0x0d) && 0==memcmp(key, 0, org, i, key_lens))
            {
                i+=strlen(key);
                for(int j=0;i<orgMax;i++,j++)
                {
                    if(org[i]<=0x0d)
                    {
                        buf[j] = 0;
                        return 0;
                    }
                    else
                        buf[j] = org[i];
                    if(j+1>60)
                        return -1;
                }
            }
        }
        return -1;
    }


    /**
     * Returns the number after "app ver:" in bufStr[i..i+len), or 0 when the key is missing; a
     * non-numeric value throws from atoi.
     */
    public int getVersion(byte[] bufStr, int i, int len )
    {
        byte []buf=new byte[256];
        byte []_buffer=new byte[len];
        System.arraycopy(bufStr,i,_buffer,0,len);
        memset(buf);
        byte []key = "app ver:".getBytes();

        // app ver
        int ret = getContextByKey(buf, key, _buffer, len);
        if (ret != 0)
            return 0;
        int appVer = atoi(buf);
        return appVer;

    }


    /**
     * Builds "hard.app" from the two keys, so "hard ver:2" and "app ver:42" give "2.42"; null if
     * either key is missing. buf can be reused because each lookup NUL-terminates its value.
     */
    public String qiwoGetVersion(byte[] bufStr, int i, int len )
    {
        byte []buf=new byte[256];
        byte []_buffer=new byte[len];
        System.arraycopy(bufStr,i,_buffer,0,len);
        memset(buf);
        byte []key = "app ver:".getBytes();

        // app ver
        int ret = getContextByKey(buf, key, _buffer, len);
        if (ret != 0)
            return null;
        int appVer = atoi(buf);

        key = "hard ver:".getBytes();
        ret = getContextByKey(buf, key, _buffer, len);
        if (ret != 0)
            return null;
        int hardVer = atoi(buf);
        String  strVer = String.format("%d.%d",hardVer,appVer);
        return strVer;

    }



    /**
     * len must be at most 1024, the size of qiwoDeviceBuffer.
     */
    public void saveDeviceInfo(byte[] bufStr, int i, int len )
    {
        // Keeps the raw text for isNeedUpdate and sets qiwoFirmwareVersion, which becomes null
        // when either version key is absent.
        System.arraycopy(bufStr, i, qiwoDeviceBuffer, 0, len);
        qiwoDeviceBufferLens = len;
        qiwoFirmwareVersion = qiwoGetVersion(bufStr, i, len);
    }

    public String getQiwoFirmwareVersion() { return qiwoFirmwareVersion; }


    /**
     * Reads the "lens:" value from org_i on. Values shorter than 6 bytes give 0; otherwise the
     * last three characters are parsed, e.g. "abc120" gives atoi(buf, 3) = 120.
     */
    public static int getLensAngle(byte[] bufStr, int org_i, int orgMax )
    {
        byte[] buf = new byte[128];

        //key tag
        byte[] key = "lens:".getBytes();

        int ret=getContextByKey(buf, key, bufStr, org_i, orgMax);
        if(ret!=0)
            return 0;
        ret= strlen(buf);

        if(ret<6)
            return 0;
        return atoi(buf,ret-3);
    }


    public  boolean checkAppUpdate(String APP_NAME) {
        int ret;
        byte[] buffer = new byte[512];

        //升级的appzip
        InputStream fp_inputStream = null;

        try {
            // Reads the package's leading 512-byte text header from the assets; a first read
            // shorter than 512 counts as failure.
            fp_inputStream = context.getAssets().open(APP_NAME);
            if (fp_inputStream.available() == 0) {

                return false;
            }

            ret = fp_inputStream.read(buffer, 0, 512);
            if (ret != 512) {
                return false;

            }
        } catch (IOException e) {
            return false;
        }
        if (fp_inputStream != null)
            try {
                fp_inputStream.close();
            } catch (IOException e) {
            }

        // Lookups scan the full 512 bytes read, not just the text lines.
        int orgMax  = buffer.length;
        byte[] key;
        // Shared by all seven lookups, each of which rewrites and NUL-terminates it. Any missing
        // key returns false before applist is touched.
        byte[] buf = new byte[256];

        memset(buf);
        Map<String, Object> map = new HashMap<String, Object>();


        // app name
        key = "app name:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        map.put("app_name", new String(buf, 0, strlen(buf)));


        //	"name:[eGLink]0012",
        key = "name:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        // Stored with its key prefix so updateNow can send "name:..." lines as they are and
        // isNeedUpdate can skip a fixed prefix length.
        map.put("name", new String(key) + new String(buf, 0, strlen(buf)));


        // app ver
        key = "app ver:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        map.put("app_ver", new String(key) + new String(buf, 0, strlen(buf)));


        // hard ver
        key = "hard ver:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        map.put("hard_ver", new String(key) + new String(buf, 0, strlen(buf)));


        // cpu
        key = "cpu:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        map.put("cpu", new String(key) + new String(buf, 0, strlen(buf)));


        // os
        key = "os:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        map.put("os", new String(key) + new String(buf, 0, strlen(buf)));


        // os release ver
        key = "os release ver:".getBytes();
        ret = getContextByKey(buf, key, buffer, orgMax);
        if (ret != 0) {
            return false;
        }
        map.put("os_release", new String(key) + new String(buf, 0, strlen(buf)));



        // Replaces entry 0 instead of growing the list, so with the seeded entry applist stays at
        // one item.
        if(applist.size()>0)
            applist.remove(0);
        applist.add(map);


        //判断是否需要升级
        return isNeedUpdate(qiwoDeviceBuffer,0,qiwoDeviceBufferLens);
    }


    public boolean isNeedUpdate(byte[] bufStr, int i, int len )
    {
        int ret;
        byte []buf=new byte[256];
        byte []_buffer=new byte[len];
        // Works on a copy of bufStr[i..i+len); with len 0 every lookup fails and the result is
        // false.
        System.arraycopy(bufStr, i, _buffer, 0, len);

        // An entry qualifies only if name, hard ver, cpu, os and os release all equal the device
        // values exactly and the device app ver is lower. The first such entry wins.
        for(int i_app = 0; i_app < applist.size(); i_app++)
        {
            Map<String ,Object > map = applist.get(i_app);
            //	"name:[eGLink]0012",
            byte []key = "name:".getBytes();
            ret = getContextByKey(buf, key, _buffer, len);
            if (ret != 0)
                continue;
            // Offset 5 skips "name:" in the stored value; the offsets 9, 4, 3, 15 and 8 below are
            // the lengths of the other key prefixes.
            ret=strcmp(buf, 0, map.get("name").toString().getBytes(), 5);
            if(ret!=0)
                continue;
            //hard ver:
            memset(buf);
            key = "hard ver:".getBytes();
            ret = getContextByKey(buf, key, _buffer, len);
            if (ret != 0)
                continue;
            ret=strcmp(buf, 0, map.get("hard_ver").toString().getBytes(), 9);
            if(ret!=0)
                continue;
            //cpu:
            memset(buf);
            key = "cpu:".getBytes();
            ret = getContextByKey(buf, key, _buffer, len);
            if (ret != 0)
                continue;
            ret=strcmp(buf, 0, map.get("cpu").toString().getBytes(), 4);
            if(ret!=0)
                continue;
            //os:
            memset(buf);
            key = "os:".getBytes();
            ret = getContextByKey(buf, key, _buffer, len);
            if (ret != 0)
                continue;
            ret=strcmp(buf, 0, map.get("os").toString().getBytes(),3);
            if(ret!=0)
                continue;
            //os release
            memset(buf);
            key = "os release ver:".getBytes();
            ret = getContextByKey(buf, key, _buffer, len);
            if (ret != 0)
                continue;
            ret=strcmp(buf, 0, map.get("os_release").toString().getBytes(), 15);
            if(ret!=0)
                continue;

            //app ver:
            memset(buf);
            key = "app ver:".getBytes();
            ret = getContextByKey(buf, key, _buffer, len);
            if (ret != 0)
                continue;
            //升级条件
            int local_version=atoi(buf);
            int curr_version=atoi(map.get("app_ver").toString().getBytes(), 8);
            // Device "app ver:41" against stored "app ver:42" gives 41 < 42, so this entry is
            // chosen.
            if(local_version>=curr_version)
                continue;
            Log.e("need", "update");
            updateIndex=i_app;
            return true;

        }

        return false;
    }



    /**
     * Opens the file into the shared field fp and returns available(), or 0 when the file is
     * missing or cannot be opened or read.
     */
    private long getFileSize(File file) {
        long size = 0;
        if (file.exists()) {
            try {
                fp = new FileInputStream(file);
                size = fp.available();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            }
        }
        return size;
    }


    private static SSUDPUpdate singleton;

    /**
     * Created lazily on the first call; the public constructor still allows other instances.
     */
    public static SSUDPUpdate getInstance() {
        if (singleton == null)
            singleton = new SSUDPUpdate();
        return singleton;
    }


    public SSUDPUpdate() {
    }




    //---------------------------------------------------------------------------------------------
    //更新

    public void updateStart()
    {
        // Registers the reply listener. Call this before updateNow so the device's status replies
        // reach mHandler, and call updateEnd afterward to remove it.
        SSUDPClientGroup.getInstance().addOnStreamRecvedListener(mOnStreamRecvedListener);
    }
    public void updateEnd()
    {
        SSUDPClientGroup.getInstance().removeOnStreamRecvedListener(mOnStreamRecvedListener);
    }


    FileInputStream fp = null;

    //更新app
    public void updateNow() {

        String APP_NAME ;
        long	file_lens;
            InputStream inputStream = null;
            try {
                // Uses the entry picked by isNeedUpdate, so checkAppUpdate should have returned
                // true first.
                APP_NAME = applist.get(updateIndex).get("app_name").toString();
                inputStream = context.getAssets().open(APP_NAME);



                // available() is taken as the file length sent in the header; 0 aborts with
                // MSG_UPDATE_ERR.
                file_lens = inputStream.available();
                if (file_lens == 0){
                    if(mHandler!=null){
                        mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
                    }
                    return;
                }
            } catch (IOException e) {
                if(mHandler!=null){
                    mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
                }
                return;
            }

        appMsg.file_lens = (int)file_lens;
        appMsg.tag = SSUDPConst.TAGID_UPDATE_APP_START;

        byte[] keysign16 = applist.get(updateIndex).get("app_name").toString().getBytes();
        // The first 32 characters of app_name, read as hex, become the 16-byte sign.
        asc2bin(appMsg.sign16, keysign16, 32);
        int count=0;

        {
            // Six text lines in this fixed order, each ending in 0x0a and still carrying its key
            // prefix, e.g. "app ver:42\n".
            Map<String ,Object > map = applist.get(updateIndex);
            keysign16 = map.get("name").toString().getBytes();
            System.arraycopy(keysign16, 0, appMsg.msgbuf, count, keysign16.length);
            count+=keysign16.length;
            appMsg.msgbuf[count++]=(byte)0x0a;

            keysign16 = map.get("app_ver").toString().getBytes();
            System.arraycopy(keysign16, 0, appMsg.msgbuf, count, keysign16.length);
            count+=keysign16.length;
            appMsg.msgbuf[count++]=(byte)0x0a;

            keysign16 = map.get("cpu").toString().getBytes();
            System.arraycopy(keysign16, 0, appMsg.msgbuf, count, keysign16.length);
            count+=keysign16.length;
            appMsg.msgbuf[count++]=(byte)0x0a;

            keysign16 = map.get("hard_ver").toString().getBytes();
            System.arraycopy(keysign16, 0, appMsg.msgbuf, count, keysign16.length);
            count+=keysign16.length;
            appMsg.msgbuf[count++]=(byte)0x0a;

            keysign16 = map.get("os").toString().getBytes();
            System.arraycopy(keysign16, 0, appMsg.msgbuf, count, keysign16.length);
            count+=keysign16.length;
            appMsg.msgbuf[count++]=(byte)0x0a;

            keysign16 = map.get("os_release").toString().getBytes();
            System.arraycopy(keysign16, 0, appMsg.msgbuf, count, keysign16.length);
            count+=keysign16.length;
            appMsg.msgbuf[count++]=(byte)0x0a;
        }



        //  发送头信息
        byte []de_buffer=new byte[1028];
        // The header goes first; a -1 return aborts before any file data is read.
        int result=mClient.send(appMsg.getBytes(), appMsg.buffer.length);
        if(-1==result)
        {
            if(mHandler!=null){
                mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
            }
            return;
        }

        //  发送流


        try {
            // Each chunk reads up to 1024 bytes at offset 4 of the 1028-byte buffer, leaving room
            // for the 4-byte word written at offset 0.
            int num;
            //读取升级包内容
            while( (num=inputStream.read(de_buffer, 4, 1024)) > 0 )
            {
                // For a 300-byte last chunk the word is TAGID_UPDATE_APP_DATA | (300<<8), and 304
                // bytes are sent.
                JCType.int2byte(SSUDPConst.TAGID_UPDATE_APP_DATA|(num<<8), de_buffer,0);

                int ssudp_len=num+4;
                int sent=mClient.send(de_buffer,ssudp_len);

                if(-1==sent)
                {
                    if(mHandler!=null){
                        mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
                    }
                    Log.e("send","send err");
                    // A failed send stops the stream after reporting. End of file or an
                    // IOException also ends the loop, and the stream is then closed.
                    break;
                }
            }

        } catch (IOException e) {
            Log.e("IOException", "" + e);
            if(mHandler!=null){
                mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
            }

        }
        //  发完流
        try {
            inputStream.close();
        } catch (IOException e) {
        }

    }

    /**
     * Forwards replies only from mClient. The three update status tags map to MSG_UPDATE_ERR,
     * MSG_UPDATE_RECVED_OK and MSG_UPDATE_OK; other stream types are ignored.
     */
    private SSUDPClientGroup.OnStreamRecvedListener mOnStreamRecvedListener = new SSUDPClientGroup.OnStreamRecvedListener() {
        @Override
        public void OnStreamRecved(SSUDPClient client) {
            if(client!=mClient)
                return ;
            switch(client.stream.type){
                case SSUDPConst.TAGID_UPDATE_APP_ERR:
                    if(mHandler!=null){
                        mHandler.sendEmptyMessage(MSG_UPDATE_ERR);
                    }
                    break;
                case SSUDPConst.TAGID_UPDATE_APP_RECV_OK:
                    if(mHandler!=null){
                        mHandler.sendEmptyMessage(MSG_UPDATE_RECVED_OK);
                    }
                    break;
                case SSUDPConst.TAGID_UPDATE_APP_UPDATE_OK:
                    if(mHandler!=null){
                        mHandler.sendEmptyMessage(MSG_UPDATE_OK);
                    }
                    break;
            }

        }
    };
//end class

}
