/*
 * Starts the service process once for the whole class on a free local port. Before each test it
 * opens ListBefunde with the mobba.serviceUrl system property pointing at that process. The tests
 * then drive the login dialog, the form update and the report upload through the UI, checking
 * results both in the app's repositories and in the files the service writes under data. The
 * static fields are shared by all tests: goOffline swaps the URL to a dead port for the rest of
 * one test, and openList sets it back before the next. openUpload registers DeviceProvider so that
 * UploadBefund reads contacts and media files from the test's temp directories.
 */
package at.evlaza.mobba;

import static at.evlaza.mobba.Screens.next;
import static at.evlaza.mobba.Screens.report;
import static at.evlaza.mobba.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import at.evlaza.mobba.activities.ListBefunde;
import at.evlaza.mobba.activities.ListForms;
import at.evlaza.mobba.activities.OpenBefund;
import at.evlaza.mobba.activities.UploadBefund;
import at.evlaza.mobba.dal.BefundRepo;
import at.evlaza.mobba.dal.SettingsRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.BefundFile;
import at.evlaza.mobba.models.Settings;
import at.evlaza.mobba.proxy.MobbaServiceAsync;
import at.evlaza.mobba.proxy.messages.FormUpdateRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The service jobs against the stand-in of stubs/service, run in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * Handle of the separate JVM started in startStandIn; stopStandIn destroys it after the last
     * test.
     */
    private static Process standIn;
    private static String serviceUrl;
    /**
     * Temp directory given to the service process as its data directory; it holds that process's
     * log and the reports/<id> directories the upload test inspects.
     */
    private static File data;
    /**
     * Static so that DeviceProvider, which Robolectric instantiates itself, can reach it;
     * openUpload replaces it with a fresh temp directory on every call, and both file() and
     * DeviceProvider resolve names inside it.
     */
    private static File media;
    private ActivityController<ListBefunde> controller;
    private ListBefunde list;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Binding port 0 lets the system choose a free port; the socket is closed at once so the
        // child process can bind the same number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        data = Files.createTempDirectory("standin").toFile();
        // Runs the service class on the same Java binary as the tests, passing port, key store,
        // data directory and home directory in the order its main reads them; class path, key
        // store and home come from the standin.* system properties, and stdout plus stderr go to
        // data/log.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("standin.classpath"), "mobileservice.MobileServiceStandIn", "" + port,
                System.getProperty("standin.keystore"), data.getPath(), System.getProperty("standin.home"))
                .redirectErrorStream(true).redirectOutput(new File(data, "log")).start();
        // Polls with plain TCP connects, at most 100 tries 100 ms apart, so about 10 seconds; if
        // the port never opens the loop simply ends and the first test fails on its call instead.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        serviceUrl = "https://localhost:" + port + "/service/v1/MobileService.svc/json/";
    }

    /** Points the app at a port where no service listens, for this test alone. */
    private static void goOffline() throws Exception {
        // Same free-port trick as startStandIn, but nothing binds the port afterwards, so the
        // app's next call is refused; the property stays set until the test restores it or
        // openList runs.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("mobba.serviceUrl", "https://localhost:" + s.getLocalPort() + "/service/v1/MobileService.svc/json/");
        }
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Before
    public void openList() {
        // Restores the live URL before each test, since a goOffline in an earlier test leaves the
        // property pointing at a dead port.
        System.setProperty("mobba.serviceUrl", serviceUrl);
        // setup drives the activity through create, start and resume, so its menu and views are
        // ready for the clicks in the tests.
        controller = Robolectric.buildActivity(ListBefunde.class).setup();
        list = controller.get();
    }

    /**
     * Overwrites the stored settings; user and password may be null and receivers may be empty, as
     * the upload tests use them.
     */
    private void saveSettings(String user, String password, String... receivers) {
        Settings s = new Settings();
        s.setUserName(user);
        s.setPassword(password);
        s.setEmailReceiver(new ArrayList<String>(Arrays.asList(receivers)));
        SettingsRepo.getInstance().SaveSettings(s);
    }

    /**
     * Polls until the fragment with this tag holds a showing dialog that is not previous; passing
     * the dialog of an earlier round lets a test wait for the new one when the same tag is shown
     * again. The one-element array carries the result out of the lambda, which may only capture
     * effectively final locals.
     */
    private Dialog shownDialog(String tag, Dialog previous) throws InterruptedException {
        final Dialog[] d = new Dialog[1];
        waitFor(() -> {
            DialogFragment f = (DialogFragment) list.getFragmentManager().findFragmentByTag(tag);
            d[0] = f == null ? null : f.getDialog();
            return d[0] != null && d[0] != previous && d[0].isShowing();
        });
        return d[0];
    }

    @Test
    public void loginKeepsTheDialogOnRefusalAndSavesAcceptedCredentials() throws Exception {
        // The wrong password is saved first so the test can see the dialog open already filled
        // with the stored credentials.
        saveSettings("pruefer@example.com", "falsch");
        shadowOf(list).clickMenuItem(R.id.befund_list_menu_settings);
        Dialog dialog = shownDialog("LoginDialog", null);
        EditText email = (EditText) dialog.findViewById(R.id.dialog_login_email);
        EditText password = (EditText) dialog.findViewById(R.id.dialog_login_password);
        assertEquals("pruefer@example.com", email.getText().toString());
        assertEquals("falsch", password.getText().toString());
        TextView error = (TextView) dialog.findViewById(R.id.dialog_login_error);

        // The first click goes to a dead port, and the dialog's error view shows the connection
        // error text.
        goOffline();
        dialog.findViewById(R.id.dialog_login_login).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Connection refused", error.getText().toString());
        System.setProperty("mobba.serviceUrl", serviceUrl);

        // Back on the service, the stored password is refused: the error view shows the app's
        // login error string and the dialog stays open.
        dialog.findViewById(R.id.dialog_login_login).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(list.getString(R.string.service_message_login_error400), error.getText().toString());
        assertTrue(dialog.isShowing());

        // With an accepted password, idling the main looper runs the work the click posted, after
        // which the dialog is gone and the new password is in SettingsRepo.
        password.setText("geheim123");
        dialog.findViewById(R.id.dialog_login_login).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("geheim123", SettingsRepo.getInstance().LoadSettings().getPassword());
    }

    @Test
    public void formUpdateInstallsTheNewerVersionForListFormsAndThenFindsNoUpdate() throws Exception {
        // Shows the update dialog and then recreates the activity while it is up; the check after
        // recreate expects the new activity to show it again with the update offer.
        shadowOf(list).clickMenuItem(R.id.befund_list_menu_update);
        shownDialog("UpdateDialog", null);
        controller.recreate();
        list = controller.get();
        AlertDialog offer = (AlertDialog) shownDialog("UpdateDialog", null);
        assertEquals(list.getString(R.string.form_update_check), shadowOf(offer).getMessage().toString());
        // Accepting the offer installs the newer form definitions; idle runs the main-looper tasks
        // the click posted before ListForms is opened and expected to offer three forms.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(list).clickMenuItem(R.id.befund_list_menu_add);
        ListAdapter forms = ((ListView) next(list, ListForms.class).get().findViewById(R.id.forms_list)).getAdapter();
        assertEquals(3, forms.getCount());
        assertEquals("Bauabnahme", forms.getItem(2));

        // Passing offer as previous waits for a fresh dialog; with the newest version now
        // installed, the check reports no update.
        shadowOf(list).clickMenuItem(R.id.befund_list_menu_update);
        AlertDialog none = (AlertDialog) shownDialog("UpdateDialog", offer);
        assertEquals(list.getString(R.string.form_update_check_false), shadowOf(none).getMessage().toString());

        // Calls MobbaServiceAsync directly and records the thread its callback runs on, which must
        // be the main looper's thread; the array lets the lambda write the result and waitFor poll
        // it.
        Thread[] listenedOn = new Thread[1];
        new MobbaServiceAsync(list, result -> listenedOn[0] = Thread.currentThread())
                .execute(new FormUpdateRequest("demo@demo-account.example", "demo"));
        waitFor(() -> listenedOn[0] != null);
        assertSame(Looper.getMainLooper().getThread(), listenedOn[0]);

        // Offline, a failed check shows the same text as a check that finds no update.
        goOffline();
        shadowOf(list).clickMenuItem(R.id.befund_list_menu_update);
        AlertDialog failed = (AlertDialog) shownDialog("UpdateDialog", none);
        assertEquals(list.getString(R.string.form_update_check_false), shadowOf(failed).getMessage().toString());
    }

    /** The device's contacts and media: e-mail addresses, and the files of media Uris. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * For the contacts authority, gives three e-mail rows with one address twice, from which
         * the upload test expects two suggestions. For any other authority, media here, gives one
         * row whose path is the file in media named by the Uri's last segment. Projection,
         * selection, arguments and order are ignored.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id", ContactsContract.CommonDataKinds.Email.DATA});
                c.addRow(new Object[] {1, "anna@example.com"});
                c.addRow(new Object[] {2, "anna@example.com"});
                c.addRow(new Object[] {3, "bert@example.com"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE});
            c.addRow(new Object[] {new File(media, uri.getLastPathSegment()).getPath(), "application/octet-stream"});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Creates a file of exactly the given length in media and returns a BefundFile whose content
     * Uri ends in the same name, so DeviceProvider maps that Uri back to this file.
     */
    private static BefundFile file(int typ, String name, int bytes) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(new File(media, name), "rw")) {
            f.setLength(bytes);
        }
        BefundFile bf = new BefundFile();
        bf.setTyp(typ);
        bf.setName(name);
        bf.setUri(Uri.parse("content://media/external/file/" + name));
        return bf;
    }

    /** Stores a report with an image, a video and a voice note and opens UploadBefund for it. */
    private UploadBefund openUpload(Befund b) throws Exception {
        // A fresh media directory for each upload, with DeviceProvider registered for both
        // contacts and media before UploadBefund reads them.
        media = Files.createTempDirectory("media").toFile();
        Robolectric.setupContentProvider(DeviceProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        // The sizes feed the size labels: 1572864 bytes is 1.5 × 1048576 and shows as 1.50 MB,
        // while 1048576 shows as 1.00 MB. The 1000-byte voice note is never sent, since send
        // checks only the image and video boxes.
        b.setFiles(new ArrayList<BefundFile>(Arrays.asList(file(BefundFile.IMAGE, "bild.jpg", 1572864),
                file(BefundFile.MOVIE, "film.mp4", 1048576), file(BefundFile.VOICE, "notiz.3gp", 1000))));
        // The test relies on pausing and resuming the list after the save to have this report in
        // the first row, which it clicks next.
        BefundRepo.getInstance().Save(b);
        controller.pause().resume();
        ((ListView) list.findViewById(R.id.befund_list)).performItemClick(null, 0, 0);
        // From the opened report, the send menu item leads on to UploadBefund.
        OpenBefund open = next(list, OpenBefund.class).get();
        shadowOf(open).clickMenuItem(R.id.befund_open_send);
        return next(open, UploadBefund.class).get();
    }

    private String send(UploadBefund upload) throws Exception {
        ((CheckBox) upload.findViewById(R.id.befund_upload_images)).setChecked(true);
        ((CheckBox) upload.findViewById(R.id.befund_upload_videos)).setChecked(true);
        // Resets the toasts so that waitFor only sees the toast of this send, not one left from an
        // earlier test.
        ShadowToast.reset();
        shadowOf(upload).clickMenuItem(R.id.befund_upload_send);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sendUploadsTheReportKeepsItsServiceIdAndSendsTheChosenFileTypes() throws Exception {
        // No credentials and one receiver: the recipients field must start out holding that
        // receiver.
        saveSettings(null, null, "chef@example.com");
        Befund b = report("Senden", "begehung");
        UploadBefund upload = openUpload(b);
        MultiAutoCompleteTextView recipients = (MultiAutoCompleteTextView) upload.findViewById(R.id.befund_upload_recipients);
        assertEquals("chef@example.com", recipients.getText().toString());
        // The two suggestions come from DeviceProvider's three contact rows.
        assertEquals(2, recipients.getAdapter().getCount());
        assertEquals("bert@example.com", recipients.getAdapter().getItem(1));
        assertEquals("1.50 MB", ((TextView) upload.findViewById(R.id.befund_upload_images_size)).getText().toString());
        assertEquals("1.00 MB", ((TextView) upload.findViewById(R.id.befund_upload_videos_size)).getText().toString());

        assertEquals(upload.getString(R.string.service_message_upload_completed), send(upload));
        // The id the app stored from the service's answer names the directory the service wrote,
        // which must hold report.json and exactly the checked image and video, the image at full
        // size.
        int id = BefundRepo.getInstance().Load(b.getIdentifier()).getId();
        File stored = new File(data, "reports/" + id);
        assertTrue(new File(stored, "report.json").isFile());
        String[] files = new File(stored, "files").list();
        Arrays.sort(files);
        assertArrayEquals(new String[] {"bild.jpg", "film.mp4"}, files);
        assertEquals(1572864, new File(stored, "files/bild.jpg").length());
    }

    @Test
    public void sendWithRefusedCredentialsShowsTheRefusalAndSendsNoFile() throws Exception {
        // The stored credentials are refused, so the upload ends with the login error toast.
        saveSettings("pruefer@example.com", "falsch");
        Befund b = report("Abgelehnt", "begehung");
        UploadBefund upload = openUpload(b);
        assertEquals(upload.getString(R.string.service_message_login_error), send(upload));
        // Id 0 shows that no id from the service was stored for the report.
        assertEquals(0, BefundRepo.getInstance().Load(b.getIdentifier()).getId());
    }
}
