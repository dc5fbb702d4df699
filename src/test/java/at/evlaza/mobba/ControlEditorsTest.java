/*
 * Tests OpenControl's editor for each control type. A control is taken from a FormRepo form and
 * OpenControl is started with it and a stored value; the editor is then checked and changed, and
 * the exit item's result is read back. The controller and control fields hold the last opened
 * screen, which result() and recreate() act on.
 */
package at.evlaza.mobba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.evlaza.mobba.activities.ListBefunde;
import at.evlaza.mobba.activities.OpenControl;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.models.Form;
import at.evlaza.mobba.models.FormControl;
import at.evlaza.mobba.models.FormControlType;
import at.evlaza.mobba.models.FormGroup;
import at.evlaza.mobba.models.FormListControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Editing one value: OpenControl builds each type's editor, prefilled, and returns the edit. */
@RunWith(RobolectricTestRunner.class)
public class ControlEditorsTest {

    private ActivityController<OpenControl> controller;
    private OpenControl control;

    /** Opens the control as OpenBefund does, with its current value. */
    private View open(String formId, String controlId, String value) {
        // The list screen is set up before FormRepo is used, as the other test classes do in their
        // @Before.
        Robolectric.buildActivity(ListBefunde.class).setup();
        Form form = FormRepo.getInstance().GetForm("20130625", formId, "de");
        for (FormGroup g : form.getGroups()) {
            for (FormControl c : g.getControls()) {
                // If no control has this id, control keeps the screen of the last call, or null on
                // the first call, so the id must exist in the form.
                if (c.getId().equals(controlId)) {
                    Intent i = new Intent().putExtra("control", c).putExtra("value", value);
                    controller = Robolectric.buildActivity(OpenControl.class, i).setup();
                    control = controller.get();
                    // The screen's heading must be the control's question.
                    assertEquals(c.getQuestion(),
                            ((TextView) control.findViewById(R.id.control_open_name)).getText().toString());
                }
            }
        }
        // The editor is the container's first child.
        return ((ViewGroup) control.findViewById(R.id.control_open_container)).getChildAt(0);
    }

    private String result() {
        // The exit item finishes OpenControl with its result intent; the value extra is null when
        // the editor holds nothing to store.
        shadowOf(control).clickMenuItem(R.id.befund_open_exit);
        return shadowOf(control).getResultIntent().getStringExtra("value");
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void textMemoIntAndNumberEditorsArePrefilledAndReturnTheTypedText() {
        EditText place = (EditText) open("begehung", "begehung_ort", "Linz");
        assertEquals("Linz", text(place));
        place.setText("Wels");
        // recreate() destroys and rebuilds the screen, so "Wels" must survive as saved state
        // instead of coming back as "Linz" from the extra.
        controller.recreate();
        control = controller.get();
        assertEquals("Wels", text(((ViewGroup) control.findViewById(R.id.control_open_container)).getChildAt(0)));
        assertEquals("Wels", result());
        assertEquals("Rohbau", text(open("begehung", "begehung_bemerkung", "Rohbau")));

        EditText count = (EditText) open("begehung", "begehung_personen", "3");
        assertEquals(InputType.TYPE_CLASS_NUMBER, count.getInputType());
        // The number editor shows the stored value followed by a space but returns it trimmed: "3
        // " gives "3".
        assertEquals("3 ", text(count));
        assertEquals("3", result());
        // Inserting at index 1 of "3 " gives "35 ", which comes back as "35".
        count.getText().insert(1, "5");
        assertEquals("35", result());

        // With a null value, the decimal editor starts empty and returns what is typed.
        EditText area = (EditText) open("schaden", "schaden_flaeche", null);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, area.getInputType());
        area.setText("7.25");
        assertEquals("7.25", result());
    }

    @Test
    public void checkboxIsCheckedByItsQuestionAndUncheckingClearsTheValue() {
        // A checkbox's stored value is its question text, which checks it; unchecking returns
        // null.
        CheckBox box = (CheckBox) open("begehung", "begehung_maengel", "Mängel festgestellt");
        assertTrue(box.isChecked());
        box.performClick();
        assertNull(result());
    }

    @Test
    public void dateEditorTakesThePickedDateFromTheDatePicker() {
        // The value is stored as year-month-day; after a pick, the editor shows day.month.year but
        // still returns year-month-day.
        EditText date = (EditText) open("begehung", "begehung_datum", "2013-06-25");
        assertEquals("2013-06-25", text(date));
        date.performClick();
        // Idling the main looper runs the pending fragment transaction, so the "datePicker"
        // fragment and its dialog exist.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) control.getFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        assertEquals(25, dialog.getDatePicker().getDayOfMonth());
        // Months are zero-based: (2014, 0, 2) is 2 January 2014.
        dialog.updateDate(2014, 0, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("02.01.2014", text(date));
        assertEquals("2014-01-02", result());

        open("begehung", "begehung_datum", "2013-06-25").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rebuilding the screen re-creates the picker fragment without a view, so it shows no
        // dialog.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        picker = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag("datePicker");
        assertNull(picker.getDialog());
    }

    @Test
    public void selectListsCheckTheStoredKeysAndReturnTheCheckedKeys() {
        RadioGroup single = (RadioGroup) open("schaden", "schaden_art", "feuer");
        // Each radio button's tag is its item key; child 2 has the key "sturm".
        assertEquals("feuer", single.findViewById(single.getCheckedRadioButtonId()).getTag());
        ((RadioButton) single.getChildAt(2)).setChecked(true);
        assertEquals("sturm", result());

        ViewGroup multi = (ViewGroup) open("schaden", "schaden_bereich", "dach;keller");
        assertTrue(((CheckBox) multi.getChildAt(0)).isChecked());
        assertFalse(((CheckBox) multi.getChildAt(1)).isChecked());
        ((CheckBox) multi.getChildAt(1)).setChecked(true);
        // Checked keys come back in item order joined by ';', so checking fassade between dach and
        // keller gives "dach;fassade;keller".
        assertEquals("dach;fassade;keller", result());
        ((CheckBox) multi.getChildAt(0)).setChecked(false);
        ((CheckBox) multi.getChildAt(1)).setChecked(false);
        ((CheckBox) multi.getChildAt(2)).setChecked(false);
        // With nothing checked, the value is null and not an empty string.
        assertNull(result());

        // Keys "1" and "10" show that a stored "10" checks only the whole key "10", not "1" as a
        // part of it.
        FormListControl floors = new FormListControl();
        floors.setId("stock");
        floors.setType(FormControlType.MULTISELECTLIST);
        floors.getItems().put("1", "1. Stock");
        floors.getItems().put("10", "10. Stock");
        Intent i = new Intent().putExtra("control", floors).putExtra("value", "10");
        control = Robolectric.buildActivity(OpenControl.class, i).setup().get();
        multi = (ViewGroup) ((ViewGroup) control.findViewById(R.id.control_open_container)).getChildAt(0);
        assertFalse(((CheckBox) multi.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) multi.getChildAt(1)).isChecked());
    }
}
