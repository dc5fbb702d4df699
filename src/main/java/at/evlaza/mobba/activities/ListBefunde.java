/*
 * Shows the stored Befund records in a filterable list and links to the other screens. A tap opens
 * a record in OpenBefund. The menu starts a new record from ListForms, shows a login dialog, shows
 * Info, or asks the service for form updates. The list and its search watcher are rebuilt in every
 * onResume, so records saved or deleted elsewhere appear on return. Update sends the stored
 * credentials through MobbaServiceAsync and hands over this activity, which implements
 * OnTaskCompleted; onTaskCompleted shows the outcome in an UpdateDialog.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.dal.BefundRepo;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.dal.SettingsRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.Settings;
import at.evlaza.mobba.proxy.MobbaServiceAsync;
import at.evlaza.mobba.proxy.OnTaskCompleted;
import at.evlaza.mobba.proxy.messages.FormUpdateRequest;
import at.evlaza.mobba.proxy.messages.FormUpdateResponse;
import at.evlaza.mobba.ui.BefundListAdapter;
import at.evlaza.mobba.ui.LoginDialog;
import at.evlaza.mobba.ui.UpdateDialog;

import java.util.ArrayList;

public class ListBefunde extends Activity implements OnTaskCompleted
{

	private SearchView sView = null;
	/**
	 * Each bindList replaces this with the repository's current list, and the new adapter is built
	 * on it.
	 */
	private ArrayList<Befund> bflist = new ArrayList<Befund>();
	private ListView lv = null;
	/**
	 * Kept so the next bindList can detach the old watcher from the search field before adding a
	 * new one.
	 */
	private TextWatcher searchWatcher = null;
	private BefundRepo befundRepo = BefundRepo.getInstance();
	private FormRepo formRepo = FormRepo.getInstance();
	private SettingsRepo settingsRepo = SettingsRepo.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.befund_list);

		// OnOpen reads this registered activity back as the context of its Intent.
		Adam.GetInstance().SetStartActivity(this);
	}

	/**
	 * Runs from onResume, so it runs on the first show and on each return. It builds a fresh
	 * adapter over the repository's list and wires the click and search handlers to that adapter.
	 */
	private void bindList()
	{
		lv = (ListView) findViewById(R.id.befund_list);
		bflist = befundRepo.Befunde();

		final BefundListAdapter adapter = new BefundListAdapter(this, bflist);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				// load selected befund
				// The item is read through the ListView, not by indexing bflist, so the adapter
				// decides which Befund sits at the clicked position.
				final Befund bf = (Befund)lv.getItemAtPosition(position);

				OnOpen(bf);
			}
		});
		final EditText ed = (EditText) findViewById(R.id.befund_list_search);
		// The watcher of the previous resume filters an adapter that is gone, so it is replaced.
		ed.removeTextChangedListener(searchWatcher);
		searchWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count)
			{
				// Typing narrows the list through the adapter's own filter, which does the
				// matching.
				adapter.getFilter().filter(charSequence);
			}

			@Override
			public void afterTextChanged(Editable editable) { }
		};
		ed.addTextChangedListener(searchWatcher);
	}

	@Override
	public void onBackPressed()
	{
		final Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	@Override
	protected void onResume() 
	{
		bindList();

		super.onResume();
	}

	private final void OnOpen(Befund befund)
	{
		// The Befund goes as a serializable extra under "befund", the key OpenBefund reads.
		final Intent i = new Intent(Adam.GetInstance().GetStartActivity(), OpenBefund.class);
		i.putExtra("befund", befund);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.befund_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i = null;
		switch(item.getItemId())
		{
		case R.id.befund_list_menu_add:
			i = new Intent(this, ListForms.class);
			startActivity(i);
			break;
		case R.id.befund_list_menu_settings:
			LoginDialog ld = new LoginDialog();
			ld.show(getFragmentManager(), "LoginDialog");
			break;
		case R.id.befund_list_menu_info:
			i = new Intent(this, Info.class);
			startActivity(i);
			break;
		case R.id.befund_list_menu_update:
			Update();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds a FormUpdateRequest from the user name and password in the stored Settings and passes
	 * it to the service's execute. The service was given this activity, which implements
	 * OnTaskCompleted.
	 */
	public void Update()
	{
		// create service and send request
		final MobbaServiceAsync service = new MobbaServiceAsync(this, this);
		final Settings s = settingsRepo.LoadSettings();
		final FormUpdateRequest request = new FormUpdateRequest(s.getUserName(), s.getPassword());

		service.execute(request);
	}

	@Override
	public void onTaskCompleted(Object o) 
	{
		// Only an object of exactly FormUpdateResponse, or null from a failed call, opens the
		// dialog. Any other result type, including a subclass, is ignored.
		if (o == null || o.getClass().equals(FormUpdateResponse.class))
		{
			// For a null result f stays null, and UpdateDialog receives null.
			final FormUpdateResponse f = (FormUpdateResponse)o;
			final UpdateDialog ud = new UpdateDialog(f);
			ud.show(getFragmentManager(), "UpdateDialog");
		}
	}
}
