/*
 * Wraps a DatePickerDialog in a support DialogFragment, and the host supplies both ends. It reads
 * its starting date from the arguments, and it sends the chosen date first to the listener passed
 * to setCallBack and then to the host activity.
 */
package com.ralvanix.samabank;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

/**
 * A date picker dialog that opens at the year, month and day of its arguments. Once a date is set
 * it calls the callback, then the activity's onSelectClick.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private DatePickerDialog.OnDateSetListener ondateSet;

	public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
		ondateSet = ondate;
	}

	/**
	 * The mode the fragment was opened in: the "mode" argument, 1 when none is given.
	 */
	public int iModeAction() {
		return getArguments().getInt("mode", 1);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Arguments must be set before the dialog is created. A missing key reads as 0, and the
		// month is zero-based, as DatePickerDialog expects.
		return new DatePickerDialog(getActivity(), this, args.getInt("year"), args.getInt("month"), args.getInt("day"));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The callback runs first, so the date is stored before onSelectClick reacts to it. The
		// host activity must implement DialogHomeClickListener or the cast throws.
		ondateSet.onDateSet(view, year, month, day);
		((DialogHomeClickListener) getActivity()).onSelectClick();
	}
}
