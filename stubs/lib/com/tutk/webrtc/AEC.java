package com.tutk.webrtc;

/**
 * Stand-in for the echo canceller type of an audio SDK that no registry serves. The app only
 * holds references of this type (AudioPlay.setAec, SYWAudioRecord.mAec) and calls nothing on it.
 */
public class AEC {
}
