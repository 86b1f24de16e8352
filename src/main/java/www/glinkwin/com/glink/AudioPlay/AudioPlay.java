/*
 * Plays mono 16-bit PCM through an AudioTrack held by one process-wide instance. getSingleton
 * stores the recorder and records whether acoustic echo cancellation is available. In that case
 * open builds a voice-call track bound to the recorder's audio session, so the recorder must
 * already be open; otherwise it builds a music track. open leaves the track paused, and play and
 * pause toggle it while resetting the static audioPlayVol level. The short[] sendAudio updates
 * that level per frame, and the recorder reads it.
 */
package www.glinkwin.com.glink.AudioPlay;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.tutk.webrtc.AEC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;

public class AudioPlay {
    private AudioTrack mAudioTrack ;
    private int mOutBufferSize;
    static private AudioPlay singleton=null;
    private static SYWAudioRecord audioRecord=null;
    public static int audioPlayVol=30000;
    private static AEC mAec;
    private  static NoiseSuppressor noiseSuppressor;

    private static boolean isEchoEnable;

    /**
     * Every call replaces the stored recorder and re-checks echo availability, even when the
     * instance already exists.
     */
    public static AudioPlay getSingleton(SYWAudioRecord sywAudioRecord){
        audioRecord = sywAudioRecord;
        if(AcousticEchoCanceler.isAvailable()){
            isEchoEnable = true;
        }
        else {
            isEchoEnable = false;
        }
        if(singleton==null)
        {
            singleton = new AudioPlay();
        }
        return singleton;
    }

    public boolean   open(int sampleRate){
        if(mAudioTrack != null) close();
        // The buffer has a floor of 1920 bytes, which is 960 16-bit samples, whatever minimum the
        // platform reports.
        mOutBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if(isEchoEnable) {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(mOutBufferSize, 1920),
                    AudioTrack.MODE_STREAM, audioRecord.getRecorder().getAudioSessionId());
        }
        else {
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(mOutBufferSize, 1920),
                    AudioTrack.MODE_STREAM);
        }
        if(mAudioTrack == null) {
            return false;
        }else{
            // The track starts paused. Writes made before play() are queued.
            mAudioTrack.pause();
        }
        return true;
    }

    public void setAec(AEC aec) {
    }

    public void sendAudio(byte[] buffer,int nBufSize){
        if(mAudioTrack!=null)
            mAudioTrack.write(buffer,0,nBufSize);
    }

    private void delayms(int nMs) {
        try {
            Thread.sleep(nMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    int pcm_db_count(short[] pBuf, int nBufSize)
    {
        // Sums absolute sample values into an int. A 240-sample frame tops out near 7.9 million,
        // well within range.
        int nVol=0;
        for (int i = 0; i < nBufSize; i++) {
            nVol+=Math.abs(pBuf[i]);
        }
        return nVol;
    }
    public void sendAudio(short [] sBuf, int nBufSize){
        if(mAudioTrack!=null) {
            // nBufSize is a byte count and is halved to get samples. The level jumps up to a
            // louder frame at once. When it is more than 1000 above a frame, it falls by a fifth
            // of the gap: 30000 against 10000 becomes 26000.
            int nCount = pcm_db_count(sBuf, nBufSize/2);
            if (audioPlayVol < nCount)
                audioPlayVol = nCount;
            else if (audioPlayVol > nCount+1000)
                audioPlayVol = audioPlayVol - (audioPlayVol - nCount) / 5;
            mAudioTrack.write(sBuf, 0, nBufSize / 2);
        }
    }
    public void pause(){
        if(mAudioTrack!=null&&mAudioTrack.getPlayState()== AudioTrack.PLAYSTATE_PLAYING ) {
            // Flushing drops queued audio, so a later play() does not replay stale sound. The
            // level drops to 1.
            mAudioTrack.flush();
            mAudioTrack.pause() ;
            audioPlayVol = 1;
        }
    }
    public void play(){
        if(mAudioTrack!=null&&mAudioTrack.getPlayState()!=AudioTrack.PLAYSTATE_PLAYING ) {
            mAudioTrack.play() ;
            // Resuming resets the level to 30000, the starting value.
            audioPlayVol = 30000;
        }
    }
    public void close() {
        if (mAudioTrack != null) {
            mAudioTrack.stop() ;
            mAudioTrack.release() ;
            mAudioTrack= null;
        }
    }
    public void destroy(){
        close();
    }


    /**
     * Blocks the calling thread. It reads the file in 512-byte chunks until read returns 0 or
     * less, then releases the track. An IOException ends playback silently.
     */
    public void  playPcmFile(String  szFilePath,int sampleRate){
        if(!open(sampleRate)) return ;
        play();
        int  miniBuffSize=512;
        byte byBuf[]=new byte[miniBuffSize];
        File audioFile = new File(szFilePath);
        if(audioFile.isFile())
        {
            try {
                FileInputStream stream = new FileInputStream(audioFile);
                while(true)
                {
                    int count= stream.read(byBuf);
                    if(count<=0) break;
                    else  sendAudio(byBuf,count);
                }
            } catch ( IOException e) {

            }
        }
        destroy();
    }

}
