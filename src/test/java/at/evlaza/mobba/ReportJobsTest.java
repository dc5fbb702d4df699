/*
 * Runs the user's jobs through the real screens: the list, a new report from a form, editing,
 * deleting, attaching media and the about screen. Reports go into the BefundRepo singleton, and a
 * fresh list is set up before each test. Screens helpers follow each started intent into the next
 * screen, and results between screens are passed on by hand with receiveResult.
 */
package at.evlaza.mobba;

import static at.evlaza.mobba.Screens.newReport;
import static at.evlaza.mobba.Screens.next;
import static at.evlaza.mobba.Screens.report;
import static at.evlaza.mobba.Screens.started;
import static at.evlaza.mobba.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.evlaza.mobba.activities.Info;
import at.evlaza.mobba.activities.ListBefundFiles;
import at.evlaza.mobba.activities.ListBefunde;
import at.evlaza.mobba.activities.OpenBefund;
import at.evlaza.mobba.activities.OpenControl;
import at.evlaza.mobba.dal.BefundRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.BefundFile;
import at.evlaza.mobba.models.FormGroup;
import at.evlaza.mobba.ui.ControlListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs on the device alone: list, new report, edit, delete, attach media, info. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    private final BefundRepo repo = BefundRepo.getInstance();
    private ActivityController<ListBefunde> list;

    @Before
    public void openList() {
        list = Robolectric.buildActivity(ListBefunde.class).setup();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Stores the reports, returns to the list and opens the one at position. */
    private ActivityController<OpenBefund> openStored(Befund... reports) {
        for (Befund b : reports) {
            // Reports are stored straight in the repo, not through the screens.
            repo.Save(b);
        }
        // Pausing and resuming the list makes it show the newly stored reports.
        list.pause().resume();
        ((ListView) list.get().findViewById(R.id.befund_list)).performItemClick(null, 0, 0);
        return next(list.get(), OpenBefund.class);
    }

    @Test
    public void listShowsStoredReportsFiltersByNameFromThreeLettersAndOpensTheClickedOne() throws Exception {
        repo.Save(report("Dach Nord", "begehung"));
        repo.Save(report("Keller Süd", "schaden"));
        list.pause().resume();
        ListView lv = (ListView) list.get().findViewById(R.id.befund_list);
        final ListAdapter adapter = lv.getAdapter();
        assertEquals(2, adapter.getCount());

        EditText search = (EditText) list.get().findViewById(R.id.befund_list_search);
        search.setText("Kel");
        // The filter does not apply at once, so the count is polled until it drops to 1.
        waitFor(() -> adapter.getCount() == 1);
        View row = adapter.getView(0, null, lv);
        assertEquals("Keller Süd", text(row, R.id.befund_list_item_name));
        assertEquals("Schadensaufnahme", text(row, R.id.befund_list_item_typ));
        // A row shows the name, the form's name for form id schaden, and the date set by
        // Screens.report, as day.month.year.
        assertEquals("25.06.2013", text(row, R.id.befund_list_item_date));

        lv.performItemClick(row, 0, 0);
        // The opened screen gets the whole Befund as the "befund" extra.
        Befund opened = (Befund) started(list.get(), OpenBefund.class).getSerializableExtra("befund");
        assertEquals("Keller Süd", opened.getName());

        // Two letters are below the three the filter needs, so both reports show again.
        search.setText("ke");
        waitFor(() -> adapter.getCount() == 2);
    }

    @Test
    public void addItemListsTheFormsByOrdinalAndAPickOpensANewReportOfThatForm() {
        // Position 0 in the form list is the schaden form, and its name becomes the new report's
        // name.
        OpenBefund open = newReport(list.get(), 0).get();

        assertEquals("Schadensaufnahme", ((EditText) open.findViewById(R.id.befund_open_name)).getText().toString());
        ListAdapter controls = ((ListView) open.findViewById(R.id.befund_controllist)).getAdapter();
        // The control list mixes group headers and controls: item 0 is the group "Objekt" as a
        // FormGroup, and item 2 is a control with its id.
        assertEquals(4, controls.getCount());
        assertEquals("Objekt", ((FormGroup) controls.getItem(0)).getTitle());
        assertEquals("Betroffene Bereiche",
                text(controls.getView(2, null, null), R.id.controllist_item_name));
        assertEquals("schaden_bereich", ((ControlListAdapter) controls).getControlId(2));
    }

    @Test
    public void nameAndControlValuesAreSavedAndReadBackAndExitReturnsToTheList() {
        ActivityController<OpenBefund> oc = newReport(list.get(), 0);
        OpenBefund open = oc.get();
        String identifier = ((Befund) open.getIntent().getSerializableExtra("befund")).getIdentifier();
        ((EditText) open.findViewById(R.id.befund_open_name)).setText("Wasserschaden");

        ListView lv = (ListView) open.findViewById(R.id.befund_controllist);
        // Position 3 is schaden_flaeche, the first value this report gets.
        lv.performItemClick(null, 3, 0);
        Intent request = started(open, OpenControl.class);
        OpenControl control = Robolectric.buildActivity(OpenControl.class, request).setup().get();
        ViewGroup container = (ViewGroup) control.findViewById(R.id.control_open_container);
        ((EditText) container.getChildAt(0)).setText("12.5");
        shadowOf(control).clickMenuItem(R.id.befund_open_exit);
        assertTrue(control.isFinishing());

        // The result arrives while OpenBefund is paused, as on a device, and is stored by the time
        // it resumes.
        oc.pause();
        shadowOf(open).receiveResult(request, shadowOf(control).getResultCode(), shadowOf(control).getResultIntent());
        oc.resume();
        Befund stored = repo.Load(identifier);
        assertEquals("Wasserschaden", stored.getName());
        // The value is the report's first, with its control id and typed text, and the list row
        // shows it too.
        assertEquals("schaden_flaeche", stored.getValues().get(0).getId());
        assertEquals("12.5", stored.getValues().get(0).getValue());
        assertEquals("12.5", text(lv.getAdapter().getView(3, null, lv), R.id.controllist_item_value));

        ((EditText) open.findViewById(R.id.befund_open_name)).setText("Wasserschaden Keller");
        // Pausing again stores the new name before the exit item is used.
        oc.pause().resume();
        shadowOf(open).clickMenuItem(R.id.befund_open_exit);
        // next consumes the intent the exit item started, so the started check after the back key
        // sees the intent that the back key started.
        next(open, ListBefunde.class);
        // The back key stores the name and starts the list again.
        open.onBackPressed();
        assertEquals("Wasserschaden Keller", repo.Load(identifier).getName());
        started(open, ListBefunde.class);
        assertTrue(open.isFinishing());
    }

    @Test
    public void deleteAsksAndYesRemovesTheStoredReport() {
        Befund b = report("Alt", "begehung");
        OpenBefund open = openStored(b).get();

        // Delete shows a confirmation dialog first; the positive button confirms.
        shadowOf(open).clickMenuItem(R.id.befund_open_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(open.getString(R.string.befund_open_delete_dialog_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's work before the repo is checked.
        shadowOf(Looper.getMainLooper()).idle();

        // After confirming, Load finds nothing for the identifier, and the list screen is started.
        assertNull(repo.Load(b.getIdentifier()));
        started(open, ListBefunde.class);
    }

    @Test
    public void attachedImageAndVideoAreShownReturnedAndStoredWithTheReport() {
        Befund b = report("Mit Bildern", "begehung");
        OpenBefund open = openStored(b).get();

        shadowOf(open).clickMenuItem(R.id.befund_open_files);
        // The report starts the files screen for a result.
        Intent filesRequest = started(open, ListBefundFiles.class);
        ListBefundFiles files = Robolectric.buildActivity(ListBefundFiles.class, filesRequest).setup().get();
        pick(files, R.id.befund_files_add_image, "content://media/external/images/media/7");
        pick(files, R.id.befund_files_add_video, "content://media/external/video/media/9");
        assertEquals(2, ((GridView) files.findViewById(R.id.befund_files_grid)).getAdapter().getCount());
        // finish() sends the picked files back with RESULT_OK.
        files.finish();

        shadowOf(open).receiveResult(filesRequest, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        // receiveResult hands them to the report, which stores them in pick order.
        Befund stored = repo.Load(b.getIdentifier());
        assertEquals(2, stored.getFiles().size());
        assertEquals(BefundFile.IMAGE, stored.getFiles().get(0).getTyp());
        assertEquals("7", stored.getFiles().get(0).getName());
        assertEquals(BefundFile.MOVIE, stored.getFiles().get(1).getTyp());
        assertEquals(Uri.parse("content://media/external/video/media/9"), stored.getFiles().get(1).getUri());
    }

    private static void pick(ListBefundFiles files, int item, String uri) {
        shadowOf(files).clickMenuItem(item);
        // receiveResult matches this intent to its request code, which is the BefundFile type, so
        // the file comes back typed.
        Intent pick = shadowOf(files).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(files).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void infoItemOpensTheAboutScreen() {
        shadowOf(list.get()).clickMenuItem(R.id.befund_list_menu_info);
        Info info = next(list.get(), Info.class).get();
        // The line is the info_version string filled with the package's version name.
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
    }
}
