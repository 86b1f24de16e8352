/*
 * Keeps a process-wide list of device clients and starts background threads for each added client
 * that connect to it, poll it and dispatch its data. getInstance creates the single group and also
 * allocates the shared static list, so the static lookup and delete methods rely on it having run
 * first. add builds a client from its CID, password and extra fields and hands it to addClient.
 * addClient appends the client and starts an event thread, a channel receive thread and a main
 * connect-and-poll thread. The threads run until a delete call sets the client's isExit flag, and
 * they report to listeners held in two fixed six-slot arrays.
 */
package www.glinkwin.com.glink.ssudp;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import www.glinkwin.com.glink.SDJ.SDJCtrl;
import www.glinkwin.com.glink.common.JCType;

import static www.glinkwin.com.glink.ssudp.SSUDPConst.*;

public class SSUDPClientGroup {

    /**StreamRecved接口**/
    public interface OnStreamRecvedListener {
        void OnStreamRecved(SSUDPClient client);
    }

    /**接口设置**/
    private OnStreamRecvedListener[] mOnStreamRecvedListener;
    /**
     * Each listener kind has exactly this many slots.
     */
    private final int MAX_CALLBACK = 6;
    /**
     * A listener already registered is ignored. Otherwise it goes into the last empty slot found,
     * or into slot 0 when no slot is empty, replacing the listener there.
     */
    public void addOnStreamRecvedListener(OnStreamRecvedListener listener) {
        int index = 0;
        for(int i = 0;i < MAX_CALLBACK;i ++) {
            if (mOnStreamRecvedListener[i] == listener)
                return;
            if (mOnStreamRecvedListener[i] == null)
                index = i;
        }
        mOnStreamRecvedListener[index] = listener;
    }
    /**
     * Clears every slot holding this listener by reference; an unregistered listener leaves the
     * array unchanged.
     */
    public void removeOnStreamRecvedListener(OnStreamRecvedListener listener) {
        for(int i = 0;i < MAX_CALLBACK;i ++) {
            if (mOnStreamRecvedListener[i] == listener) {
                mOnStreamRecvedListener[i] = null;
            }
        }
    }
    /**
     * Called from a client's main thread after a stream is handled, so listeners run on that
     * background thread, in slot order.
     */
    private void streamRecvedListener(SSUDPClient client) {
        for(int i = 0;i < MAX_CALLBACK;i ++) {
            if (mOnStreamRecvedListener[i] != null) {
                mOnStreamRecvedListener[i].OnStreamRecved(client);
            }
        }
    }

    /**ChannelRecved接口**/
    public interface OnChannelRecvedListener {
        void OnChannelRecved(SSUDPClient client);
    }
    /**接口设置**/
    private OnChannelRecvedListener[] mOnChannelRecvedListener;
    /**
     * Same slot rules as the stream listeners: duplicates are ignored and a full array overwrites
     * slot 0.
     */
    public void addOnChannelRecvedListener(OnChannelRecvedListener listener) {
        int index = 0;
        for(int i = 0;i < MAX_CALLBACK;i ++) {
            if (mOnChannelRecvedListener[i] == listener)
                return;
            if (mOnChannelRecvedListener[i] == null)
                index = i;
        }
        mOnChannelRecvedListener[index] = listener;
    }
    public void removeOnChannelRecvedListener(OnChannelRecvedListener listener) {
        for(int i = 0;i < MAX_CALLBACK;i ++) {
            if (mOnChannelRecvedListener[i] == listener) {
                mOnChannelRecvedListener[i] = null;
            }
        }
    }
    /**
     * Called from each client's stream thread whenever udpRecv returns a positive value.
     */
    private void channelRecvedListener(SSUDPClient client) {
        for(int i = 0;i < MAX_CALLBACK;i ++) {
            if (mOnChannelRecvedListener[i] != null) {
                mOnChannelRecvedListener[i].OnChannelRecved(client);
            }
        }
    }
    /**客户端对象的集合*/
    public static CopyOnWriteArrayList<SSUDPClient> clientArrayList;

    /**
     * 单例构造
     */
    private SSUDPClientGroup() {
        mOnStreamRecvedListener = new OnStreamRecvedListener[MAX_CALLBACK];
        mOnChannelRecvedListener = new OnChannelRecvedListener[MAX_CALLBACK];
        // Because the static list is allocated here, containsCID, size and the other static
        // helpers throw NullPointerException until getInstance has run once.
        clientArrayList = new CopyOnWriteArrayList<>();
    }

    public static boolean containsCID(String cid) {
        for (SSUDPClient item : clientArrayList) {
            if (item.device.strcid.equals(cid))
                return true;
        }
        return false;
    }

    /**
     * Returns the first client whose device CID equals cid, or null, the same lookup as
     * objectOfCID.
     */
    public static SSUDPClient containsCIDClient(String cid) {
        for (SSUDPClient item : clientArrayList) {
            if (item.device.strcid.equals(cid))
                return item;
        }
        return null;
    }
    public static boolean containsClient(SSUDPClient client) {
        if (clientArrayList.contains(client))
            return true;
        else
            return false;
    }

    /**
     * Clamps an index past the end to the last client: with three clients, index 5 returns the
     * client at index 2. An empty list gives null, and a negative index reaches get and throws.
     */
    public static SSUDPClient objectOfIndex(int index) {
        if(clientArrayList.size() <= index) {
            if(clientArrayList.size() > 0)
                return clientArrayList.get(clientArrayList.size()-1);
            else
                return null;
        }
        else {
            return clientArrayList.get(index);
        }
    }

    public static int indexOf(SSUDPClient client) {
        return clientArrayList.indexOf(client);
    }

    public static SSUDPClient objectOfCID(String cid) {
        for (SSUDPClient item : clientArrayList) {
            if (item.device.strcid.equals(cid)) {
                return item;
            }
        }
        return null;
    }

    public static int size() {
        return clientArrayList.size();
    }

    /**
     * True once getInstance has created the group, which is also when clientArrayList exists.
     */
    public static boolean isvalued() {
        if (singleton == null)
            return false;
        return true;
    }

    private static SSUDPClientGroup singleton = null;
    public static SSUDPClientGroup getInstance() {
        if (singleton == null) {
            singleton = new SSUDPClientGroup();
        }
        return singleton;
    }
    private void delayms(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes the first client matching the CID, then disconnects it and sets isExit so that its
     * threads leave their loops. Returns false when no client matches.
     */
    public static boolean deleteClientByCID(String cid) {
        SSUDPClient client = SSUDPClientGroup.objectOfCID(cid);
        if(client != null) {
            SSUDPClientGroup.clientArrayList.remove(client);
            client.setDisconnect();
            client.isExit = true;
            return true;
        }
        return false;
    }
    public boolean delete(SSUDPClient client) {
        return deleteClient(client);
    }
    /**
     * Same teardown as deleteClientByCID but matched by reference; the main thread then calls
     * disconnect and destroy itself when it sees isExit.
     */
    public static boolean deleteClient(SSUDPClient client) {
        if(clientArrayList.contains(client)) {
            clientArrayList.remove(client);
            client.setDisconnect();
            client.isExit = true;     //线程中使用
            return true;
        }
        return false;
    }

    /**
     * 新建对象
     * @param strcid   CID信息
     * @param strpwd    密码
     */
    public boolean add(Context context, String name, String strcid,String strpwd,String extra,
                       final int localMsgid, final int remoteMsgid, final int sharedFlag, final String customer) {
        // Locking on the group serializes concurrent add calls.
        synchronized (this) {
            // The CID and password go into both the connection config and the device record. Only
            // a sharedFlag of 1 marks the device as shared; any other value clears it.
            ClientConfig clientCfg = new ClientConfig(strcid,strpwd,extra);
            final SSUDPClient client = new SSUDPClient(clientCfg, context);
            /*初始化数据，备份数据等*/
            if(sharedFlag == 1)
                client.device.shared = true;
            else
                client.device.shared = false;
            client.device.customer = customer;
            client.device.localMsgid = localMsgid;
            client.device.remoteMsgid = remoteMsgid;
            client.device.name = name;
            client.device.strcid = strcid;
            client.device.strpwd = strpwd;
            /*添加到动态数组中去*/
            return addClient(client);
        }
    }

    /**
     * 添加client到动态数组,并启动连接
     * @param client    目标对象
     * @return          总是返回true
     */
    public boolean addClient(final SSUDPClient client) {
        // The client is listed before its CID is checked, so Bluetooth-prefixed clients are in the
        // list too.
        client.isActive = true;

        SSUDPClientGroup.clientArrayList.add(client);
        // substring(0, 2) below needs a CID of at least two characters; a shorter one throws
        // StringIndexOutOfBoundsException after the client is already listed.
        client.bleDevice.isBle = false;
        //蓝牙扫描
        if( client.clientCfg.strcid.substring(0,2).equals("BH") )
        {
            client.bleDevice.isBle = true;
            // A CID starting with BH marks the client as Bluetooth and returns without starting
            // any thread. D1 marks it too but still falls through and starts them.
            return true;
        }
        //蓝牙连接
        else if(client.clientCfg.strcid.substring(0,2).equals("D1"))
            client.bleDevice.isBle = true;

        /*监听回调-----------------------------------------------------------*/
        Thread ssudpEventThread = new Thread() {
            @Override
            public void run() {
                // Each event fills eight bytes; the int at offset 4 is passed on as the new link
                // status.
                byte[] buffer = new byte[8];
                while(!client.isExit) {
                    // With no event pending, the thread sleeps 40 ms before polling again.
                    if(client.clientEvent(buffer)) {
                        int event_sts = JCType.byte2int(buffer,4);
                        client.processStream(SSUDPClient.CALLTYPE_LINK,SSUDP_EVENT_LINK_STS_CHANGE,event_sts);
                    }
                    else
                        delayms(40);
                }
            }
        };
        ssudpEventThread.start();

        Thread streamThread = new Thread() {
            @Override
            public void run() {
                int channel_num = 0;
                while (!client.isExit) {
                    // A negative result ends this thread, zero means no data and waits 10 ms, and
                    // a positive value notifies the channel listeners.
                    channel_num = client.udpRecv();
                    if ( channel_num < 0 )                  //退出
                        break;
                    else if( channel_num <= 0 ) {           //无数据
                        delayms(10);
                        continue;
                    }

                    channelRecvedListener(client);
                }
            }
        };
        streamThread.start();
        /*主线程-----------------------------------------------------------*/
        Thread mainThread = new Thread() {
            @Override
            public void run() {
                while (!client.isExit) {
                    // connect is retried every 1.5 s until it succeeds. After a success the loop
                    // continues and rechecks isConnected rather than polling straight away.
                    if (!client.isConnected) {
                        if (client.connect()) {
                            delayms(100);
                            // The linked message is reported only when sendUUID does not return
                            // -1; the date sync runs either way.
                            if (client.sendUUID() != -1) {
                                client.processStream(SSUDPClient.CALLTYPE_LINK,SSUDP_MSG_LINKED,0);
                            }
                            delayms(100);
                            /*数据同步*/
                            SDJCtrl.SDJSyncDate(client);
                            continue;
                        }
                        else {
                            delayms(1500);
                            continue;//try connect device
                        }
                    }
                    // 获取最新流数据
                    if (client.pollingStream() == -1) {
                        // A -1 from pollingStream drops the link, reports link status idle and
                        // waits 1.5 s before the connect branch runs again.
                        client.disconnect();
                        client.processStream(SSUDPClient.CALLTYPE_LINK, SSUDP_EVENT_LINK_STS_CHANGE, LKSTS_IDLE);
                        delayms(1500);
                        continue;//try connect device
                    }
                    //处理流数据
                    client.stream.usr_msg = STREAM_NORMAL;
                    // The stream is parsed and listeners are told only when
                    // processStream(CALLTYPE_STREAM) returns false.
                    if (!client.processStream(SSUDPClient.CALLTYPE_STREAM)) {
                        // usr_msg was reset above so that a map flag from the previous stream does
                        // not carry over; only the map branches set USR_MSG_MAP.
                        switch (client.stream.type) {
                            case TAGID_TRANSMIT:
                                client.stream.usr_msg = STREAM_NORMAL;
                                // 返回SSUDP_TRUE则数据是完整的，没有其他数据可以读取。否则需继续处理数据
                                if (!SDJCtrl.getDeviceInfo(client, client.stream.buffer, 4, client.stream.length)) {
                                    // When getDeviceInfo returns false, the same payload from
                                    // offset 4 is parsed as map data instead.
                                    client.stream.usr_msg = SSUDPClient.USR_MSG_MAP;
                                    SDJCtrl.getMapData(null, client.mapCells, client, client.stream.buffer, 4, client.stream.length);
                                }
                                break;
                            case TAGID_EXTCMD:
                                // The command id is the int at offset 4. Map data then starts at
                                // offset 8 and is four bytes shorter, so a stream length of 104
                                // gives 100 map bytes.
                                int cmdid = JCType.byte2int(client.stream.buffer, 4);
                                switch (cmdid) {
                                    // EXTCMD_MAP_OLD and unknown ids change nothing, but listeners
                                    // are still notified below.
                                    case EXTCMD_MAP_OLD:
                                        break;
                                    case EXTCMD_MAP_DATA:
                                        client.stream.usr_msg = SSUDPClient.USR_MSG_MAP;
                                        SDJCtrl.getMapData(null, client.mapCells, client, client.stream.buffer, 8, client.stream.length - 4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case TAGID_CONNECT_UUIDACK:
                                // A UUID acknowledgement triggers a device info read.
                                SDJCtrl.SDJReadInfo(client);
                                break;
                            default:
                                break;
                        }
                        streamRecvedListener(client);//处理完成,通知上层应用
                    }
                }
                // Runs once isExit ends the loop, so teardown happens on this thread after a
                // delete method has set the flag.
                client.disconnect();//在线程内使用
                client.destroy();
            }
        };
        mainThread.start();

        return true;
    }
}
