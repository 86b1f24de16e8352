/*
 * Wraps a native UDP peer-to-peer client library, loaded at class initialisation, and turns its
 * handles into a Java object that sends framed commands and receives framed streams from a remote
 * device. Each frame starts with a 4-byte header: a tag byte followed by a 24-bit little-endian
 * payload length. The constructor creates the native client (gObj), connect opens a link on it
 * (pcsLink), and all send and receive calls go through that link until disconnect, connectReset or
 * destroy zeroes the handles. Incoming streams and link events are turned into device state and
 * posted to a static handler list shared by every client under the SSUDPClient.class lock. A
 * separate set of static methods drives LAN discovery through one shared native socket handle.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.SDJ.MapCell;
import www.glinkwin.com.glink.SDJ.SDJDevice;
import www.glinkwin.com.glink.common.JCType;

public class SSUDPClient {
    static {
        // Runs once when the class is first initialised, so every native method below is bound
        // before any instance or static discovery call can use it.
        System.loadLibrary("ssudp");
    }

    /**
     * Door commands are distinct single bits (1, 2, 4, 8), so they can be OR-ed into one mask and
     * tested independently.
     */
    public final static int DOOR_DOWN = 0x00000001;
    public final static int DOOR_STOP = 0x00000002;
    public final static int DOOR_UP = 0x00000004;
    public final static int DOOR_LOCK = 0x00000008;

    // usr_data msg type
    public final static int USR_MSG_MAP = 8;

    // callType
    public final static int CALLTYPE_STREAM = 1;
    /**
     * Call types select the branch processStream takes: 1 for a received stream frame, 2 for a
     * link event, 3 for flushing queued push notifications.
     */
    public final static int CALLTYPE_LINK = 2;
    public final static int CALLTYPE_PUSH_MSG = 3;

    public ArrayList<MapCell> mapCells = new ArrayList<>();
    public ArrayList<MapCell> mapCellsOld = new ArrayList<>();

    /**
     * Reused receive buffers: udpRecv overwrites packet and pollingStream overwrites stream on
     * every call, so a caller must copy data out before the next receive.
     */
    public Packet packet;
    public Stream stream;
    public Device device;
    public SDJDevice sdjDevice;
    public ClientConfig clientCfg;
    /**
     * Static and shared by every SSUDPClient instance; it is created by the first constructor and
     * guarded by the SSUDPClient.class monitor in the register, unregister and notify methods.
     */
    public static ArrayList<Handler> handlerArrayList;
    public BleDevice bleDevice;
    private Context mctx = null;
    /**
     * Native discovery socket shared by all static discover methods; -1 means closed, and each
     * method checks for it before calling into the native layer.
     */
    private static int discoverHandle;
    /**
     * Native link handle returned by ssudpConnect; 0 means no open link, and every send and recv
     * returns -1 without touching the native layer while it is 0.
     */
    public int pcsLink;
    public int gw;
    public int mask;
    /**
     * Native client handle from ssudpNewClient; 0 means no client, which reConfig, connectReset,
     * connect and destroy check before use.
     */
    public int gObj;
    public int ip;
    public int devtype;
    public int retainCounts;
    public boolean isActive;
    public boolean isExit;
    public boolean isConnected;

    public class BleDevice {
        public BleDevice() {
            isBle = false;
            strstatus = " ";
            bleConnected = false;
            bleFined = false;
        }

        public boolean isBle;
        public String strstatus;
        public boolean bleFined;
        public boolean bleConnected;
    }

    /**
     * Per-device state filled by processStream; linkStatus holds either a native link status or
     * one of the app-level APPLKSTS values, and getShowMsg renders it.
     */
    public class Device {
        public Device() {
            version = " ";
            strAlarmTitle = " ";
            strcid = " ";
            strpwd = " ";
            remoteMsgid = 0;
            localMsgid = 0;
            name = " ";
            bleShowMessage = " ";
            camShowMessage = " ";
            lensAngle = 0;
            linkStatus = 0;
            // Queue of raw notify frames (header plus payload) waiting to be posted to the
            // registered handlers by sendNotify.
            notifyList = new ArrayList<byte[]>();
        }

        public int remoteMsgid;
        public int localMsgid;
        public String version;
        public String strAlarmTitle;
        public String strcid;
        public String strpwd;
        public String name;
        public String customer;
        public String bleShowMessage;
        public String camShowMessage;
        public int linkStatus;
        public boolean shared;
        public int logindate;
        public int lensAngle;
        public ArrayList<byte[]> notifyList;
    }

    public class Stream {
        private Stream() {
            length = 0;
            // One mebibyte holds the 4-byte header plus payload; pollingStream rejects any frame
            // whose payload exceeds 1048572 bytes.
            buffer = new byte[1048576];
        }

        public byte[] buffer;
        public int length;
        public int usr_msg;
        public byte type;
    }

    public class Packet {
        private Packet() {
            // Sized for a single UDP datagram returned by ssudpUdpRecv.
            buffer = new byte[4096];
            data_offset = 0;
            length = 0;
        }

        public byte[] buffer;
        public byte channel;
        public int data_length;
        public int data_offset;
        public int length;
    }

    /**
     * The order matters: the local IP is written into the config before the native client reads
     * it, natvieInit resets the handles, and the route is set only after ssudpNewClient has
     * produced gObj.
     */
    public SSUDPClient(ClientConfig cfg, Context ctx) {
        mctx = ctx;
        bleDevice = new BleDevice();
        device = new Device();
        sdjDevice = new SDJDevice();
        packet = new Packet();
        stream = new Stream();
        clientCfg = cfg;
        if (mctx != null) {
            WifiManager mywifiManger = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = mywifiManger.getDhcpInfo();
            clientCfg.self_addr_ip = dhcp.ipAddress;
        }
        // Clears the flags and zeroes gObj and pcsLink before the native client is created.
        natvieInit();

        if (handlerArrayList == null)
            handlerArrayList = new ArrayList<Handler>();

        gObj = ssudpNewClient(clientCfg);

        setLoaclNetinfo();
    }

    private native int ssudpClientReConfig(int gObj, byte[] key, byte[] value);
    public native int ssudpNewClient(ClientConfig clientcfg);
    public native int ssudpSetRoute(int gObj, int ip, int gw, int mask);
    public native int ssudpConnect(int gObj);
    private native int ssudpDisconnect(int pcs_link);
    public native int ssudpGetEvent(int gObj, byte[] buffer, int offset, int wait_ms);
    private native int ssudpGetLinkMode(int pcs_link);
    private native int ssudpGetLinkSts(int gObj);
    private native int ssudpGetLoginDate(int gObj);
    public native int ssudpUdpRecv(int gObj, byte[] buffer, int offset, int wait_ms);
    private native int ssudpSend(int pcs_link, byte[] buffer, int maxLength, int flag);
    private native int ssudpRecv(int pcs_link, byte[] buffer, int offset, int maxLength, int lowat);
    private native int ssudpConnectReset(int gObj);
    private native int ssudpClose(int gObj);
    public native int ssudpHelp();

    private static native int ssudpDiscoverInit();
    private static native int ssudpDiscoverFree(int socket);
    private static native int ssudpDiscoverTimeout(int socket, int nSec);
    private static native int ssudpDiscoverScan(int socket, int port, int mask, int addr);
    private static native int ssudpDiscoverResult(int socket, byte[] cid, byte[] name, byte[] addr);

    /**
     * Reads bytes 1 to 3 as a 24-bit little-endian length, skipping the tag in byte 0; for
     * example, bytes 1, 2 and 3 of 0x10, 0x02 and 0x00 give 0x0210, which is 528. This is the same
     * layout sendPacket writes.
     */
    public static int getStreamLength(byte[] data) {
        int tLen = 0;
        tLen = JCType.ubyteToInt(data[3]);

        tLen = tLen << 8;
        tLen += JCType.ubyteToInt(data[2]);

        tLen = tLen << 8;
        tLen += JCType.ubyteToInt(data[1]);
        return tLen;
    }

    /**
     * Captures the Wi-Fi address and netmask for later scans, opens the shared discovery socket
     * and sets a 300-second timeout on it; returns 0 once the socket opened and -1 if
     * ssudpDiscoverInit failed.
     */
    public static int discoverOpen(Context ctx) {
        int result = -1;
        WifiManager mywifiManger = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = mywifiManger.getDhcpInfo();
        // A zero netmask falls back to 0x00FFFFFF, which in DhcpInfo's low-byte-first order reads
        // as 255.255.255.0.
        if (dhcp.netmask == 0) {
            discovermask = 0x00FFFFFF;
        } else {
            discovermask = dhcp.netmask;
        }
        discoverip = dhcp.ipAddress;
        discoverHandle = ssudpDiscoverInit();
        if (discoverHandle != -1) {
            result = ssudpDiscoverTimeout(discoverHandle, 300);
            return 0;
        }
        return result;
    }

    // 关闭搜索端口资源
    public static int discoverClose() {
        int result = 0;
        if (discoverHandle != -1) {
            // Resetting the handle to -1 makes the later scan and result calls return -1 instead
            // of using a freed socket.
            ssudpDiscoverFree(discoverHandle);
            discoverHandle = -1;
        }
        return result;
    }

    public static int discoverScan() {
        int result = -1;
        if (discoverHandle != -1) {
            // Scans port 8000 on the subnet described by the mask and IP captured in discoverOpen,
            // so discoverOpen must run first.
            result = ssudpDiscoverScan(discoverHandle, 8000, discovermask, discoverip);
        }
        return result;
    }

    public static int discoverResult(byte[] cid) {
        int result = -1;
        if (discoverHandle != -1) {
            // The name and address buffers are scratch space for the native call and are dropped;
            // only cid is filled for the caller.
            byte[] name = new byte[64];
            byte[] addr = new byte[4];
            result = ssudpDiscoverResult(discoverHandle, cid, name, addr);
        }
        return result;
    }

    private static int discovermask;
    private static int discoverip;

    private void natvieInit() {
        isActive = false;
        isExit = false;
        isConnected = false;
        gObj = 0;
        pcsLink = 0;
    }

    /**
     * The checks run in order, so the range tests below rely on the exact statuses above them
     * having been handled already: statuses below LKSTS_LINKING show "linking", and statuses below
     * LKSTS_P2P_IDFING show the login time in the largest whole unit.
     */
    public String getShowMsg(Context ctx) {
        String str = "";
        if (device.linkStatus == SSUDPConst.APPLKSTS_PWDERR) {
            str += ctx.getString(R.string.str_connect_pwd_err);
        } else if (device.linkStatus == SSUDPConst.APPLKSTS_OFFLINE){
            str += ctx.getString(R.string.str_linkoffline);
        } else if (device.linkStatus == SSUDPConst.LKSTS_IDLE) {
            str += ctx.getString(R.string.str_linking);
        } else if (device.linkStatus < SSUDPConst.LKSTS_LINKING) {
            str += ctx.getString(R.string.str_linking);
        } else if (device.linkStatus < SSUDPConst.LKSTS_P2P_IDFING) {
            // logindate is in seconds; 7300 gives 2 and shows "[2" with the hour text, 150 gives 0
            // hours and then 2 minutes, and 45 shows 45 seconds.
            int p = device.logindate / 3600;
            if (p > 0) {
                p = device.logindate / 3600;
                str += String.format("[%d", p);
                str += ctx.getString(R.string.str_linkhour);
                str += "]";
            } else if (device.logindate / 60 > 0) {
                p = device.logindate / 60;
                str += String.format("[%d", p);
                str += ctx.getString(R.string.str_linkmin);
                str += "]";
            } else {
                p = device.logindate;
                str += String.format("[%d", p);
                str += ctx.getString(R.string.str_linksec);
                str += "]";
            }
        } else if (device.linkStatus == SSUDPConst.LKSTS_P2P_IDFING) {
            str += ctx.getString(R.string.str_linkidfing);
        } else if (device.linkStatus >= SSUDPConst.LKSTS_P2P_IDFOK) {
            str += ctx.getString(R.string.str_videoenable);
        } else {
            str += ctx.getString(R.string.str_linkidle);
        }
        // The Bluetooth status text is appended after the link text only for BLE devices.
        if (bleDevice.isBle)
            str += bleDevice.strstatus;
        return str;
    }

    /**
     * Posts each queued notify frame, oldest first, to every registered handler as message what=2.
     * The frame is removed only after all handlers have received it. With no handlers nothing is
     * posted and the queue is kept.
     */
    private void sendNotify() {
        synchronized(SSUDPClient.class) {
            if (handlerArrayList.size() < 1) return;
            try {
                while (device.notifyList.size() > 0) {
                    for (int i = 0; i < handlerArrayList.size(); i++) {
                        Message msg = Message.obtain();
                        Bundle bundle = new Bundle();
                        bundle.putByteArray("notify", device.notifyList.get(0));
                        msg.setData(bundle);
                        msg.what = 2;
                        // arg1 carries the position SSUDPClientGroup reports for this client, so
                        // receivers can tell which client the frame came from.
                        msg.arg1 = SSUDPClientGroup.indexOf(this);
                        handlerArrayList.get(i).sendMessage(msg);
                    }
                    device.notifyList.remove(0);
                }
            } catch (IndexOutOfBoundsException e) {}
        }
    }

    /**
     * Tells every handler that this client's state changed; receivers read the new state from the
     * client itself, because the message carries only its group index.
     */
    private void sendMsgEvent() {
        synchronized(SSUDPClient.class) {
            for (int i = 0; i < handlerArrayList.size(); i++) {
                Message msg = Message.obtain();
                msg.what = SSUDPConst.SSUDP_MSG_EVENT;
                msg.arg1 = SSUDPClientGroup.indexOf(this);
                // A negative index means the group does not report this client, and the message is
                // not sent.
                if (msg.arg1 > -1) {
                    handlerArrayList.get(i).sendMessage(msg);
                }
            }
        }
    }

    /**
     * Returns true only for push flushes and notify stream frames; link events update
     * device.linkStatus and always post an event message but return false.
     */
    public boolean processStream(int calltype, int msgType, int param1) {
        boolean ret = false;
        if (calltype == CALLTYPE_PUSH_MSG) { // evt
            sendNotify();
            ret = true;
        } else if (calltype == CALLTYPE_STREAM) { // stream
            if (stream.type == SSUDPConst.TAGID_NOTIFY) { // notify
                // Drops the oldest frame once more than 10 are queued, which keeps the queue at no
                // more than 11 frames when no handler drains it.
                if (device.notifyList.size() > 10)
                    device.notifyList.remove(0);
                // Copies the header plus payload that pollingStream placed contiguously at the
                // start of the buffer, so receivers get the full frame.
                byte[] bytes = new byte[stream.length + 4];
                System.arraycopy(stream.buffer, 0, bytes, 0, bytes.length);
                device.notifyList.add(bytes);
                sendNotify();
                ret = true;
            }
        } else if (calltype == CALLTYPE_LINK) { // event
            if (msgType == SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE) {
                switch (param1)
                {
                    case SSUDPConst.SSUDP_EVENT_HOST_OFFLINE: // offline
                        device.linkStatus = SSUDPConst.APPLKSTS_OFFLINE;
                        break;
                    case SSUDPConst.SSUDP_EVENT_LINK_STS_CHANGE:
                        // On a status change, the current status and login time are queried from
                        // the native client rather than taken from the event.
                        int linkSts = getLinkSts();
                        int date = getLoginDate();
                        device.linkStatus = linkSts;
                        device.logindate = date;
                        Log.e("logindate", device.strcid +
                                " date:" + date +
                                " linksts:" + linkSts);
                        break;
                    case SSUDPConst.SSUDP_EVENT_CS_CLOSE:
                        device.linkStatus = SSUDPConst.LKSTS_IDLE;
                        break;
                    case SSUDPConst.SSUDP_EVENT_CONNECT_ERROR:
                    case SSUDPConst.SSUDP_EVENT_CONNECT_PWD_ERROR: // password error
                        // A connect or password error becomes APPLKSTS_PWDERR only for shared
                        // devices; otherwise linkStatus keeps its previous value.
                        if (device.shared) {
                            device.linkStatus = SSUDPConst.APPLKSTS_PWDERR;
                        }
                        break;
                    default:
                        break;
                }
            } else if (msgType == SSUDPConst.SSUDP_MSG_LINKED) {
                device.linkStatus = SSUDPConst.LKSTS_P2P_IDFOK;
            }
            sendMsgEvent();
        }
        return ret;
    }

    public boolean processStream(int calltype) {
        return processStream(calltype, 0, 0);
    }

    public int getLinkSts() {
        return ssudpGetLinkSts(gObj);
    }

    public int getLoginDate() {
        return ssudpGetLoginDate(gObj);
    }

    /**
     * Rejects null and duplicate handlers, so a handler registered twice still receives each
     * message once.
     */
    public boolean registerMsgHandle(Handler handler) {
        synchronized(SSUDPClient.class) {
            if (handler == null) return false;
            if (handlerArrayList != null && handlerArrayList.contains(handler))
                return false;
            handlerArrayList.add(handler);
            return true;
        }
    }

    public boolean unregisterMsgHandle(Handler handler) {
        synchronized(SSUDPClient.class) {
            if (handler == null) return false;
            if (handlerArrayList == null) return false;
            if (handlerArrayList.contains(handler)) {
                handlerArrayList.remove(handler);
                return true;
            }
            return false;
        }
    }

    /**
     * Pushes a new CID and password to the native client as default-charset bytes; returns -1 when
     * no client exists.
     */
    public int reConfig(String CID, String pass) {
        if (gObj != 0) {
            return ssudpClientReConfig(gObj, CID.getBytes(), pass.getBytes());
        }
        return -1;
    }
    
    /**
     * A -1 from the native reset drops gObj to 0, so connect and reConfig then treat the client as
     * gone; any other result is reported as 0.
     */
    public int connectReset() {
        int ret = 0;
        if (gObj != 0) {
            ret = ssudpConnectReset(gObj);
            if (ret == -1) {
                gObj = 0;
                return -1;
            }
        }
        return 0;
    }

    /**
     * A header-only frame with the given tag and a payload length of 0.
     */
    public int sendCommand(byte btype) {
        byte[] sndBuf = new byte[1 + 3];

        sndBuf[0] = btype;
        sndBuf[1] = 0;
        sndBuf[2] = 0;
        sndBuf[3] = 0;
        return send(sndBuf, sndBuf.length, 0);
    }

    public int getVersion() {
        byte[] sndBuf = new byte[] {SSUDPConst.TAGID_GETVER, 0, 0, 0};
        return send(sndBuf, 4, 0);
    }

    /**
     * Writes len as a 24-bit little-endian length after the tag; for example, 300 becomes the
     * bytes 0x2C, 0x01 and 0x00. Lengths above 0xFFFFFF lose their top bits.
     */
    public int sendPacket(byte btype, byte[] buf, int len) {
        byte[] sndBuf = new byte[len + 4];
        sndBuf[0] = btype;
        sndBuf[1] = (byte) (len & 0xff);
        sndBuf[2] = (byte) ((len >> 8) & 0xff);
        sndBuf[3] = (byte) ((len >> 16) & 0xff);
        System.arraycopy(buf, 0, sndBuf, 4, len);
        return send(sndBuf, sndBuf.length, 0);
    }

    public int realVideoStart() {
        int linkmode = 0;
        // Payload length 1, and the single payload byte is the link mode; a failed query (-1) or a
        // missing client sends mode 0.
        byte[] sndBuf = new byte[] {SSUDPConst.TAGID_CMD_REALVIDEO, 1, 0, 0, 0};
        if (gObj > 0)
            linkmode = ssudpGetLinkMode(gObj);
        if (linkmode == -1)
            linkmode = 0;
        sndBuf[4] = (byte) linkmode;
        return send(sndBuf, sndBuf.length, 0);
    }

    public int realVideoStop() {
        byte[] sndBuf = new byte[] {SSUDPConst.TAGID_CMD_STOP_REALVIDEO, 0, 0, 0};
        return send(sndBuf, 4, 0);
    }

    public int motorMotion(int para, byte motion) {
        // Payload length 5: a 4-byte parameter at offset 4, written by JCType.int2byte, followed
        // by the motion byte at offset 8.
        byte[] sndBuf = new byte[] {SSUDPConst.TAGID_CMD_MOTOR, 5, 0, 0, 0, 0, 0, 0, 0};
        JCType.int2byte( para, sndBuf, 4);
        sndBuf[8] = motion;
        return send(sndBuf, 9, 0);
    }

    public void setContext(Context context) {
        mctx = context;
    }

    /**
     * Hands the native client the current Wi-Fi IP, gateway and mask; with no Context nothing is
     * sent. When DHCP reports no netmask, the mask is derived from the gateway with its high byte
     * set to 0xFF.
     */
    public void setLoaclNetinfo() {
        int gw = 0;
        int mask = 0;
        if (mctx != null) {
            WifiManager mywifiManger = (WifiManager) mctx.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = mywifiManger.getDhcpInfo();
            gw = dhcp.gateway;
            mask = dhcp.netmask;
            if (dhcp.netmask == 0) {
                mask = dhcp.gateway;
                mask |= 0xff000000;
            } else {
                mask = dhcp.netmask;
            }
            ssudpSetRoute(gObj, dhcp.ipAddress, gw, mask);
        }
    }

    /**
     * Closes the native client; after this gObj is 0, so connect returns false until a new client
     * is created.
     */
    public void destroy() {
        if (gObj != 0) {
            ssudpClose(gObj);
            gObj = 0;
            isConnected = false;
        }

    }

    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setDisconnect() {
        disconnect();
    }

    /**
     * Only closes the link; the native client in gObj stays usable for a later connect.
     */
    public void disconnect() {
        if (pcsLink != 0) {
            ssudpDisconnect(pcsLink);
            isConnected = false;
            pcsLink = 0;
        }
    }

    /**
     * Refreshes the route first so the native client connects using the current network, and then
     * records whether a link handle was obtained.
     */
    public boolean connect() {
        if (gObj == 0)
            return false;
        setLoaclNetinfo();
        pcsLink = ssudpConnect(gObj);
        if (pcsLink != 0)
            isConnected = true;
        else
            isConnected = false;
        return isConnected;
    }

    /**
     * A -1 from the native send marks the client disconnected but keeps pcsLink, so later sends
     * still reach the native layer.
     */
    public int send(byte[] buf) {
        if (pcsLink == 0)
            return -1;
        int len = ssudpSend(pcsLink, buf, buf.length, 0);
        if (len == -1)
            isConnected = false;
        return len;
    }

    public void send433cmd(int addr, int channel) {
        // Eleven bytes: the header with payload length 7, four fixed bytes, and three address
        // bytes whose last byte also carries the channel.
        byte[] sndBuf = new byte[11];

        sndBuf[0] = SSUDPConst.TAGID_EXTCMD;
        sndBuf[1] = (byte) (sndBuf.length - 4);
        sndBuf[2] = 0;
        sndBuf[3] = 0;

        sndBuf[4] = (byte) '0';
        sndBuf[5] = (byte) 'C';
        sndBuf[6] = (byte) 8;
        sndBuf[7] = (byte) 0xA5;

        sndBuf[8] = (byte) (addr & 0xff);
        sndBuf[9] = (byte) ((addr >> 8) & 0xff);
        // Byte 10 keeps bits 20 to 23 of addr in its high nibble and ORs the channel into the low
        // nibble; for example, addr 0x123456 with channel 3 gives the bytes 0x56, 0x34 and 0x13.
        sndBuf[10] = (byte) ((addr >> 16) & 0xf0);
        sndBuf[10] |= (byte) channel;

        send(sndBuf, sndBuf.length);
    }

    public void send433del(int cmd) {
        byte[] sndBuf = new byte[] {};
        send(sndBuf, sndBuf.length);
    }

    public void send433add(int cmd, String devname) {
        // Header, four fixed bytes and a 4-byte little-endian cmd, followed by the name bytes.
        // Only byte 1 holds the payload length, so the name must keep the payload within 255
        // bytes.
        int len = 4 + 4 + 4 + devname.getBytes().length;
        byte[] sndBuf = new byte[len];

        sndBuf[0] = SSUDPConst.TAGID_EXTCMD;
        sndBuf[1] = (byte) (sndBuf.length - 4);
        sndBuf[2] = 0;
        sndBuf[3] = 0;

        sndBuf[4] = (byte) '1';
        sndBuf[5] = (byte) 'C';
        sndBuf[6] = (byte) 8;
        sndBuf[7] = (byte) 0xA5;

        sndBuf[8] = (byte) (cmd & 0xff);
        sndBuf[9] = (byte) ((cmd >> 8) & 0xff);
        sndBuf[10] = (byte) ((cmd >> 16) & 0xff);
        sndBuf[11] = (byte) ((cmd >> 24) & 0xff);
        System.arraycopy(devname.getBytes(), 0, sndBuf, 12, devname.getBytes().length);
        send(sndBuf, sndBuf.length);
    }

    public int send(byte[] buf, int len) {
        if (pcsLink == 0)
            return -1;
        len = ssudpSend(pcsLink, buf, len, 0);
        if (len == -1)
            isConnected = false;
        return len;
    }

    public int send(byte[] buf, int len, int flags) {
        if (pcsLink == 0)
            return -1;
        len = ssudpSend(pcsLink, buf, len, flags);
        if (len == -1)
            isConnected = false;
        return len;
    }

    /**
     * Stores the payload length shifted left by 8 through JCType.int2byte, then overwrites byte 0
     * with the tag. This forms the header that pollingStream decodes by shifting right 8.
     */
    public int ssudpSendString(int flag, String content) {
        byte[] sndBuf = new byte[4 + content.getBytes().length];
        int len = sndBuf.length - 4;
        len <<= 8;
        JCType.int2byte(len, sndBuf, 0);
        sndBuf[0] = (byte) flag;
        System.arraycopy(content.getBytes(), 0, sndBuf, 4, sndBuf.length - 4);
        return send(sndBuf, sndBuf.length);
    }

    public int sendTranSmitString(String msg) {
        return ssudpSendString(SSUDPConst.TAGID_TRANSMIT, msg);
    }

    public int sendExtIntCommand(int cmd) {
        byte[] sndBuf = new byte[8];
        sndBuf[0] = SSUDPConst.TAGID_EXTCMD;
        sndBuf[1] = 4;
        sndBuf[2] = 0;
        sndBuf[3] = 0;
        JCType.int2byte(cmd, sndBuf, 4);
        return send(sndBuf, sndBuf.length);
    }

    /**
     * Only byte 1 carries the length, so len must be at most 255 to be represented.
     */
    public int sendExtCommand(byte[] cmd, int len) {
        byte[] sndBuf = new byte[4 + len];
        sndBuf[0] = SSUDPConst.TAGID_EXTCMD;
        sndBuf[1] = (byte) len;
        sndBuf[2] = 0;
        sndBuf[3] = 0;
        System.arraycopy(cmd, 0, sndBuf, 4, len);
        return send(sndBuf, sndBuf.length);
    }

    /**
     * The flags argument is passed to the native call as its low-water mark.
     */
    public int recv(byte[] buf, int offset, int len, int flags) {
        if (pcsLink == 0)
            return -1;
        len = ssudpRecv(pcsLink, buf, offset, len, flags);
        if (len == -1)
            isConnected = false;
        return len;
    }

    /**
     * The payload is always 16 bytes. A UUID shorter than 16 characters is cleared in the config,
     * so zeros are sent. A longer one is cut to its first 16 bytes.
     */
    public int sendUUID() {
        byte[] buffer = new byte[20];

        buffer[0] = SSUDPConst.TAGID_CONNECT_UUID;
        buffer[1] = 16;
        buffer[2] = 0;
        buffer[3] = 0;
        if (clientCfg.struuid.length() < 16) {
            clientCfg.struuid = "";
        }
        System.arraycopy(clientCfg.struuid.getBytes(), 0, buffer, 4, Math.min(16, clientCfg.struuid.getBytes().length));
        return send(buffer, buffer.length, 0);
    }

    /**
     * Reads the 4-byte header, then the payload, each in a loop because recv may return fewer
     * bytes than asked. The payload lands right after the header, so the buffer holds the full
     * frame. Returns the payload length, or -1 on a receive error or an oversized frame.
     */
    public int pollingStream() {
        int rest = 4;
        int offset = 0;
        int trans = 0;
        while (rest != 0) {
            trans = recv(stream.buffer, offset, rest, 0);
            if (trans < 0)
                return -1;
            rest -= trans;
            offset += trans;
        }
        // The length is the header read as an int and shifted right 8, with the tag in byte 0;
        // this is the inverse of ssudpSendString.
        stream.length = JCType.byte2int(stream.buffer, 0) >> 8;
        stream.type = stream.buffer[0];
        if (stream.length > stream.buffer.length - 4) {
            Log.i("stream", "stream buffer small");
            return -1;
        }
        if (stream.length > 0) {
            rest = stream.length;
            while (rest != 0) {
                trans = recv(stream.buffer, offset, rest, 0);
                if (trans < 0)
                    return -1;
                rest -= trans;
                offset += trans;
            }
        }
        return stream.length;
    }

    /**
     * Each datagram has a 13-byte prefix whose first byte is the channel; for example, a 100-byte
     * datagram yields 87 data bytes starting at offset 13. A non-positive result returns 0 and
     * leaves packet unchanged.
     */
    public int udpRecv() {
        int len = ssudpUdpRecv(gObj, packet.buffer, packet.buffer.length, 0);
        if (len <= 0) return 0;
        packet.channel = packet.buffer[0];
        packet.data_offset = 13;
        packet.data_length = len - 13;
        packet.length = len;
        return len;
    }

    /**
     * Polls the native client for an event without waiting, and returns true only when the call
     * returns exactly 8.
     */
    public boolean clientEvent(byte[] ev) {
        int evl = ssudpGetEvent(gObj, ev, 8, 0);
        if(8==evl){
            return true;
        }else{
            return false;
        }
    }
}
