/*
 * Edits the value of one form control. It reads the control and its current value from the intent,
 * adds a widget that matches the control type, and keeps the value field in step with every edit
 * through setValue. The overridden finish returns RESULT_OK with the control id and value. Both
 * the exit item and the back button, whose default calls finish, therefore hand the current value
 * to the caller. The value is also kept in the saved state under "value", so a rotation does not
 * lose edits.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.models.FormControl;
import at.evlaza.mobba.models.FormControlType;
import at.evlaza.mobba.models.FormListControl;
import at.evlaza.mobba.ui.DatePicker;
import at.evlaza.mobba.ui.DateWatcher;
import at.evlaza.mobba.util.Format;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class OpenControl extends Activity
{
	private FormControl control = null;
	/**
	 * Holds the answer as text, or null when there is none. By control type it is the checkbox
	 * text when checked, an XML date string, the trimmed number, the chosen item key, or the
	 * chosen keys joined by ';'.
	 */
	private String value = null;

	public String getValue()
	{
		return value;
	}
	public void setValue(String value)
	{
		this.value = value;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_open);

		Adam.GetInstance().SetStartActivity(this);

		try
		{
			final Intent i = getIntent();
			this.control = (FormControl)i.getSerializableExtra("control");
			// After a rotation the edited value comes back from the saved state.
			this.value = savedInstanceState != null ? savedInstanceState.getString("value") : i.getStringExtra("value");
			// Labels come first, then the type-specific widget. An exception in either is logged,
			// and the screen stays as far as it got.
			bindDefaults();
			bindControl();
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "Control konnte nicht geöffnet werden.", e);
		}
	}

	private void bindDefaults()
	{
		final TextView tvName = (TextView)findViewById(R.id.control_open_name);
		final TextView tvDesc = (TextView)findViewById(R.id.control_open_desc);
		tvName.setText(control.getQuestion());
		tvDesc.setText(control.getToolTip());
	}
	/**
	 * A type not in the switch leaves v null, and no widget is added.
	 */
	private void bindControl()
	{
		View v = null;
		final FormControlType t = control.getType();
		switch (t)
		{
			case CHECKBOX: v = createCheckBox(); break;
			case DATE: 		 v = createDate(); break;
			case INT: 			v = createInt(); break;
			case MEMO: 		 v = createMemo();break;
			case NUMBER:    v = createNumber(); break;
			case SELECTLIST:  v = createSelectList(); break;
			case MULTISELECTLIST: v = createMultiSelectList(); break;
			case TEXT: 		v = createText(); break;
			default : break;
		}
		if (v != null)
		{
			final ViewGroup c = (ViewGroup)findViewById(R.id.control_open_container);
			if (c != null) 
			{ 
				c.addView(v);
				v.requestFocus();
				// The new widget takes focus, and the keyboard is shown for it.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	}
	/**
	 * The stored value is the checkbox text, which is the question. A stored "Smoker?" with the
	 * question "Smoker?" restores a checked box, and unchecking stores null. With an empty
	 * question the box has no text, so checking it stores an empty string.
	 */
	private View createCheckBox()
	{
		final String question = control.getQuestion();
		final CheckBox cb = new CheckBox(this);
		if (question != null && !question.isEmpty())
		{
			cb.setText(question);
		}
		if (getValue() != null)
		{
			cb.setChecked(getValue().equals(question));
		}
		cb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (((CheckBox)view).isChecked())
				{
					setValue(((CheckBox)view).getText().toString());
				}
				else { setValue(null); } // clear value
			}
		});
		return cb;
	}
	private View createText()
	{
		final EditText tb = new EditText(this);
		if (getValue() != null && !getValue().isEmpty())
		{
			tb.setText(getValue());
		}
		tb.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{ setValue(charSequence.toString()); }
			@Override
			public void afterTextChanged(Editable editable) { }
		});
		return tb;
	}
	/**
	 * A tap opens a DatePicker seeded from the stored XML date string. The chosen date is stored
	 * in XML form and shown in display form. The field first shows the stored text unchanged.
	 * Typed text is not stored, because only the picker calls setValue.
	 */
	private View createDate()
	{
		final EditText tb = new EditText(this);
		tb.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		if (getValue() != null && !getValue().isEmpty())
		{
			tb.setText(getValue());
		}
		tb.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final DatePicker f = new DatePicker(view, Format.XmlStringToDate(getValue()));
				f.show(getFragmentManager(), "datePicker");
				// add listener
				f.addDateChangedListener(new DateWatcher()
				{
					@Override
					public void onTextChanged(View v, Date d)
					{
						setValue(Format.DateToXmlString(d));
						final TextView dateView = (TextView) v;
						if (dateView != null) 
							{ dateView.setText(Format.DateToString(d)); }
					}
				});
			}
		});
		return tb;
	}
	private View createMemo()
	{
		final EditText tb = new EditText(this);
		if (getValue() != null && !getValue().isEmpty())
		{
			tb.setText(getValue());
		}
		tb.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{ setValue(charSequence.toString()); }
			@Override
			public void afterTextChanged(Editable editable) { }
		});
		return tb;
	}
	private View createInt()
	{
		final EditText tb = new EditText(this);
		// Text scrolls sideways instead of wrapping.
		tb.setHorizontallyScrolling(true);
		tb.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (getValue() != null && !getValue().isEmpty())
		{
			// The trailing space exists only in the field; edits store the field text trimmed.
			tb.setText(getValue() + " ");
		}
		tb.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{ setValue(charSequence.toString().trim()); }
			@Override
			public void afterTextChanged(Editable editable) { }
		});
		return tb;
	}
	private View createNumber()
	{
		final EditText tb = new EditText(this);
		tb.setHorizontallyScrolling(true);
		tb.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		if (getValue() != null && !getValue().isEmpty())
		{
			// Same as createInt: the space is only shown, and edits store the text trimmed.
			tb.setText(getValue() + " ");
		}
		tb.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{ setValue(charSequence.toString().trim()); }
			@Override
			public void afterTextChanged(Editable editable) { }
		});
		return tb;
	}
	/**
	 * Adds one radio button per item, in the map's iteration order. The tag holds the key, the
	 * text holds the label, and the key is what gets stored. getId is read after addView, once the
	 * group has given the button an id, so the button whose key equals the value can be checked.
	 */
	private View createSelectList()
	{
		int selected = -1;
		final FormListControl lc = (FormListControl)control;
		final RadioGroup rg = new RadioGroup(this);
		RadioButton b = null;
		for (Map.Entry<String, String> entry : lc.getItems().entrySet())
		{
			b = new RadioButton(this);
			b.setTag(entry.getKey());
			b.setText(entry.getValue());
			rg.addView(b);
			if (getValue() != null && getValue().equals(entry.getKey())) 
				{ selected = b.getId(); }
		}
		// When no key matches, selected stays -1 and nothing is checked.
		if (selected > 0) { rg.check(selected); }
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId)
			{
				final View v = radioGroup.findViewById(checkedId);
				if (v != null)
				{
					final Object o = v.getTag();
					if (o != null)
					{
						// The tag, which is the item key, becomes the value; a tap on another
						// button replaces it.
						final String s = o.toString();
						setValue(s);
					}
				}
			}
		});
		return rg;
	}
	/**
	 * Adds one checkbox per item, tagged with its key. A box starts checked when its key is among
	 * the ';'-separated parts of the stored value, so a stored "a;c" checks the boxes keyed a and
	 * c.
	 */
	private View createMultiSelectList()
	{
		final FormListControl lc = (FormListControl)control;
		final LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// collects the tags of all checked boxes as a ';'-separated value
		final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
			{
				String v = "";
				// The parent is the layout built below, whose children are all CheckBoxes, so the
				// cast holds.
				LinearLayout p = (LinearLayout)compoundButton.getParent();
				for (int index = 0; index < p.getChildCount(); index++)
				{
					CompoundButton child = (CompoundButton)p.getChildAt(index);
					if (child != null && child.isChecked())
					{
						v = v + ";" + child.getTag().toString();
					}
				}
				// Drops the leading ';': with a and c checked, v goes from ";a;c" to "a;c". With
				// none checked the value becomes null.
				if (v != null && !v.isEmpty()) { v = v.substring(1); }
				else { v = null; }
				setValue(v);
			}
		};
		for (Map.Entry<String, String> entry : lc.getItems().entrySet())
		{
			final CheckBox b = new CheckBox(this);
			b.setText(entry.getValue());
			b.setTag(entry.getKey());
			if (getValue() != null && Arrays.asList(getValue().split(";")).contains(entry.getKey()))
				{ b.setChecked(true); }
			// The listener is attached after setChecked, so restoring the checked state does not
			// rewrite the value.
			b.setOnCheckedChangeListener(listener);
			layout.addView(b);
		}
		return layout;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate in place of the intent's value.
		outState.putString("value", getValue());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.control_open, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.befund_open_exit: 
				// Ends the screen through the overridden finish, which returns the value.
				finish();
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The caller therefore stores the value even when it was not changed, and a null value is sent
	 * as it is.
	 */
	@Override
	public void finish()
	{
		Intent i = new Intent();
		i.setAction(getIntent().getAction());
		i.putExtra("id", control.getId());
		i.putExtra("value", getValue());
		setResult(RESULT_OK, i);
		super.finish();
	}
}
