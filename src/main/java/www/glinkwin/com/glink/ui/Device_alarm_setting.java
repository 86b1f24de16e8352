/*
 * Fragment that only inflates the alarm settings layout; its click handler reads the clicked
 * view's id and does nothing further, and nothing in it registers itself as a listener.
 */
package www.glinkwin.com.glink.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import www.doorway.com.clean.R;

public class Device_alarm_setting extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_alarm_setting, container, false);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
    }
}
