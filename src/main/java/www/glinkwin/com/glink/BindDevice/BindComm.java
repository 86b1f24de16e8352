/*
 * Builds one shared protobuf message that registers a device. getInstance creates the singleton
 * once and puts the account into a static builder. build then adds the Wi-Fi settings, the time
 * zone and the device name, and sets the message type to register-device. getInstance must run
 * before build, because build writes into the builder that getInstance creates.
 */
package www.glinkwin.com.glink.BindDevice;

import android.content.Context;

import com.google.protobuf.ByteString;

import java.util.TimeZone;

import www.glinkwin.com.glink.usrmgr.CSCommOuterClass;

public class BindComm {
    public static CSCommOuterClass.CSComm.Builder commBuild;
    public static Context mctx;
    private static BindComm singleton = null;
    /**
     * The account is applied only on the first call; later calls return the existing instance and
     * ignore usr.
     */
    public static BindComm getInstance(CSCommOuterClass.Account usr){
        // 如果singleton==null,就创建一个新的实例
        // 否则直接返回已存在的 singleton 对象
        if(singleton == null)
        {
            singleton = new BindComm();
            commBuild = CSCommOuterClass.CSComm.newBuilder();
            commBuild.setUsrAccount(usr);
        }
        return singleton;
    }

    public  void build(String devName, String wifiSSID, String wifiPsk, byte[] wifiBssid){
        CSCommOuterClass.NetConfig.Builder netCfg = CSCommOuterClass.NetConfig.newBuilder();
        netCfg.setWifiBssid(ByteString.copyFrom(wifiBssid));
        netCfg.setWifiPsk(ByteString.copyFrom(wifiPsk.getBytes()));
        netCfg.setWifiSsid(ByteString.copyFrom(wifiSSID.getBytes()));
        // getRawOffset is the zone's standard offset from UTC in milliseconds, without daylight
        // saving, for example 3600000 for UTC+1.
        netCfg.setTimeZone(TimeZone.getDefault().getRawOffset());
        commBuild.setNetCfg(netCfg);

        CSCommOuterClass.RegisterDevice.Builder devReg = CSCommOuterClass.RegisterDevice.newBuilder();
        devReg.setDevName(ByteString.copyFrom(devName.getBytes()));
        commBuild.setDevRegister(devReg);
        commBuild.setMsgType(CSCommOuterClass.MsgType.MSG_RegisterDevice);
    }
}
