package www.glinkwin.com.glink.ssudp;

import www.glinkwin.com.glink.common.JCType;

/**
 * One notify stream (tag 0x60): after the 4-byte stream header come int32 cmd, int32 msgid and
 * int32 text length, then the "key:value" text lines.
 */
public class SSUDPClientNotify {
    public int cmd;
    public int msgid;
    public byte[] buffer;
    public int msgOffset;
    public int msgLens;

    public void byte2member(byte[] buf, int len) {
        buffer = buf;
        cmd = JCType.byte2int(buf, 4);
        msgid = JCType.byte2int(buf, 8);
        msgOffset = 16;
        msgLens = Math.min(JCType.byte2int(buf, 12), len - msgOffset);
    }
}
