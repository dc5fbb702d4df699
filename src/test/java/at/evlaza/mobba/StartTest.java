/*
 * Checks the launch path: the package's launcher intent names Splash, and a touch on Splash leads
 * to a ListBefunde start and finishes Splash. A second test checks that neither a back press nor a
 * recreation during the wait starts a second list.
 */
package at.evlaza.mobba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import at.evlaza.mobba.activities.ListBefunde;
import at.evlaza.mobba.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/** The start job: the launcher intent opens Splash, and a touch goes on into ListBefunde. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSplashAndATouchGoesOnToTheReportList() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("at.evlaza.mobba");
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());

        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        assertNotNull(splash.get().findViewById(R.id.splash_image));
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (10, 10) with no meta state stands for the user's tap.
        splash.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

        Intent next = null;
        // Polls up to 50 times, 100 ms apart, so about 5 seconds, since the next activity is not
        // started within dispatchTouchEvent itself.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash.get()).getNextStartedActivity();
        }
        assertEquals(ListBefunde.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        Robolectric.buildActivity(ListBefunde.class, next).setup();
    }

    @Test
    public void backOrARotationDuringTheWaitOpensNoSecondList() throws Exception {
        Robolectric.buildActivity(Splash.class).setup().get().onBackPressed();
        ActivityController<Splash> rotated = Robolectric.buildActivity(Splash.class).setup();
        rotated.recreate();
        long now = SystemClock.uptimeMillis();
        rotated.get().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // After waiting 5.5 seconds, the application must have recorded exactly one ListBefunde
        // start; getNextStartedActivity removes what it returns, so the second call must give
        // null.
        Thread.sleep(5500);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(ListBefunde.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }
}
