/*
 * Runs a two-way voice call with one device client, chosen by the "device_position" Intent extra
 * (default 0). Each time the screen resumes it builds a fresh SSUDPVoip for that client, a
 * recorder that feeds it and a player, then registers a receive listener that decodes channel-0
 * packets into PCM and plays them. onPause unregisters the listener and destroys the recorder and
 * player again. The mic and speaker buttons keep their on/off state in the view's selected flag,
 * which onResume reads to restore microphone and remote audio after every pause. The ring button
 * and the back text both close the screen.
 */
package www.glinkwin.com.glink.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.AudioPlay.AudioPlay;
import www.glinkwin.com.glink.AudioRecord.SYWAudioRecord;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPVoip;

public class Voice_call extends Activity implements View.OnClickListener {

    private ImageView image_mic;
    private ImageView image_mute;
    private ImageView image_ring;
    private ImageView image_video;
    private TextView tv_back;
    private SSUDPClient mClient;
    ImageView btnMic;
    ImageView btnMute;
    private Handler handler;

    private boolean isMic = false;
    private boolean isMute = false;
    private boolean isRing = false;

    private AudioPlay audioPlay;
    private SYWAudioRecord audioRecord;
    private SSUDPVoip voip;
    /**
     * The decode target is reused for every received packet; after each call only the first result
     * bytes reported by the decoder are passed on.
     */
    private byte[] pcmbuf = new byte[1024];


    /*
     * rx data parser
     */

    private SSUDPClientGroup.OnChannelRecvedListener mOnChannelRecvedListener = new SSUDPClientGroup.OnChannelRecvedListener() {
        @Override
        public void OnChannelRecved(SSUDPClient client) {
            // The group listener receives packets from every client, so anything not from this
            // call's device is ignored.
            if (client != mClient) {
                return;
            }

            // channel 0 carries voice data
            switch (client.packet.channel) {
                case 0:
                    if (voip != null) {
                        int result = voip.Decoder(client.packet.buffer, client.packet.length, pcmbuf);
                        // A result of zero or less means no PCM came out, so nothing is handed to
                        // the player.
                        if (result > 0) {
                            audioPlay.sendAudio(pcmbuf, result);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);
        initView();
        int postion = getIntent().getIntExtra("device_position", 0);
        // Resolves the client at the grid position the launcher passed in.
        mClient = SSUDPClientGroup.objectOfIndex(postion);

        btnMic = (ImageView) findViewById(R.id.image_mic);
        btnMute = (ImageView) findViewById(R.id.image_mute);
        // Both buttons start selected, so the first onResume turns the microphone and remote audio
        // on.
        btnMic.setSelected(true);
        btnMute.setSelected(true);
        btnMic.setBackgroundResource(R.drawable.mic_pressed);
        btnMute.setBackgroundResource(R.drawable.mute_pressed);
        handler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new voip, recorder and player are made on every resume because onPause destroys the
        // previous ones.
        voip = new SSUDPVoip(mClient);
        audioRecord = new SYWAudioRecord(8000);
        audioRecord.startVoip(voip);
        // The recorder starts paused, and enableMicrophone below unpauses it only when the mic
        // button is selected.
        audioRecord.pause(true);
        // The player is a singleton tied to this recorder, opened with the same 8000 value the
        // recorder was created with.
        audioPlay = AudioPlay.getSingleton(audioRecord);
        audioPlay.open(8000);

        audioPlay.play(); //Or sendAudio data to playing
        // The listener is added only after voip and audioPlay exist, since its callback uses both.
        SSUDPClientGroup.getInstance().addOnChannelRecvedListener(mOnChannelRecvedListener);

        if (btnMic.isSelected()) {
            enableMicrophone(true);
        }
        if (btnMute.isSelected()) {
            enableVoice(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering first stops received packets from reaching the player before it is
        // destroyed below.
        SSUDPClientGroup.getInstance().removeOnChannelRecvedListener(mOnChannelRecvedListener);
        // These calls leave the buttons' selected flags untouched, so the next onResume restores
        // the same choices.
        enableVoice(false);
        enableMicrophone(false);
        audioPlay.destroy();
        audioRecord.destroy();
    }

    private void enableMicrophone(boolean isEnabled) {
        if (isEnabled) {
            // The token id is synced with voip each time before capture resumes.
            voip.syncVoipTokenid();
            audioRecord.pause(false);
        } else {
            audioRecord.pause(true);
        }
    }

    private void enableVoice(boolean isEnabled) {
        // Only the voip flag changes; the player stays open either way.
        voip.setRemoteAudioEnable(isEnabled);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_mic:
                // Selected means currently on, so a click turns it off and shows the normal image,
                // or turns it on with the pressed image; the flag is flipped afterwards.
                if (view.isSelected()) {
                    view.setBackgroundResource(R.drawable.mic_normal);
                    enableMicrophone(false);
                } else {
                    view.setBackgroundResource(R.drawable.mic_pressed);
                    enableMicrophone(true);
                }
                view.setSelected(!view.isSelected());
                break;
            case R.id.image_mute:
                if (view.isSelected()) {
                    view.setBackgroundResource(R.drawable.mute_normal);
                    enableVoice(false);
                } else {
                    view.setBackgroundResource(R.drawable.mute_pressed);
                    enableVoice(true);
                }
                view.setSelected(!view.isSelected());
                break;
            case R.id.image_ring:
                // Flips the ring button's look and then closes the screen, after which onPause
                // tears the call down.
                if (view.isSelected()) {
                    view.setBackgroundResource(R.drawable.ring_off_normal);
                } else {
                    view.setBackgroundResource(R.drawable.ring_off_pressed);
                }
                view.setSelected(!view.isSelected());
                finish();
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    private void initView() {
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        // Tints the status bar with a fixed colour.
        tintManager.setTintColor(Color.parseColor("#399DFA"));
        tv_back = (TextView) findViewById(R.id.back);
        image_mic = (ImageView) findViewById(R.id.image_mic);
        image_mute = (ImageView) findViewById(R.id.image_mute);
        image_ring = (ImageView) findViewById(R.id.image_ring);
        // All four views route to onClick; image_mic and image_mute are the same views that
        // onCreate later fetches again as btnMic and btnMute.
        image_mic.setOnClickListener(this);
        image_mute.setOnClickListener(this);
        image_ring.setOnClickListener(this);
        tv_back.setOnClickListener(this);
    }

}
