/*
 * Holds the numeric codes the client code compares against: channel numbers, byte tag ids that
 * mark each stream type, link states, event and message codes, audio codec types, and file
 * transfer tags and result codes. Values are matched directly by switch statements and equality
 * checks, such as those in SSUDPClientGroup. Changing a value therefore changes which incoming
 * data each branch handles.
 */
package www.glinkwin.com.glink.ssudp;

public class SSUDPConst {

    public final static int UDP_CHANNEL_AUDIO = 0;
    public final static int UDP_CHANNEL_MOTER_CTRL = 1;

    public final static int SS_WAIT = 0;
    public final static int SS_NOWAIT = 1;

    /**
     * Tag ids are bytes because they are matched against client.stream.type in switch statements,
     * as with TAGID_TRANSMIT, TAGID_EXTCMD and TAGID_CONNECT_UUIDACK in the client group.
     */
    public final static byte TAGID_UNKNOW = 0;
    /**
     * The cast changes nothing here, since 0x10 fits in a byte. TAGID_NOTIFY_LENS below has the
     * same value, so the two cannot both be case labels in one switch.
     */
    public final static byte TAGID_VIDEO = (byte)0x10;
    public final static byte TAGID_VIDEO_DUMMYFRAME = 0x0d;
    public final static byte TAGID_VIDEO_KEYFRAME = 0x0e;
    public final static byte TAGID_VIDEO_FRAME = 0x0f;
    public final static byte TAGID_TOKENID = 0x12;
    public final static byte TAGID_TOKEN_SYNC = 0x13;
    public final static byte TAGID_TOKEN_SYNCACK = 0x14;
    public final static byte TAGID_CMD_START_VOICE = 0x19;
    public final static byte TAGID_CMD_START_PLAYBACK = 0x1a;
    public final static byte TAGID_CMD_STOP_VOICE = 0x1b;
    public final static byte TAGID_CMD_STOP_PLAYBACK = 0x1c;
    public final static byte TAGID_CMD_MOTOR = 0x1d;
    public final static byte TAGID_CMD_UPDATE_ALARMCFG = 0x1e;
    public final static byte TAGID_CMD_UPDATE_ALARMCFG_ACK = 0x1f;
    public final static byte TAGID_CMD_UPDATE_ALARMCFG_ERR = 0x20;
    public final static byte TAGID_DATA_AUDIO = 0x11;
    public final static byte TAGID_CONNECT_UUID = 0x01;
    public final static byte TAGID_CONNECT_UUIDACK = 0x02;
    public final static byte TAGID_CMD_REALVIDEO = 0x15;
    public final static byte TAGID_CMD_REALVIDEOACK = 0x16;
    public final static byte TAGID_CMD_STOP_REALVIDEO = 0x17;
    public final static byte TAGID_CMD_STOP_REALVIDEOACK = 0x18;
    /**
     * 0x80 exceeds the byte range, so the cast is needed and stores -128. TAGID_GETVER and
     * TAGID_EXTCMD likewise become -123 and -127, so an int read as 128 would not equal
     * TAGID_TRANSMIT.
     */
    public final static byte TAGID_TRANSMIT = (byte)0x80;
    public final static byte TAGID_GETVER = (byte)0x85;

    public static final int MSG_NOTIFY_INFO = 1;
    public static final int MSG_NOTIFY_SUBDEV = 2;
    public static final int MSG_NOTIFY_PUSH = 0xF0;

    public static final byte TAGID_UPDATE_APP_START = 0x70;
    public static final byte TAGID_UPDATE_APP_DATA = 0x71;
    public static final byte TAGID_UPDATE_APP_ERR = 0x72;
    public static final byte TAGID_UPDATE_APP_RECV_OK = 0x73;
    public static final byte TAGID_UPDATE_APP_UPDATE_OK = 0x74;

    /*发送/读取设备状态，转达镜头*/
    public static final byte TAGID_NOTIFY_LENS = 0x10;

    /**
     * Extended command ids are full ints, read from offset 4 of a TAGID_EXTCMD stream.
     */
    public final static int EXTCMD_MAP_DATA=0x40000001;
    public final static int EXTCMD_MAP_OLD=0x03000000;      //老版手机流程APP

    /**其它变量*/
    public  static final byte TAGID_NOTIFY=(byte)0x60;
    public  static final byte TAGID_EXTCMD=(byte)0x81;
    public  static final byte TAGID_MEDIASTREAM=0x50;
    public  static final byte TAGID_IVS_REGION=0x61;
    public  static final byte TAGID_IVS_REGION_ALARM=0x62;


    /////////////////////////STREAM_READ - SSUDPClient:ssudpClientRead///////////////////////////
    public  final static int STREAM_DISCONNECT = -1;
    /**
     * STREAM_HEADER and STREAM_FRAME share 1, and STREAM_KEYFRAME and STREAM_DATA share 2, so a
     * test for one name also matches the other. STREAM_NORMAL is the usr_msg value each stream is
     * reset to before handling.
     */
    public  final static int STREAM_NO = 0;     //no data
    public  final static int STREAM_HEADER = 1;     //包头
    public  final static int STREAM_FRAME = 1;
    public  final static int STREAM_KEYFRAME = 2;
    public  final static int STREAM_DATA = 2;
    public  final static int STREAM_NORMAL = 0;

    /**
     * Link states. The group's event thread forwards a device-reported status with
     * SSUDP_EVENT_LINK_STS_CHANGE, and the main thread sends LKSTS_IDLE itself after a failed
     * poll.
     */
    public static final int LKSTS_IDLE = 0;
    public static final int LKSTS_REGISTER = 1;
    public static final int LKSTS_LINKING = 2;
    public static final int LKSTS_P2P_LINKOK = 7;
    public static final int LKSTS_P2P_IDFING = 8;
    public static final int LKSTS_P2P_IDFOK = 9;
    public static final int LKSTS_VIDEO_NOW = 10;
    public static final int LKSTS_VIDEO_CLOUD = 11;

    /**
     * Event codes passed as the second argument of processStream for link calls.
     */
    public static final int SSUDP_EVENT_HOST_OFFLINE = 0;
    public static final int SSUDP_EVENT_LINK_STS_CHANGE = 1;
    public static final int SSUDP_EVENT_ACCETP_CS = 2;
    public static final int SSUDP_EVENT_REMOTE_CS_CLOSE = 3;
    public static final int SSUDP_EVENT_CS_CLOSE = 4;
    public static final int SSUDP_EVENT_SSUDP_VER_ERROR = 5;
    public static final int SSUDP_EVENT_CONNECT_FULL = 6;
    public static final int SSUDP_EVENT_CONNECT_ERROR = 7;
    public static final int SSUDP_EVENT_CONNECT_PWD_ERROR = 8;

    /**
     * These app-level statuses sit far above the LKSTS values defined above.
     */
    public static final int APPLKSTS_PWDERR = 10000001;
    public static final int APPLKSTS_OFFLINE = 10000002;


    /**
     * SSUDP_MSG_LINKED is what the main thread reports after sendUUID does not return -1.
     */
    public static final int SSUDP_MSG_STREAM = 0x100;
    public static final int SSUDP_MSG_EVENT = 0x101;
    public static final int SSUDP_MSG_CHANNEL = 0x102;
    public static final int SSUDP_MSG_LINKED = 0x103;


    public static final int VOIP_CODEC_TYPE_PCM = 1;
    public static final int VOIP_CODEC_TYPE_ILBC = 2;
    public static final int VOIP_CODEC_TYPE_ADPCM4 = 3;
    public static final int VOIP_CODEC_TYPE_ADPCM2 = 4;

    /*网盘FTP */
    public static final byte TAGID_FTP_LS = 0x29;//LS文件列表
    public static final byte TAGID_FTP_LS_ACK = 0x2a;
    public static final byte TAGID_FTP_LS_ACK_PATH_ERR = 0x2b;
    public static final byte TAGID_FTP_LS_ACK_NOPATH = 0x2c;
    public static final byte TAGID_FTP_LS_ACK_COMPLETE = 0x2d;

    public static final byte TAGID_FTP_FILEOP = 0x2e;//更改、删除、新建文件夹
    public static final byte TAGID_FTP_FILEOP_ACK_OK = 0x2f;
    /**
     * TAGID_FTP_FILEOP_ACK_ERR has the same value as FTP_RESULT_ERR_NOFILE, so the two can only be
     * told apart by where they are read.
     */
    public static final byte TAGID_FTP_FILEOP_ACK_ERR = 0x42;

    public static final byte TAGID_FTP_DOWNLOAD = 0x30;//下载文件
    public static final byte TAGID_FTP_DOWNLOAD_RESULT = 0x31;
    public static final byte TAGID_FTP_DOWNLOAD_DATA = 0x32;
    public static final byte TAGID_FTP_DOWNLOAD_CANCEL = 0x33;

    public static final byte TAGID_FTP_UPLOAD = 0x39;//上传文件
    /**
     * The upload result tag, 0x38, sits one below the upload request tag, 0x39.
     */
    public static final byte TAGID_FTP_UPLOAD_RESULT = 0x38;
    public static final byte TAGID_FTP_UPLOAD_DATA = 0x3a;
    public static final byte TAGID_FTP_UPLOAD_COMPLETE = 0x3b;
    public static final byte TAGID_FTP_UPLOAD_CANCEL = 0x3c;

    /**
     * Values 0x01 to 0x04 name progress results, and 0x41 to 0x4a name errors.
     */
    public static final byte FTP_RESULT_COMPLETE	= 0x01;
    public static final byte FTP_RESULT_FILEDATA	= 0x02;
    public static final byte FTP_RESULT_READY	= 0x03;
    public static final byte FTP_RESULT_FILEINFO	= 0x04;
    public static final byte FTP_RESULT_ERR_PATH	= 0x41;
    public static final byte FTP_RESULT_ERR_NOFILE = 0x42;
    public static final byte FTP_RESULT_ERR_READ	= 0x43;
    public static final byte FTP_RESULT_ERR_UNKNOW = 0x44;
    public static final byte FTP_RESULT_ERR_CANCEL= 0x45;
    public static final byte FTP_RESULT_ERR_BUSY	= 0x46;
    public static final byte FTP_RESULT_ERR_EXIST	= 0x47;
    public static final byte FTP_RESULT_ERR_CREATE_FILE	= 0x48;
    public static final byte FTP_RESULT_ERR_WRITE_FILE		= 0x49;
    public static final byte FTP_RESULT_ERR_IDLE	= 0x4a;

}
