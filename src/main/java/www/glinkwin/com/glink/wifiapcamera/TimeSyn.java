/*
 * Sends 16-byte UDP time packets from a socket bound to the same port as the destination. Each
 * packet holds a 4-byte little-endian id 0xAABBCC, the current Unix time in seconds as a
 * little-endian int, and 8 zero bytes. Build it with the constructor, call sendTime as often as
 * needed, and release the socket with closeSend.
 */
package www.glinkwin.com.glink.wifiapcamera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TimeSyn {
    private DatagramSocket ds = null;
    DatagramPacket dp;
    public InetAddress destination = null;
    private int port;

    /**
     * The local socket binds to the same port the packets are sent to. A failed bind is thrown to
     * the caller. A failed lookup leaves destination null, and sendTime then only prints the
     * failure.
     */
    public TimeSyn(String ipStr, int port) throws SocketException {
        this.port = port;
        // ds is always null at this point in a new object, so the bind runs on every construction.
        if (ds == null) {
            try {
                ds = new DatagramSocket(port);
            } catch (SocketException e) {
                e.printStackTrace();
                throw e;
            }
        }
        if (destination == null) {
           try{
                destination = InetAddress.getByName(ipStr);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendTime(){
        try{
            // Seconds since the epoch, truncated to 32 bits by the cast.
            int time = (int)(System.currentTimeMillis()/1000);
            byte[] byteMsgId = intToByteArray(0xAABBCC);
            byte[] byteTime = intToByteArray(time);
            byte b[]= new byte[8];
            byte byteMsg[] = byteMerger(byteMsgId,byteTime);
            // Appends 8 zero bytes, taking the packet from 8 to 16 bytes.
            byteMsg = byteMerger(byteMsg,b);
            dp = new DatagramPacket(byteMsg, byteMsg.length, destination, port);
            ds.send(dp);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void closeSend() {
        ds.close();
    }

    /**
     * Returns a new array holding bt1 followed by bt2; for example lengths 4 and 4 give 8.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Little-endian order, lowest byte first: 0xAABBCC becomes CC BB AA 00.
     */
    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];
        result[3] = (byte)((i >> 24) & 0xFF);
        result[2] = (byte)((i >> 16) & 0xFF);
        result[1] = (byte)((i >> 8) & 0xFF);
        result[0] = (byte)(i & 0xFF);
        return result;
    }
}
