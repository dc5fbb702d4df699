/*
 * Edits one Befund: it shows the record's name and its form's controls, and opens OpenControl or
 * ListBefundFiles for a result. Each returned value or file list is written into the Befund and
 * saved at once. The Form comes with the intent from ListForms, or it is looked up by the Befund's
 * form version, id and language. onResume swaps in the stored copy and rebinds the list. Back and
 * the exit item save and return to ListBefunde; delete asks first.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.dal.BefundRepo;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.BefundFile;
import at.evlaza.mobba.models.BefundValue;
import at.evlaza.mobba.models.Form;
import at.evlaza.mobba.models.FormControl;
import at.evlaza.mobba.models.FormListControl;
import at.evlaza.mobba.ui.ControlListAdapter;

import java.util.ArrayList;

public class OpenBefund extends Activity
{
	/**
	 * Request codes that let onActivityResult tell a file list result from a control value result.
	 */
	final private int FILE_REQUEST = 1;
	final private int CONTROL_REQUEST = 2;
	private Befund befund = null;
	private Form form = null;
	private Intent i = null;

	private BefundRepo befundRepo = BefundRepo.getInstance();
	private FormRepo formRepo = FormRepo.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.befund_open);

		Adam.GetInstance().SetStartActivity(this);

		try
		{
			i = getIntent();
			befund = (Befund)i.getSerializableExtra("befund");
			form = (Form)i.getSerializableExtra("form");
			// ListBefunde sends only the Befund, so the form is looked up in the repository.
			if (form == null)
			{
				form = formRepo.GetForm(befund.getFormVersion(), befund.getFormId(), befund.getFormLang());
			}
			
			if (form != null)
			{
				final EditText tbName = (EditText)findViewById(R.id.befund_open_name);
				String name = befund.getName();
				// An empty name is filled from the form name. A null name throws here, and the
				// catch below logs it, leaving the screen unbound.
				if (name.isEmpty())
					{ 
						name = form.getName(); 
						befund.setName(name);
					}
				tbName.setText(name);
				// Each keystroke updates the in-memory name, which reaches storage only through a
				// later Save.
				tbName.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count)
						{ befund.setName(charSequence.toString()); }
					@Override
					public void afterTextChanged(Editable editable) { }
				});
				Bind();
    	}
			else { Log.e(getClass().getName(), "Form wurde nicht übergeben."); }
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "Befund konnte nicht geöffnet werden.", e);
		}
	}

	/**
	 * Builds a new ControlListAdapter over the current form and Befund. It is called from onCreate
	 * and again after onResume reloads the Befund, so the adapter wraps the current instance.
	 */
	private void Bind()
	{
		final ListView lv = (ListView)findViewById(R.id.befund_controllist);
		final ControlListAdapter cl = new ControlListAdapter(lv, form, befund);
		lv.setAdapter(cl);
		lv.setClickable(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Log.d(getClass().getName(), "clicked...");
				// The adapter is read from the view, so the click works on whichever adapter the
				// latest Bind set.
				final ControlListAdapter cl = (ControlListAdapter)adapterView.getAdapter();
				if (cl != null)
				{
					final Object o = cl.getItem(position);
					// Exact class checks: only plain FormControl or FormListControl items open an
					// editor, and other row items are ignored.
					if(o.getClass().equals(FormControl.class) || o.getClass().equals(FormListControl.class))
					{
						final FormControl fc = (FormControl)o;
						// The current value is sent along; OpenControl returns the control id and
						// the edited value, which onActivityResult stores.
						final String value = cl.getValue(fc.getId());
						final Intent intent = new Intent(OpenBefund.this, OpenControl.class);
						intent.putExtra("control", fc);
						intent.putExtra("value", value);
						OpenBefund.this.startActivityForResult(intent, CONTROL_REQUEST);
					}
				}
			}
		});
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (befund != null)
		{
			// The intent copy is replaced by the stored one when it exists, keeping the name typed
			// here, which is saved only with the Befund. A Befund that was never saved keeps its
			// in-memory instance.
			final Befund b = befundRepo.Load(befund.getIdentifier());
			if (b != null)
				{ 
					b.setName(befund.getName());
					befund = b;
					// onActivityResult runs before onResume, so a value saved there is already in
					// the reloaded Befund.
					Bind();
				}
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void onBackPressed()
	{
		// OnSave both saves and starts ListBefunde; only then super finishes this activity.
		if (OnSave())
			super.onBackPressed();
	}
	/**
	 * Returns false without navigating when Save or NavigateBack throws, and the error is logged.
	 */
	private boolean OnSave()
	{
		try
		{
			befundRepo.Save(befund);
			NavigateBack();
			return true;
		}
		catch (Exception e)
		{
			Log.e(getClass().getName(), "Befund konnte nicht gespeichert werden.", e);				
			return false;
		}
	}
	private void OnDelete()
	{
		new AlertDialog.Builder(this)
			.setTitle(R.string.befund_open_delete_dialog_title)
      .setMessage(R.string.befund_open_delete_dialog_message)
      .setPositiveButton(R.string.befund_open_delete_dialog_yes, new DialogInterface.OnClickListener() 
      {
      	@Override
      	public void onClick(DialogInterface dialog, int whichButton)
      	{
      		// The Befund is deleted without saving first, then the list screen is brought back.
      		befundRepo.Delete(befund);
      		NavigateBack();
      	}
      })
      .setNegativeButton(R.string.befund_open_delete_dialog_no, null)
      .show();
	}
	private void NavigateBack()
	{
		// Returns to the ListBefunde below, closing this screen, instead of starting another one.
		final Intent i = new Intent(this, ListBefunde.class);
		// With CLEAR_TOP and SINGLE_TOP, an existing ListBefunde in the task is reused and every
		// activity above it is finished. Its onResume then rebinds the list.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);			
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.befund_open, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;
		switch(item.getItemId())
		{
			case R.id.befund_open_exit: 
				// No finish here: the flags in NavigateBack close this screen when ListBefunde is
				// below it.
				OnSave();
				break;
			case R.id.befund_open_delete: 
				OnDelete();
				break;
			case R.id.befund_open_files: 
				i = new Intent(this, ListBefundFiles.class);
				i.putExtra("files", befund.getFiles());
				startActivityForResult(i, FILE_REQUEST);
				break;
			case R.id.befund_open_send: 
				// The in-memory Befund is sent, including edits not yet saved.
				i = new Intent(this, UploadBefund.class);
				i.putExtra("befund", befund);
				startActivity(i);
				break;
			default: break;
		}
	  return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode== RESULT_OK)
		{
			switch(requestCode)
			{
				case FILE_REQUEST :
				{
					final ArrayList<BefundFile> files = (ArrayList<BefundFile>)data.getSerializableExtra("files");
					befund.setFiles(files);
					// Each returned result is saved at once, not only when leaving.
					befundRepo.Save(befund);
				} break;
				case CONTROL_REQUEST:
				{
					saveControlValue(data.getStringExtra("id"), data.getStringExtra("value"));
					befundRepo.Save(befund);
				} break;
				default: break;
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Finds the BefundValue with the given id and sets its value, or appends a new one. With
	 * values [a=1], id a and value 2 give [a=2], while id b gives [a=1, b=2]. On duplicate ids the
	 * last match is updated. A null id never matches, so it appends. A null value is stored as it
	 * is.
	 */
	private void saveControlValue(final String id, final String value)
	{
		BefundValue bv = null;
		final ArrayList<BefundValue> values = befund.getValues();

		for (BefundValue v:values)
		{
			if (v.getId() != null && v.getId().equals(id))
			{
				bv = v;
			}
		}
		if (bv == null)
		{ 
			bv = new BefundValue(id);
			bv.setValue(value);
			values.add(bv);
		}
		else
		{
			bv.setValue(value);
		}
		befund.setValues(values);
		updateControlList();
	}	
	private void updateControlList()
	{
		final ListView lv = (ListView)findViewById(R.id.befund_controllist);
		final ControlListAdapter cl = (ControlListAdapter)lv.getAdapter();
		cl.notifyDataSetChanged();
	}
}
