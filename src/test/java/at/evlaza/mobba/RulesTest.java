/*
 * Checks the rules below the screens: which form version FormRepo serves, which files BefundRepo
 * accepts as reports, and how the service's JSON answers and HTTP codes turn into success and
 * messages.
 */
package at.evlaza.mobba;

import static at.evlaza.mobba.Screens.report;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.evlaza.mobba.activities.ListBefunde;
import at.evlaza.mobba.dal.BefundRepo;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.Form;
import at.evlaza.mobba.proxy.messages.AuthenticateResponse;
import at.evlaza.mobba.proxy.messages.BefundUploadResponse;
import at.evlaza.mobba.proxy.messages.FileUploadResponse;
import at.evlaza.mobba.proxy.messages.FormUpdateResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: form versions, the stored reports, the service's answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private ListBefunde list;

    @Before
    public void openList() {
        list = Robolectric.buildActivity(ListBefunde.class).setup().get();
    }

    @Test
    public void newFormsComeFromTheNewestVersionWhileReportsKeepTheFormOfTheirOwnVersion() {
        FormRepo repo = FormRepo.getInstance();
        // The bundled forms are version 20130625 before anything is saved.
        assertEquals(20130625, repo.getLastFormVersion());
        // Saving a newer set makes it the last version, and GetForms then serves only that set's
        // one form.
        repo.SaveForms(20140101, "<forms>\n  <form id=\"schaden\" language=\"de\" name=\"Schaden neu\" ordinal=\"1\">\n"
                + "    <group id=\"g\" title=\"G\"><text id=\"t\" question=\"Q\" tooltip=\"\" ordinal=\"1\" /></group>\n"
                + "  </form>\n</forms>");

        assertEquals(20140101, repo.getLastFormVersion());
        Form[] forms = repo.GetForms();
        assertEquals(1, forms.length);
        assertEquals("20140101", forms[0].getVersion());
        // An older version's form stays readable for the reports made with it, and the id and
        // language match regardless of case.
        Form old = repo.GetForm("20130625", "SCHADEN", "DE");
        assertEquals("Schadensaufnahme", old.getName());
        // The old form keeps its own three controls in its first group, not the new form's single
        // control.
        assertEquals(3, old.getGroups().get(0).getControls().size());
        // A version never stored gives null.
        assertNull(repo.GetForm("20120101", "schaden", "de"));
    }

    @Test
    public void reportListSkipsUnreadableAndForeignFiles() throws Exception {
        BefundRepo repo = BefundRepo.getInstance();
        Befund good = report("Gut", "begehung");
        repo.Save(good);
        File dir = list.getFilesDir();
        // A file named like a report but without a readable report in it, and a file with another
        // name, are both left out of Befunde().
        try (FileOutputStream out = new FileOutputStream(new File(dir, "befund_" + UUID.randomUUID() + ".xml"))) {
            out.write("<befund Id=\"kaputt\"/>".getBytes());
        }
        new File(dir, "notizen.xml").createNewFile();

        assertEquals(1, repo.Befunde().size());
        assertEquals("Gut", repo.Befunde().get(0).getName());
        // An identifier that leads out of the report files gives null.
        assertNull(repo.Load("../mobba_settings"));
    }

    @Test
    public void serviceAnswersSucceedOnlyWithOkAndLoginMessagesFollowTheHttpCode() {
        // Success needs "OK", and a JSON null Message reads as "".
        assertTrue(BefundUploadResponse.parseJSON("{\"Id\":4,\"Success\":\"OK\",\"Message\":null}").isSuccess());
        assertEquals("", BefundUploadResponse.parseJSON("{\"Id\":4,\"Success\":\"OK\",\"Message\":null}").getMessage());
        assertFalse(FileUploadResponse.parseJSON("{\"Success\":\"ERROR\",\"Message\":\"x\"}").isSuccess());
        // A missing Message does not stop success.
        assertTrue(FileUploadResponse.parseJSON("{\"Success\":\"OK\"}").isSuccess());
        assertNull(FileUploadResponse.parseJSON("kein json"));
        // FormUpdateResponse gives null for this answer, whose Version is a number.
        assertNull(FormUpdateResponse.parseJSON("{\"Success\":\"OK\",\"Version\":20140101}"));

        AuthenticateResponse refused = AuthenticateResponse.parseJSON("{\"Authenticated\":false,"
                + "\"LatestFormDefinitionsVersion\":1,\"Success\":\"OK\",\"Message\":\"\",\"ValidTill\":\"2099-12-31\"}");
        // With Authenticated false, the message follows the HTTP code: 200 gives the login_error
        // text and 503 gives the login_error500 text.
        refused.setHttpCode(200);
        assertEquals(list.getString(R.string.service_message_login_error), refused.getMessage());
        refused.setHttpCode(503);
        assertEquals(list.getString(R.string.service_message_login_error500), refused.getMessage());
    }
}
