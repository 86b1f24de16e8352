/*
 * Reads and writes a device's network settings over UDP port 8008 at the address from apAddress.
 * getConfig starts two threads: one repeats an 18-byte read command every 500 ms, and the other
 * receives. A 405-byte reply holds an 18-byte header plus a 387-byte record, which updateConfig
 * unpacks into the public fields before MSG_GET_CONFIG is posted. modifyConfig changes the
 * credential fields. setConfig repacks the fields through saveConfig and resends them every 500 ms
 * until an 18-byte reply carrying the write id arrives. Only getConfig starts a receiver, so
 * setConfig is acknowledged only while getConfig's receiver is running. destroy closes the socket
 * and clears every loop flag.
 */
package www.glinkwin.com.glink.ui;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.TimeZone;

import www.glinkwin.com.glink.common.JCType;
import www.glinkwin.com.glink.common.Utils;
import www.glinkwin.com.glink.usrmgr.GlobalValue;

public class DeviceConfig {
    /**
     * These codes are posted to the handler: config read, write acknowledged, and read abandoned
     * after a socket error.
     */
    public static final int MSG_GET_CONFIG = 1898590209;
    public static final int MSG_SET_CONFIG = 1898590210;
    public static final int MSG_GET_CONFIG_EXIT = 1898590211;
    /** GlobalValue key of the device's own access-point address; tests point it at 127.0.0.1. */
    public static final String AP_ADDR = "deviceap";

    /**
     * Uses the address stored under AP_ADDR in GlobalValue, or the built-in default when nothing
     * is stored.
     */
    public static String apAddress(Context ctx) {
        String ip = GlobalValue.Read(ctx, AP_ADDR);
        return ip == null ? "192.168.8.1" : ip;
    }

    InetAddress deviceAddr;
    private Handler mHandle;
    private DatagramSocket mSock;
    private int configMode;
    /**
     * Command ids are written little-endian into the first two bytes of a packet. For example, 257
     * (0x0101) gives 0x01 0x01 and 258 (0x0102) gives 0x02 0x01.
     */
    private short DEVCONFIG_ID_WRITE = 257;
    private short DEVCONFIG_ID_READ = 258;
    private short DEVCONFIG_ID_ERR = (short) 0x8101;
    /**
     * These flags are volatile because worker threads poll them while other threads clear them.
     */
    private volatile boolean readrun=false;
    private volatile boolean writerun=false;
    /**
     * Set by updateConfig; saveConfig refuses to pack anything until a record has been read.
     */
    private boolean readok=false;
    /**
     * A single 1024-byte packet is reused for every receive.
     */
    private DatagramPacket receivePacket;
    private volatile boolean run=true;

    // Device config, used for Wifi ssid & password
    public byte[] wifi_ssid = new byte[64];
    public byte[] wifi_pwd = new byte[64];
    public byte[] wifi_bssid = new byte[6];
    public byte[] name = new byte[32];
    public byte[] cid = new byte[16];
    public byte[] pwd = new byte[32];

    short crc16;
    short id;
    short lens;
    short dev_ver;
    public byte dhcp;
    public int ip;      // 本机ip
    public int gw;  //网关ip
    public int mask; //网络掩码
    public int dns; //dns
    public byte wifi_ssid_lens;
    public byte wifi_pwd_lens;
    byte name_lens;
    public byte pwd_lens;
    int srvip;
    short srvport;
    byte[] utc_name = new byte[16]; //时区
    byte[] rev = new byte[128]; //剩余字节
    byte[] command = new byte[18];

    public DeviceConfig(Context ctx, Handler h){
        mHandle = h;
        try {
            deviceAddr = InetAddress.getByName(apAddress(ctx));
            receivePacket = new DatagramPacket(new byte[1024], 1024);
        } catch (UnknownHostException e) {
        }

        try {
            mSock = new DatagramSocket();
            mSock.setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the 387-byte record. Layout: id at 0, length at 2, version at 4, ssid and
     * wifi-password lengths at 6 and 7, ssid at 8–71, wifi password at 72–135, dhcp at 136, ip,
     * gw, mask and dns at 137–152, name length at 153, name at 154–185, cid at 186–201, password
     * length at 202, password at 203–234, server ip at 235, port at 239, zone name at 241–256,
     * bssid at 261–266, reserved at 267–384, crc at 385. paylen is not used.
     */
    private boolean updateConfig(byte[] buf, int paylen) {

        id = JCType.byte2short(buf, 0);
        lens = JCType.byte2short(buf, 2);
        dev_ver = JCType.byte2short(buf, 4);
        wifi_ssid_lens = buf[6];
        wifi_pwd_lens = buf[7];
        System.arraycopy(buf, 8, wifi_ssid, 0, 64);
        System.arraycopy(buf, 72, wifi_pwd, 0, 64);
        dhcp = buf[136];
        ip = JCType.byte2int(buf, 137);
        gw = JCType.byte2int(buf, 141);
        mask = JCType.byte2int(buf, 145);
        dns = JCType.byte2int(buf, 149);
        name_lens = buf[153];
        System.arraycopy(buf, 154, name, 0, 32);
        System.arraycopy(buf, 186, cid, 0, 16);
        pwd_lens = buf[202];
        System.arraycopy(buf, 203, pwd, 0, 32);
        srvip = JCType.byte2int(buf, 235);
        srvport = JCType.byte2short(buf, 239);
        System.arraycopy(buf, 241, utc_name, 0, 16);
        // Bytes 257–260 are not read here; saveConfig fills them with the local time-zone offset.
        System.arraycopy(buf, 261, wifi_bssid, 0, 6);
        System.arraycopy(buf, 267, rev, 0, 118);
        crc16 = JCType.byte2short(buf, 385);

        readok = true;
        return true;
    }

    /**
     * Returns 0 for any null argument, a cid1 that is not exactly 16 characters, or an empty ssid
     * or wifi password. Returns -2 for a device password under 8 characters, and 1 on success.
     * cid1 is only checked and is not stored. An input longer than its field (64 bytes for the
     * ssid and wifi password, 32 for the device password) makes arraycopy throw. bssid must supply
     * at least 6 bytes.
     */
    public int modifyConfig(String cid1, String cpwd, byte[] cssid, String cwpwd, byte[] bssid) {
        if (cid1 == null) {
            return 0;
        } else if (cssid == null) {
            return 0;
        } else if (cpwd == null) {
            return 0;
        } else if (cwpwd == null) {
            return 0;
        } else if (cid1.length() != 16) {
            return 0;
        } else if (cssid.length < 1) {
            return 0;
        } else if (cpwd.length() < 8) {
            return -2;
        } else if (cwpwd.length() < 1) {
            return 0;
        }

        wifi_pwd_lens = (byte) cwpwd.length();
        wifi_ssid_lens = (byte) cssid.length;
        pwd_lens = (byte) cpwd.length();
        // Zero-filling first ensures that a shorter new value leaves none of the old value's
        // trailing bytes in the field.
        Arrays.fill(pwd, (byte) 0);
        Arrays.fill(wifi_ssid, (byte) 0);
        Arrays.fill(wifi_pwd, (byte) 0);
        System.arraycopy(cssid, 0, wifi_ssid, 0, wifi_ssid_lens);
        System.arraycopy(cwpwd.getBytes(), 0, wifi_pwd, 0, wifi_pwd_lens);
        System.arraycopy(cpwd.getBytes(), 0, pwd, 0, pwd_lens);
        System.arraycopy(bssid, 0, wifi_bssid, 0, 6);
        return 1;
    }

    /**
     * Packs the fields into the same layout that updateConfig reads. It returns false and leaves
     * buf untouched if no record has been read yet.
     */
    private boolean saveConfig(byte[] buf, int paylen) {
        if(!readok) return false;
        JCType.short2byte(id, buf, 0);
        JCType.short2byte(lens, buf, 2);
        JCType.short2byte(dev_ver, buf, 4);
        buf[6] = wifi_ssid_lens;
        buf[7] = wifi_pwd_lens;
        System.arraycopy(wifi_ssid, 0, buf, 8, 64);
        System.arraycopy(wifi_pwd, 0, buf, 72, 64);
        buf[136] = dhcp;
        JCType.int2byte(ip, buf, 137);
        JCType.int2byte(gw, buf, 141);
        JCType.int2byte(mask, buf, 145);
        JCType.int2byte(dns, buf, 149);
        buf[153] = name_lens;
        System.arraycopy(name, 0, buf, 154, 32);
        System.arraycopy(cid, 0, buf, 186, 16);
        buf[202] = pwd_lens;
        System.arraycopy(pwd, 0, buf, 203, 32);
        JCType.int2byte(srvip, buf, 235);
        JCType.short2byte(srvport, buf, 239);
        // Only the first three bytes of the zone name are overwritten; the rest keep what the
        // device sent.
        utc_name[0] = 'G';
        utc_name[1] = 'M';
        utc_name[2] = 'T';

        System.arraycopy(utc_name, 0, buf, 241, 16);
        // The raw offset is in milliseconds, so a UTC+8 zone writes 28,800,000.
        JCType.int2byte(java.util.TimeZone.getDefault().getRawOffset(), buf, 257);
        System.arraycopy(wifi_bssid, 0, buf, 261, 6);
        System.arraycopy(rev, 0, buf, 267, 118);

        // The CRC covers bytes 0–384 and is stored at 385, so it has to be computed after every
        // other field is written.
        crc16 = Utils.crc16(buf, 0, 385);
        JCType.short2byte(crc16, buf, 385);
        return true;
    }

    public int setConfig(){
        configMode = 2;  // Set config mode
        writerun=true;
        new Thread() {
            public void run() {
                // If saveConfig refuses, sendData stays all zeros and is sent as it is.
                byte[] sendData = new byte[387];
                saveConfig(sendData, 0);
                // 405 bytes = an 18-byte header plus the 387-byte record. Only the first two
                // header bytes (the write id) are set.
                byte[] writedata = new  byte[405];
                System.arraycopy(sendData,0,writedata,18,sendData.length);//把配置复制到命令后面
                writedata[0] = (byte)(DEVCONFIG_ID_WRITE&0xff);
                writedata[1] = (byte)((DEVCONFIG_ID_WRITE >> 8)&0xff);
                DatagramPacket sendPacket = new DatagramPacket(writedata,
                        writedata.length, deviceAddr, 8008);
                // Resends every 500 ms until the receiver sees the write acknowledgement or
                // destroy clears writerun.
                while (writerun) {
                    try {
                        mSock.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // After a send failure the packet is rebuilt and the loop keeps retrying.
                        sendPacket = new DatagramPacket(writedata,
                                writedata.length, deviceAddr, 8008);
                    }
                    try {
                        Thread.sleep(500);
                    }catch (Exception e){

                    }
                }
            }
        }.start();
        return 0;
    }
    /**
     * Closing the socket makes a blocked receive throw, and clearing the flags lets all three
     * loops end.
     */
    public void destroy(){
        mSock.close();
        run = false;
        readrun=false;
        writerun=false;

    }
    public int getConfig(){
        configMode = 1; // Get config mode
        readrun = true;

        new Thread() {
            @Override
            public void run() {
                // There is a 300 ms delay before the first pass, then a 500 ms sleep before each
                // read command.
                try{Thread.sleep(300);}catch(Exception e){};
                // command is 18 bytes; apart from the read id in bytes 0–1, the rest is zero.
                command[0] = (byte)(DEVCONFIG_ID_READ &0xff);
                command[1] = (byte)((DEVCONFIG_ID_READ>>8) &0xff);
                DatagramPacket sendPacket = new DatagramPacket(command, command.length, deviceAddr, 8008);
                while (readrun) {
                    try{Thread.sleep(500);}catch(Exception e){};

                    try {
                        mSock.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendPacket = new DatagramPacket(command, command.length, deviceAddr, 8008);
                    }
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                while (run) {
                    try {
                        mSock.receive(receivePacket);
                        byte[] data = receivePacket.getData();

                        // Replies are told apart by length: 405 bytes is a config record and 18
                        // bytes is an acknowledgement. The record starts after the 18-byte header,
                        // and receiving it stops the read sender.
                        if(receivePacket.getLength() == 405) {  //Read config id
                            byte[] byteMessage = new byte[387];
                            System.arraycopy(data, 18, byteMessage, 0, 387);
                            readrun = false;

                            if (updateConfig(byteMessage, 0))
                                mHandle.sendEmptyMessage(MSG_GET_CONFIG);
                        }
                        else if(receivePacket.getLength() == 18) {

                            // The acknowledgement's id is in bytes 0–1. Only the write id counts
                            // as success, and it stops both senders.
                            short id = JCType.byte2short(data, 0);
                            if (id == DEVCONFIG_ID_WRITE)
                            {
                                mHandle.sendEmptyMessage(MSG_SET_CONFIG);
                                readrun = false;
                                writerun = false;
                            }
                        }
                    } catch (java.io.IOException e) {
                        // Covers errors including the one raised after destroy closes the socket.
                        // MSG_GET_CONFIG_EXIT is posted only if a read was still pending.
                        if(readrun)
                            mHandle.sendEmptyMessage(MSG_GET_CONFIG_EXIT);
                        readrun = false;
                        writerun = false;
                    }
                }
            }
        }.start();

        return 0;
    }


}
