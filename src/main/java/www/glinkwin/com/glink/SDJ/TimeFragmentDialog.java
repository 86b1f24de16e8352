/*
 * Dialog with two pickers, hours 0 to 23 and minutes 0 to 59, that starts at the "hour" and "min"
 * arguments and reports the picked pair through OnTimeCallback. Selections are kept in the hour
 * and minute fields as the pickers change; OK passes those fields to the callback and closes,
 * while cancel closes without calling it.
 */
package www.glinkwin.com.glink.SDJ;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;

import www.doorway.com.clean.R;

public class TimeFragmentDialog extends DialogFragment {
    private static final String TAG = "TimeFragmentDialog";

    /**
     * Start at 0 when no arguments are given; because the fields belong to the instance, a reused
     * dialog keeps its last values unless new arguments replace them.
     */
    private int hour = 0;
    private int minute = 0;

    public interface OnTimeCallback {
        void ok(int hour, int min);
    }

    private OnTimeCallback mOnTimeCallback;

    public void setmOnTimeCallback(OnTimeCallback mOnTimeCallback) {
        this.mOnTimeCallback = mOnTimeCallback;
    }

    /**
     * Arguments are read here, before onCreateView uses the fields to position the pickers.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getArguments() != null) {
            hour = getArguments().getInt("hour");
            minute = getArguments().getInt("min");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Dialog dialog = getDialog();
        // Touches outside do not close the dialog, so it ends only through the OK or cancel button
        // or the back key.
        dialog.setCanceledOnTouchOutside(false);
        View dialogView = inflater.inflate(R.layout.time_fragmentdialog, container, false);

        PickerView pickerViewH = (PickerView) dialogView.findViewById(R.id.pickerViewH);
        PickerView pickerViewM = (PickerView) dialogView.findViewById(R.id.pickerViewM);

        // Each list value equals its index, so an hour or minute can be used directly as a
        // position.
        ArrayList<Integer> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(i);
        }
        pickerViewH.setData(hours);

        ArrayList<Integer> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(i);
        }
        pickerViewM.setData(minutes);

        pickerViewH.setSelected(hour);
        pickerViewM.setSelected(minute);

        pickerViewH.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int text) {
                hour = text;
            }
        });
        pickerViewM.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int text) {
                minute = text;
            }
        });

        dialogView.findViewById(R.id.time_cancal_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The callback must have been set with setmOnTimeCallback before OK is pressed.
        dialogView.findViewById(R.id.time_ok_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnTimeCallback.ok(hour, minute);
                dismiss();
            }
        });

        return dialogView;
    }


}
