/*
 * Lists the available forms by name. Tapping one opens OpenBefund with a new Befund that carries
 * the form's id, language and version, plus the Form itself. The forms array is read once per
 * activity instance, and the rows are built from it in the same order, so a row position indexes
 * the array directly.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.dal.FormRepo;
import at.evlaza.mobba.models.Befund;
import at.evlaza.mobba.models.Form;

import java.util.ArrayList;

public class ListForms extends Activity
{
	private ListView mainListView;
	private ArrayAdapter<String> listAdapter;
	private FormRepo formRepo = FormRepo.getInstance();
	/**
	 * Field initializers run in declaration order, so formRepo is set before this call uses it.
	 */
	private final Form[] forms = formRepo.GetForms();

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forms_list);

		final ArrayList<String> slist = new ArrayList<String>();
		Adam.GetInstance().SetStartActivity(this);

		for (Form f:forms)
		{
			slist.add(f.getName());
		}
		mainListView = (ListView) findViewById(R.id.forms_list);  
		listAdapter = new ArrayAdapter<String>(this, R.layout.forms_list_item, slist);
		mainListView.setAdapter(listAdapter);
		mainListView.setClickable(true);
		mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				// Valid because the adapter holds exactly the names of forms, in array order and
				// unfiltered.
				final Form f = forms[position];
				if (f != null)
				{
					final Intent i = new Intent(ListForms.this, OpenBefund.class);
					final Befund b = new Befund();
					b.setFormId(f.getId());
					b.setFormLang(f.getLanguage());
					b.setFormVersion(f.getVersion());
					i.putExtra("befund", b);
					i.putExtra("form", f);
					ListForms.this.startActivity(i);
				}
			}
		});
	}
}
