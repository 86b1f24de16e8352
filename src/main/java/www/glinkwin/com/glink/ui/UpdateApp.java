/*
 * Runs a firmware update for one device. The ask text names the device, and the OK button starts
 * the update once. startUpdate points the shared SSUDPUpdate or IOTUpdate instance at this
 * screen's handler and client, then runs updateNow on a new thread. That updater posts messages to
 * the handler, which updates the text and progress bar. Updater state is closed with updateEnd
 * after an error, after success, or when the screen is destroyed.
 */
package www.glinkwin.com.glink.ui;

import ObveRa.AppConfig;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import www.doorway.com.clean.R;
import www.glinkwin.com.glink.Utils.WindowStyleUtils;
import www.glinkwin.com.glink.ssudp.IOTUpdate;
import www.glinkwin.com.glink.ssudp.SSUDPClient;
import www.glinkwin.com.glink.ssudp.SSUDPClientGroup;
import www.glinkwin.com.glink.ssudp.SSUDPUpdate;

/**
 * Device firmware update: asks first, then sends the built-in package to the device at
 * "posindex" (SSUDPUpdate, or IOTUpdate's entry "devIndex" when "isIOTDev" is 1) and shows how
 * the device answers.
 */
public class UpdateApp extends Activity {
    private TextView text;
    private ProgressBar progress;
    private Button ok;
    private boolean isIOTDev;
    private int devIndex;
    private SSUDPClient client;
    /**
     * Set by startUpdate and cleared by finishUpdate, so updateEnd runs at most once per start and
     * never if no update began.
     */
    private boolean started;

    /**
     * Created during construction on the main thread, so messages posted from the update threads
     * are handled there and may touch the views.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SSUDPUpdate.MSG_UPDATE_ERR:
                    text.setText(R.string.str_update_err);
                    finishUpdate();
                    break;
                case SSUDPUpdate.MSG_UPDATE_RECVED_OK:
                    text.setText(R.string.str_update_recved);
                    // A received package fills half the bar; success fills it to 100.
                    progress.setProgress(50);
                    break;
                case SSUDPUpdate.MSG_UPDATE_OK:
                    text.setText(R.string.str_update_ok);
                    progress.setProgress(100);
                    finishUpdate();
                    break;
                case IOTUpdate.MSG_UPDATE_ROGRESS:
                    // The IOT updater's arg1 goes straight into the bar.
                    progress.setProgress(msg.arg1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);
        WindowStyleUtils.setWindowStyle(this, true, AppConfig.titleColor);
        // Each missing extra defaults to 0.
        client = SSUDPClientGroup.objectOfIndex(getIntent().getIntExtra("posindex", 0));
        isIOTDev = getIntent().getIntExtra("isIOTDev", 0) == 1;
        devIndex = getIntent().getIntExtra("devIndex", 0);
        text = (TextView) findViewById(R.id.update_text);
        progress = (ProgressBar) findViewById(R.id.update_progress);
        ok = (Button) findViewById(R.id.update_ok);
        text.setText(getString(R.string.str_update_ask, client.device.name));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start a second update.
                ok.setEnabled(false);
                text.setText(R.string.str_update_sending);
                startUpdate();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startUpdate() {
        started = true;
        if (isIOTDev) {
            // Handler and client are set on the shared instance before updateStart; updateNow runs
            // off the main thread.
            final IOTUpdate iot = IOTUpdate.getInstance(this);
            iot.mHandler = handler;
            iot.updateStart(client);
            new Thread() {
                public void run() {
                    iot.updateNow(devIndex);
                }
            }.start();
        } else {
            final SSUDPUpdate update = SSUDPUpdate.getInstance();
            update.mHandler = handler;
            update.mClient = client;
            update.context = this;
            update.updateStart();
            new Thread() {
                public void run() {
                    update.updateNow();
                }
            }.start();
        }
    }

    /**
     * Errors, success and onDestroy all call this; the started check makes the later calls return
     * at once.
     */
    private void finishUpdate() {
        if (!started)
            return;
        started = false;
        if (isIOTDev)
            IOTUpdate.getInstance(this).updateEnd();
        else
            SSUDPUpdate.getInstance().updateEnd();
    }

    @Override
    protected void onDestroy() {
        finishUpdate();
        super.onDestroy();
    }
}
