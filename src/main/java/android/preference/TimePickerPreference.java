/*
 * Stores a time of day as an "hour:minute" string preference and edits it in a 24-hour TimePicker
 * dialog. The framework first calls onSetInitialValue to load the string into the time field. It
 * then calls onCreateDialogView and onBindDialogView to build the picker and fill it from that
 * field. Finally onDialogClosed writes the picked time back. The picker field is set only once the
 * dialog view has been created.
 */
package android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A preference that picks a time of day in a TimePicker dialog and stores it as "hour:minute",
 * e.g. "6:5" for 06:05.
 */
public class TimePickerPreference extends DialogPreference {
	private String time = "0:0";
	private TimePicker timePicker;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			// The current value of the field, "0:0" at first, is the fallback when nothing has
			// been persisted yet.
			time = getPersistedString(time);
		} else {
			time = (String) defaultValue;
			persistString(time);
		}
	}

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		return timePicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The bound string must hold two integers around a colon: "6:5" sets hour 6 and minute 5.
		// onCreateDialogView has already set timePicker by the time this runs.
		String[] parts = time.split(":");
		timePicker.setCurrentHour(Integer.parseInt(parts[0]));
		timePicker.setCurrentMinute(Integer.parseInt(parts[1]));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// The numbers are not zero-padded, so 06:05 is stored as "6:5", the same form
			// onBindDialogView splits and parses.
			time = timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
			persistString(time);
		}
	}
}
