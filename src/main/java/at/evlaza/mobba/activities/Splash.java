/*
 * Shows the splash layout for up to five seconds, then finishes itself and opens ListBefunde.
 * onCreate registers the activity with Adam and starts a background thread that waits in 100 ms
 * steps. A touch on the screen clears the shared volatile flag _active, which ends the wait at the
 * thread's next check.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;

import com.testflightapp.lib.TestFlight;

public class Splash extends Activity {

	/**
	 * Volatile so that the write made by onTouchEvent on the UI thread is seen by the splash
	 * thread's loop.
	 */
	protected volatile boolean _active = true;
	protected int _splashTime = 5000; // time to display the splash screen in ms

	@Override
	public void onCreate(Bundle savedInstanceState) {
            if(Adam.GetInstance().isDebugMode()){
                TestFlight.takeOff(this.getApplication(), "YOUR_TESTFLIGHT_APP_TOKEN");
            }
            
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash);
            LinearLayout linearLayout = new LinearLayout(this);
            Adam.GetInstance().SetStartActivity(this);
            
            ImageView img = (ImageView) findViewById(R.id.splash_image);
            
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            
            // thread for displaying the SplashScreen
            Thread splashTread = new Thread() {
                    @Override
                    public void run() {
                            try {
                                    int waited = 0;
                                    // The loop exits on timeout or once _active is false. With
                                    // _splashTime 5000 and steps of 100 that is at most 50 sleeps,
                                    // so a touch is noticed within about 100 ms.
                                    while(_active && (waited < _splashTime)) {
                                            sleep(100);
                                            // Checked again after sleeping so that a touch during
                                            // the sleep does not count that step; the loop then
                                            // ends at its condition.
                                            if(_active) {
                                                    waited += 100;
                                            }
                                    }
                            } catch(InterruptedException e) {
                                    Log.e(this.getClass().getName(), "Error in Splash", e);
                            } finally {
                                    // Runs on timeout, touch and interruption alike, so
                                    // ListBefunde opens unless the user left with back or a
                                    // rotation replaced this instance; Splash finishes
                                    // first, so it is not left below ListBefunde.
                                    if (!isFinishing() && !isChangingConfigurations()) {
                                            finish();
                                            Intent i = new Intent(Splash.this, ListBefunde.class);
                                            startActivity(i);
                                    }
                            }
                    }
            };
            splashTread.start();

	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		// Only a finger-down ends the wait, while every event is reported as handled by returning
		// true.
		if(evt.getAction() == MotionEvent.ACTION_DOWN) {
			_active = false;
		}
		return true;
	}
}
