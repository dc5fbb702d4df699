/*
 * Wraps a DatePickerDialog for one view. The dialog opens on the given date, and once a date is
 * set, each listener added with addDateChangedListener gets that date and the view.
 */
package at.evlaza.mobba.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Dialog for picking a date for a view; the picked date goes to every DateWatcher with that view.
 */
public class DatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private View view;
	private Date date;
	private ArrayList<DateWatcher> listeners = new ArrayList<DateWatcher>();

	/**
	 * Android re-creates a shown picker with this, e.g. on rotation. It has no view to fill then,
	 * so it shows nothing.
	 */
	public DatePicker() {
	}

	/**
	 * The dialog opens on date, or on today when date is null.
	 */
	public DatePicker(View view, Date date) {
		this.view = view;
		this.date = date;
	}

	public void addDateChangedListener(DateWatcher listener) {
		listeners.add(listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A picker re-created without a view does not show its dialog, so getDialog() stays null.
		setShowsDialog(view != null);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar c = Calendar.getInstance();
		if (date != null) {
			c.setTime(date);
		}
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(android.widget.DatePicker picker, int year, int month, int day) {
		final Calendar c = Calendar.getInstance();
		// clear() zeroes the time fields, so the date is midnight of the picked day. The month is
		// zero-based as the dialog delivers it, e.g. (2014, 0, 2) gives 2 January 2014 00:00.
		c.clear();
		c.set(year, month, day);
		for (DateWatcher listener : listeners) {
			listener.onTextChanged(view, c.getTime());
		}
	}
}
