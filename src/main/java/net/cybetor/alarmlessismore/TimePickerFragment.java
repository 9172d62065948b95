/*
 * Shows a 24-hour time-picker dialog that opens at a given hour and minute, and hands the chosen
 * time to the hosting activity. Callers create it through newInstance, which stores the start time
 * in the arguments bundle so that it survives fragment re-creation. onCreateDialog reads the time
 * back, and the fragment acts as its own OnTimeSetListener.
 */
package net.cybetor.alarmlessismore;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";

    public static TimePickerFragment newInstance(int hour, int minute) {
        Bundle args = new Bundle();
        args.putInt(HOUR, hour);
        args.putInt(MINUTE, minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 24-hour, like the HH:mm that MainActivity shows.
        return new TimePickerDialog(getActivity(), this, getArguments().getInt(HOUR), getArguments().getInt(MINUTE), true);
    }

    /**
     * The cast assumes MainActivity is the host, and any other activity throws ClassCastException
     * here.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        ((MainActivity) getActivity()).setAlarmStartTime(hourOfDay, minute);
    }
}
