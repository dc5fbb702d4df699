/*
 * Presents a Befund read-only against its Form. The constructor flattens the form once into a list
 * in which each FormGroup is followed by its controls. getView renders a group as a title row and
 * a control as its question with the stored answer. Answers are looked up in the Befund's values
 * by control id, dates are reformatted, and list selections are turned into their labels.
 */
package at.evlaza.mobba.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.BefundValue;
import at.evlaza.mobba.models.Form;
import at.evlaza.mobba.models.FormControl;
import at.evlaza.mobba.models.FormControlType;
import at.evlaza.mobba.models.FormGroup;
import at.evlaza.mobba.models.FormListControl;
import at.evlaza.mobba.util.Format;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ControlListAdapter extends BaseAdapter {

    private ListView parentView = null;
    private Form form = null;
    private Befund befund = null;
    private ArrayList<Object> controls = new ArrayList<Object>();

    public ControlListAdapter(ListView parent, Form form, Befund befund) {
        super();

        this.parentView = parent;
        this.form = form;
        this.befund = befund;

        this.readControls();
    }

    /**
     * When form or befund is null the list stays empty and nothing is shown; a group without
     * controls still gets its title row.
     */
    private void readControls() {
        ArrayList<Object> controls = new ArrayList<Object>();

        if (this.form != null && this.befund != null) {
            for (FormGroup fg : this.form.getGroups()) {
                controls.add(fg);
                for (FormControl fc : fg.getControls()) {
                    controls.add(fc);
                }
            }
        }

        this.controls = controls;
    }

    /**
     * Scans the values in order and returns the first with a matching id, or null when none
     * matches.
     */
    public String getValue(String id) {
        ArrayList<BefundValue> values = this.befund.getValues();
        String value = null;

        for (BefundValue v : values) {
            if (v.getId().equals(id)) {
                value = v.getValue();
                break;
            }
        }

        return value;
    }

    private String getDisplayValue(FormControl c) {
        String value = null;
        // Stored dates are XML date strings, read by Format.XmlStringToDate and shown via
        // Format.DateToString; a missing value stays null.
        if (c.getType() == FormControlType.DATE) {
            if (this.getValue(c.getId()) != null)
                value = Format.DateToString(Format.XmlStringToDate(this.getValue(c.getId())));

        } else if (c.getType() == FormControlType.SELECTLIST || c.getType() == FormControlType.MULTISELECTLIST) {
            value = this.getListDisplayValue((FormListControl) c);
        } else {
            value = this.getValue(c.getId());
        }

        return value;
    }

    private String getListDisplayValue(FormListControl c) {
        String label = "";
        LinkedHashMap<String, String> items = c.getItems();

        // The stored value is a semicolon-separated list of item keys. With items a to Red and c
        // to Blue, a;x;c builds ", Red, Blue": the unknown x is skipped, and the leading separator
        // is then cut to give Red, Blue. No known key gives an empty label, and a null or empty
        // value is returned as it is.
        String values = this.getValue(c.getId());
        if (values != null && !values.isEmpty()) {
            String[] parts = values.split(";");

            for (String v : parts) {
                if (items.containsKey(v)) {
                    label += ", " + items.get(v);
                }
            }

            if (!label.isEmpty() && label.length() >= 2)
                label = label.substring(2);
        } else {
            label = values;
        }

        return label;
    }

    @Override
    public int getCount() {
        return this.controls.size();
    }

    @Override
    public Object getItem(int position) {
        return this.controls.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public String getControlId(int position) {
        String id = null;

        Object item = this.controls.get(position);
        // instanceof also covers FormListControl; groups are matched by exact class, and anything
        // else gives null.
        if (item instanceof FormControl) {
            id = ((FormControl) item).getId();
        } else if (item.getClass().equals(FormGroup.class)) {
            id = ((FormGroup) item).getId();
        }

        return id;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = null;

        LayoutInflater inflater = LayoutInflater.from(this.parentView.getContext());

        Object o = this.controls.get(position);
        // Rows are inflated anew on every call; the recycled view passed in is not reused.
        if (o.getClass().equals(FormControl.class) || o.getClass().equals(FormListControl.class)) {
            FormControl c = (FormControl) o;
            String value = this.getDisplayValue(c);

            v = inflater.inflate(R.layout.controllist_item, this.parentView, false);

            TextView tvName = (TextView) v.findViewById(R.id.controllist_item_name);
            TextView tvValue = (TextView) v.findViewById(R.id.controllist_item_value);

            tvName.setText(c.getQuestion());
            tvValue.setText(value);

            // With no answer only the question is shown.
            if (value == null || value.isEmpty())
                tvValue.setVisibility(View.GONE);

        } else if (o.getClass().equals(FormGroup.class)) {
            FormGroup g = (FormGroup) o;

            v = inflater.inflate(R.layout.controllist_group, this.parentView, false);

            TextView tvName = (TextView) v
                    .findViewById(R.id.controllist_group_name);
            tvName.setText(g.getTitle());
        }

        return v;
    }
}
