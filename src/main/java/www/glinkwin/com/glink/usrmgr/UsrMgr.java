/*
 * Process-wide wrapper around the native ssudp library, holding the account the app shows.
 * getInstance creates the single instance and loads the cached account protobuf from app files.
 * newClient creates a native handle in m_obj, and each request method forwards that handle to a
 * native call. Callers such as FriendsMgr run Login, then a request, then getUserData, then Close.
 * getUserData sends the cached raw account and stores the returned account in m_account with the
 * current credentials. It also writes the native raw account, with the password, back to
 * account.pb.
 */
package www.glinkwin.com.glink.usrmgr;

import ObveRa.AppConfig;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class UsrMgr {
    /**
     * Cleared only by Exit; a later getInstance then rebuilds the instance and rereads the account
     * files.
     */
    private static UsrMgr singleton=null;
    public static final int RST_OK=0;
    /**
     * Overwritten on every getInstance call, so the file paths use the most recent context.
     */
    private static Context mctx;
    /**
     * What the UI reads (friends, owned devices, credentials); readAccount, setAccount and
     * removeDeviceOfCID replace it.
     */
    public CSCommOuterClass.Account m_account;
    /**
     * Copy saved to account.pb and sent to LoadAccount; never null after readAccount.
     */
    private CSCommOuterClass.Account m_account_raw;
    private boolean valued=false;
    /**
     * Native client handle; 0 until newClient creates one.
     */
    private long m_obj;
    public String usr_account;
    public String usr_pwd;
    private byte[] m_uuid;
    public CSCommOuterClass.CSComm m_comm;
    static {
        // Loads libssudp before any native method below can be called.
        System.loadLibrary("ssudp");
    }
    public UsrMgr(Context ctx){
        valued=false;
        m_obj=0;
        m_uuid = new byte[16];
        mctx=ctx;
    }
    /**
     * Drops only the Java reference; the native handle in m_obj is not freed here.
     */
    public static void Exit(){
        Log.e(">>>>>>>>", ">>>>>>>>>>>>>>>>.exit");
        singleton = null;
    }
    public static UsrMgr getInstance(Context ctx){
        if(singleton==null){
            Log.e(">>>>>>>>", ">>>>>>>>>>>>>>>>.in");
            singleton = new UsrMgr(ctx);
            singleton.readAccount();
        }
        mctx=ctx;
        return singleton;
    }
    /**
     * Returns the dotted address for a host name, or null when it cannot be resolved.
     */
    public String GetInetAddress(String host){
        try {
            InetAddress ip=InetAddress.getByName(host);
            return ip.getHostAddress();
        }
        catch (UnknownHostException e){
            return null;
        }
    }
    public void newClient(String account, String pwd){
        long temp = m_obj;
        // Reuses the existing handle only when the same String objects are passed again and a
        // handle exists; otherwise it builds a new client.
        if(usr_account==account && usr_pwd==pwd && m_obj != 0){
            return;
        }
        else {
            usr_account = account;
            usr_pwd = pwd;

            byte[] addrs = "203.0.113.10".getBytes();
            m_obj = Client(addrs, account.getBytes(), pwd.getBytes());
        }
        String key = "YOUR_APP_KEY";
        // App key type 1 is used for the SDJ_CLEAN build and 0 for every other build.
        if(AppConfig.type == AppConfig.SDJ_CLEAN)
            AppKeyInit(m_obj, key.getBytes(), 1);
        else
            AppKeyInit(m_obj, key.getBytes(), 0);
        // The old handle is freed only after its replacement exists and has been initialized.
        if(temp != 0){
            Free(temp);
        }
    }
    public int RegisterReq(){
        return  RegisterReq(m_obj);
    }
    public int RegisterNow(byte[] pwd){
        return Register(m_obj,pwd);
    }
    public int Login(){
        return  Login(m_obj);
    }
    public boolean getUserData() {
        // Relies on m_account_raw, which readAccount always sets, at least to the default
        // instance; a null reply leaves the stored account untouched.
        byte loadaccount[] = LoadAccount(m_obj, m_account_raw.toByteArray());
        if(loadaccount == null) return false;
        valued = true;
        setAccount(loadaccount, usr_account, usr_pwd);
        // Passing false keeps usr_pwd in the saved file.
        saveRawData(GetAccountRaw(m_obj), false);
        return true;
    }
    public String usrAccount(){
        return new String(m_account.getAccount().toByteArray());
    }
    public String usrPasswd(){
        // trim turns the single space that clearAccount stores into an empty password.
        return new String(m_account.getPwd().toByteArray()).trim();
    }
    public int acceptSharedDevice(byte[] cid,boolean accept){
        if(accept)
            return (AcceptSharedDevice(m_obj,cid,1));
        else
            return (AcceptSharedDevice(m_obj,cid,0));
    }
    public int sharedDevice(byte[] cid,byte[] auth,boolean shared){
        if(shared)
            return SharedDevice(m_obj,cid,auth,1);
        else
            return SharedDevice(m_obj,cid,auth,0);
    }
    public int ModifyUsrPwdReq(){
        return ModifyUsrPwdReq(m_obj);
    }
    public int ModifyUsrPwd(byte[] pwd){
        return ModifyUsrPwd(m_obj,pwd);
    }
    public int addFriends(byte[] account){
        return AddFriends(m_obj,account);
    }
    public int removeFriends(byte[] account){
        return RemoveFriends(m_obj,account);
    }
    public int BindDevice(String cid,String name,String passwd){
        return BindDevice(m_obj,cid.getBytes(),name.getBytes(),passwd.getBytes());
    }
    public int UnBindDevice(String cid){
        return UnBindDevice(m_obj,cid.getBytes());
    }
    public int Close(){
        return Close(m_obj);
    }
    /**
     * Removes the first owned device whose cid matches, in memory only; the immutable protobuf is
     * rebuilt through a builder, and nothing is written to disk.
     */
    public boolean removeDeviceOfCID(String cid){
        try {
            for (int i = 0; i < m_account.getOwnDevCount(); ++i) {
                String cids = new String(m_account.getOwnDev(i).getCid().toByteArray());
                if (cids.equals(cid)) {
                    CSCommOuterClass.Account.Builder account = m_account.toBuilder();
                    account.removeOwnDev(i);
                    m_account = account.build();
                    return true;
                }
            }
        }catch (Exception ex){
            return false;
        }
        return false;
    }

    private String getPBPath(){
        String dataPath = mctx.getFilesDir().getPath();
        return dataPath+"/account.pb";
    }
    private String getSrcPBPath(){
        String dataPath = mctx.getFilesDir().getPath();
        return dataPath+"/account_src.pb";
    }
    /**
     * Always overwrites account_src.pb with the given bytes; a write failure is only printed.
     */
    private void saveAccountData(byte[] data,boolean isSrc){
        String fileName = getSrcPBPath();
        try {
            File dest = new File(fileName);
            FileOutputStream out = new FileOutputStream(dest, false);
            out.write(data);
            out.close();
        } catch (Exception E) {
            E.printStackTrace();
        }
    }
    /**
     * Parses the native bytes and sets the password to a single space or to usr_pwd before writing
     * account.pb. If parsing fails, the previous m_account_raw is what gets written.
     */
    private void saveRawData(byte []data,boolean clear_pwd){
        try {
            CSCommOuterClass.Account.Builder account = CSCommOuterClass.Account.newBuilder();
            account.mergeFrom(data);
            if(clear_pwd){
                account.setPwd(ByteString.copyFrom(" ".getBytes()));
            }
            else {
                account.setPwd(ByteString.copyFrom(usr_pwd.getBytes()));
            }
            m_account_raw = account.build();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        byte []fdata = m_account_raw.toByteArray();
        String fileName = getPBPath();
        FileOutputStream out = null;
        try {
            File dest = new File(fileName);
            out = new FileOutputStream(dest, false);
            out.write(fdata);
            out.close();
        } catch (Exception E) {
            E.printStackTrace();
            // Closes the stream if the write failed after it was opened.
            if (out != null) try { out.close(); } catch (IOException e) { }
        }
    }
    /**
     * Blanks the password in account.pb and deletes account_src.pb, leaving m_account in memory as
     * it is; always returns true.
     */
    public boolean clearAccount(){
        try {
            CSCommOuterClass.Account.Builder account = CSCommOuterClass.Account.newBuilder();
            account.mergeFrom(m_account_raw.toByteArray());
            account.setPwd(ByteString.copyFrom(" ".getBytes()));
            m_account_raw = account.build();
            saveRawData(m_account_raw.toByteArray(),true);
            String fileName = getSrcPBPath();
            File file = new File(fileName);
            if (file.isFile() && file.exists()){
                file.delete();
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Overrides the account and password fields of the parsed data; on a parse error it returns
     * false and m_account keeps its old value.
     */
    public boolean setAccount(byte []data,String usr,String pwd){
        try {
            CSCommOuterClass.Account.Builder account = CSCommOuterClass.Account.newBuilder();
            account.mergeFrom(data);
            account.setAccount(ByteString.copyFrom(usr.getBytes()));
            account.setPwd(ByteString.copyFrom(pwd.getBytes()));
            m_account = account.build();
            m_account.getSyncId();
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * Sets defaults first so neither account field is ever null. account.pb fills both fields, and
     * account_src.pb, if present, replaces only m_account. Any error clears valued and returns
     * false, possibly after part of the load.
     */
    private boolean readAccount() {
        String fname = getPBPath();
        m_account_raw = CSCommOuterClass.Account.getDefaultInstance();
        m_account = CSCommOuterClass.Account.getDefaultInstance();
        try {
            File file = new File(fname);
            if (file.exists()){
                FileInputStream input = new FileInputStream(fname);
                m_account = CSCommOuterClass.Account.parseFrom(input);
                input.close();
                valued = true;
                m_account_raw = m_account;
            }
            File file_src = new File(getSrcPBPath());
            if (file_src.exists()){
                FileInputStream input = new FileInputStream(getSrcPBPath());
                m_account = CSCommOuterClass.Account.parseFrom(input);
                input.close();
                valued = true;
            }
        } catch (Exception ex) {
            valued = false;
            return false;
        }
        return true;
    }
    /**
     * Native calls taking the m_obj handle; callers treat an int result of 0 (RST_OK) as success.
     */
    private native long Client(byte[] host,byte[] usr,byte[] pwd);
    private native  int RegisterReq(long obj);
    private native int Register(long obj,byte[] pwd);
    private native  int Login(long obj);
    private native int ModifyUsrPwdReq(long obj);
    private native int ModifyUsrPwd(long obj, byte[] pwd);
    private native byte[] LoadAccount(long obj, byte[] account_raw);
    private native byte[] GetAccountRaw(long obj);
    private native int SharedDevice(long obj,byte[] cid,byte[] auth,int shared);
    private native int AcceptSharedDevice(long obj,byte[] cid,int accept);
    private native  int AppKeyInit(long obj,byte[] appkey,int type);
    private native int BindDevice(long obj,byte[] cid,byte[] name,byte[] passwd);
    private native  int UnBindDevice(long obj,byte[] cid);
    private native int Close(long obj);
    private native int Free(long obj);
    private native int AddFriends(long obj,byte[] account);
    private native int RemoveFriends(long obj,byte[] account);
}
