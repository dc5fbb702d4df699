package at.evlaza.mobba.ui;

import android.view.View;

import java.util.Date;

/**
 * Callback for date inputs that delivers the changed value as a Date rather than as text.
 */
public interface DateWatcher {
	
	/**
	 * Event to indicate text changed by user
	 * 
	 * @param view
	 *          affected view
	 * @param value
	 *          new value
	 */
	void onTextChanged(View view, Date value);
	
	
}
