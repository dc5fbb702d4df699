/*
 * Helpers that move through the screens as a user would under Robolectric, following each started
 * intent into a newly built activity.
 */
package at.evlaza.mobba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import at.evlaza.mobba.activities.ListBefunde;
import at.evlaza.mobba.activities.ListForms;
import at.evlaza.mobba.activities.OpenBefund;
import at.evlaza.mobba.models.Befund;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Moves through the app's screens the way a user does. */
final class Screens {

    /** The intent that from started last, which must open cls. */
    static Intent started(Activity from, Class<? extends Activity> cls) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one;
        // when none is left it gives null and this throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        // setup() runs create, start and resume, so the returned screen is ready to use.
        return Robolectric.buildActivity(cls, started(from, cls)).setup();
    }

    /** ListBefunde's add item, then the form at position in ListForms. */
    static ActivityController<OpenBefund> newReport(ListBefunde list, int position) {
        shadowOf(list).clickMenuItem(R.id.befund_list_menu_add);
        // The add item starts ListForms; clicking a position there starts OpenBefund for that
        // form.
        ListForms forms = next(list, ListForms.class).get();
        ((ListView) forms.findViewById(R.id.forms_list)).performItemClick(null, position, 0);
        return next(forms, OpenBefund.class);
    }

    static Befund report(String name, String formId) {
        Befund b = new Befund();
        b.setName(name);
        b.setFormId(formId);
        b.setFormLang("de");
        b.setFormVersion("20130625");
        Calendar c = Calendar.getInstance();
        // clear() drops the time, so every such report is dated 25 June 2013 at midnight and the
        // list shows 25.06.2013.
        c.clear();
        c.set(2013, Calendar.JUNE, 25);
        b.setDatum(c.getTime());
        return b;
    }

    /** Runs the main looper until condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Two hundred rounds with a 50 ms sleep give the ten seconds, and each round first runs
        // the pending main-thread tasks.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not reached");
    }
}
