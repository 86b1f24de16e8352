/*
 * Wraps native voice codecs for one SSUDPClient. The constructor creates an iLBC decoder and
 * encoder whose integer handles the encode, decode and free calls pass back to native code.
 * Control messages for token sync and remote audio start/stop go out through the same client.
 * destroy must come last, since it frees both handles.
 */
package www.glinkwin.com.glink.ssudp;

import java.util.Arrays;

import www.glinkwin.com.glink.common.JCType;

public class SSUDPVoip {

    /**
     * Static, so the counter is shared by every instance and rises by one per sync.
     */
    private static int tokenid = 1;

    static final byte VOIP_CODEC_TYPE_PCM   	= 0x01;     /* PCM  */
    static final byte VOIP_CODEC_TYPE_ILBC  	= 0x02;     /* ilbc 15kbps */
    static final byte VOIP_CODEC_TYPE_ADPCM4    = 0x03;     /* ADPCM 4bit */
    static final byte VOIP_CODEC_TYPE_ADPCM2    = 0x04;     /* ADPCM  2bit */


    static final byte TAGID_CMD_START_VOICE     = 0x19;			//开始传语音
    static final byte TAGID_CMD_START_VOICEACK  = 0x1A;
    static final byte TAGID_CMD_STOP_VOICE      = 0x1b;			//停止接收语音
    static final byte TAGID_CMD_STOP_VOICEACK   = 0x1c;




    private native         int    ssudpVoipNewEncoder(int type);
    private native         int    ssudpVoipNewDecoder(int type);
    private native         int    ssudpVoipFreeCodec(int codec);

    private native         int    ssudpVoipSend( int codec, int link, short[] adpcm, int max_lens, int flag );
    private native         int    ssudpVoipAecSend( int codec, int link, short[] adpcm, int max_lens, int flag, int echo_lens );
    private native         int    ssudpVoipDecoder( int codec, byte[] src, int src_i, int src_lens, byte[] dest );
    private native         int    ssudpVoipDecoderShort(int codec, byte[] src, int src_i, int src_lens, short[] dest );




    private SSUDPClient mClient;


    int mEncoder;
    int mDecoder;

    public SSUDPVoip(SSUDPClient client)
    {
        mClient = client;
        // Both codecs are iLBC, matching the codec type named in the start message.
        mDecoder = ssudpVoipNewDecoder(VOIP_CODEC_TYPE_ILBC);
        mEncoder = ssudpVoipNewEncoder(VOIP_CODEC_TYPE_ILBC);
    }

    //同步语音tokenid
    public void syncVoipTokenid()
    {
        // 12 bytes: tag, length 8, six zero bytes, then the token at offset 8.
        byte[] tmp = new byte[12];
        Arrays.fill( tmp, (byte)0 );
        tmp[0] = SSUDPConst.TAGID_TOKEN_SYNC;
        tmp[1] = 8;		//LENS
        JCType.int2byte(tokenid++, tmp,8);
        mClient.send(tmp);
    }

    //开始传输/停止传输语音
    public void setRemoteAudioEnable( boolean enable  )
    {
        // Start is tag, length 4 and two zero bytes, followed by a 4-byte body holding the codec
        // type. Stop reuses the buffer but sends only the 4-byte head with length 0.
        byte[] tmp = {TAGID_CMD_START_VOICE,0x04,0,0,VOIP_CODEC_TYPE_ILBC,0,0,0};
        if(enable)
            mClient.send(tmp,8);
        else{
            tmp[0] = TAGID_CMD_STOP_VOICE;
            tmp[1] = 0x00;
            mClient.send(tmp,4);
        }
    }



    //-----------------------------解码语音-----------------------------------------
    //src:获取的数据 src_lens:获取的数量 dest:解码后的语音文件（pcm格式）
    public int Decoder(byte[] src, int src_lens, byte[] dest )
    {
        // Decodes from offset 0 of src; the return value comes straight from native code.
        return ssudpVoipDecoder( mDecoder, src, 0, src_lens, dest );
    }
    //解码语音数组
    public int Decoder(byte[] src, int src_lens, short[] dest )
    {
        return ssudpVoipDecoderShort( mDecoder, src, 0, src_lens, dest );
    }



    //-----------------------------编码语音-----------------------------------------
    //adpcm:得到的数据 adpcm_lens:语音文件的长度（有效数字）
    public int Encoder(short[] adpcm, int adpcm_lens ) {
        // Sends encoded audio over the client's pcsLink with flag 0.
        return ssudpVoipSend(mEncoder, mClient.pcsLink, adpcm, adpcm_lens, 0);
    }

    public int  AecEncoder(short[] adpcm, int adpcm_lens, int flag  ) {
        // The caller's flag is passed as echo_lens, while the native flag stays 0.
        return ssudpVoipAecSend(mEncoder, mClient.pcsLink, adpcm, adpcm_lens, 0, flag);
    }



    public void destroy()
    {
        // Frees both native handles; this instance must not encode or decode afterward.
        ssudpVoipFreeCodec(mDecoder);
        ssudpVoipFreeCodec(mEncoder);
    }

}
