/*
 * Captures microphone audio as mono 16-bit PCM and feeds 240-sample frames to SSUDPVoip.AecEncoder
 * on a background thread. The constructor opens the recorder at once and attaches the platform
 * echo canceller, noise suppressor and gain control, where available. These effects are held in
 * static fields, and any left from an earlier instance are released first. startVoip starts the
 * thread paused; pause(false) enables encoding, and destroy() asks the loop to stop, after which
 * the thread releases the recorder. Each AecEncoder call gets a level built from
 * AudioPlay.audioPlayVol, negated for 15 frames after the encoder returns 1.
 */
package www.glinkwin.com.glink.AudioRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import com.tutk.webrtc.AEC;

import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class SYWAudioRecord {
    private AudioRecord mAudioRecord ;
    /**
     * Both flags are volatile because caller threads write them and the capture thread polls them.
     */
    private volatile boolean isRecording;
    private int mSampleRate;
    private int mMinBufferSize;
    private volatile boolean isExit;
    private AudioPlay mPlay;
    private boolean isEchoEnable = false;
    private static NoiseSuppressor noiseSuppressor;

    private static AcousticEchoCanceler canceler;

    public static AEC mAec;

    private static AutomaticGainControl automaticGainControl;

    private int volticks = 0;

    private int volup = volticks;
    public SYWAudioRecord(int nSample){
        mSampleRate = nSample;
        isRecording = false;
        open(mSampleRate);
    }

    public AudioRecord getRecorder() {
        return mAudioRecord;
    }

    private boolean open(int  sample_rate)
    {
        mMinBufferSize =  AudioRecord.getMinBufferSize(sample_rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // A negative result means the platform rejects this rate or format, so no recorder is
        // built. Otherwise the size is fixed at 960 bytes, giving a 3840-byte recorder buffer.
        if(mMinBufferSize<0) return false;
        mMinBufferSize = 960;

        mAudioRecord = new AudioRecord(AudioSource.VOICE_COMMUNICATION,
                sample_rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize*4);
        if(mAudioRecord==null) return false;
        if (AcousticEchoCanceler.isAvailable()) {
            if(canceler != null){
                canceler.release();
            }

            // Each effect is bound to this recorder's session id. A failed create leaves that
            // effect off, and the recording still proceeds.
            canceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
            if (canceler == null) {
            } else {
                canceler.setEnabled(true);
            }
        }

        if (NoiseSuppressor.isAvailable()) {
            if(noiseSuppressor != null){
                noiseSuppressor.release();
            }

            noiseSuppressor = NoiseSuppressor.create(mAudioRecord.getAudioSessionId());
            if (noiseSuppressor == null) {
            } else {
                noiseSuppressor.setEnabled(true);
            }
        }

        if(AutomaticGainControl.isAvailable()){
            if(automaticGainControl != null){
                automaticGainControl.release();
            }
            automaticGainControl = AutomaticGainControl.create(mAudioRecord.getAudioSessionId());

            if (automaticGainControl == null) {
            } else {
                automaticGainControl.setEnabled(true);
            }
        }

        return true;
    }

    /**
     * true pauses encoding and false resumes it. The flag is returned unchanged.
     */
    public boolean pause(boolean flag){
        isRecording=!flag;
        return flag;
    }


    public boolean destroy(){
        // Only sets the flag. The capture thread notices it at its next check and closes the
        // recorder itself.
        isExit=true;
        return true;
    }

    public  void startVoip(final SSUDPVoip pVoip){
        isExit=false;
        isRecording=false;
        Thread thread=new Thread(){
            public void run(){
                synchronized (this) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // 960 divided by 4 gives 240 shorts, or 480 bytes, per encoded frame.
                    int nFrameSize=960;
                    short []sBuf=new short[nFrameSize/4];
                    try {
                        mAudioRecord.startRecording();
                    }
                    catch (IllegalStateException e) {
                        // A failed start ends the thread. The recorder was never started, so it is
                        // released without close()'s stop().
                        isExit=true;
                        mAudioRecord.release();
                        mAudioRecord = null;
                        Log.i("IllegalStateException","ddd");
                        return;
                    }
                    while(true) {
                        if(isExit) break;
                        int nRead=0;
                        int nleft=nFrameSize/4;
                        while(true){
                            if(isExit) break;
                            // while paused, keep draining the recorder without encoding
                            if(!isRecording){
                                mAudioRecord.read(sBuf, 0, nFrameSize / 4);
                                continue;
                            }
                            // read may return fewer samples than asked. Partial reads accumulate
                            // until all 240 are filled. An error code ends capture and closes the
                            // recorder.
                            int nCount=mAudioRecord.read(sBuf, nRead, nleft);
                            if(nCount<0) { isExit=true; break; }
                            nRead+=nCount;
                            nleft-=nCount;
                            if(nleft==0) break;
                        }
                        if(isExit) break;
                        if(pVoip!=null) {
                            int nRes;
                            // The level passed is audioPlayVol plus 80000. For example, 30000
                            // gives 110000, sent as -110000 while volticks counts down. Another
                            // result of 1 restarts the count at 15.
                            if(volticks > 0){
                                volticks--;
                                nRes=pVoip.AecEncoder(sBuf, nFrameSize / 4, -(AudioPlay.audioPlayVol+80000));
                                if(nRes == 1){
                                    volticks = 15;
                                }
                            }
                            else {
                                nRes=pVoip.AecEncoder(sBuf, nFrameSize / 4, (AudioPlay.audioPlayVol + 80000));
                                if(nRes == 1){
                                    volticks = 15;
                                }
                            }
                            // A result of -1 from the encoder ends capture.
                            if(nRes==-1) break;
                        }
                    }
                    // Runs on the capture thread after any exit from the loop, so stop and release
                    // happen off the caller's thread.
                    close();
                }
            }
        };
        thread.start();
    }


    private void close() {
        if (mAudioRecord != null) {
            // The recorder is stopped before it is released, and the field is nulled so a second
            // call does nothing.
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

}
