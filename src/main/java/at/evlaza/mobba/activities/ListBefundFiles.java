/*
 * Keeps a Befund's list of files while the screen is open and adds media picked or recorded on the
 * device. onCreate takes the list from the "files" extra and a menu item starts a pick.
 * onActivityResult turns the returned content Uri into a BefundFile, and finish sends the whole
 * list back.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;
import at.evlaza.mobba.models.BefundFile;
import at.evlaza.mobba.ui.ImageListAdapter;
import at.evlaza.mobba.util.DeviceHelper;

import java.util.ArrayList;

/**
 * Shows the files of a Befund and adds media picked on the device. The request code of each pick
 * is the BefundFile type it adds. The list always goes back to the caller from finish().
 */
public class ListBefundFiles extends Activity
{
	public ArrayList<BefundFile> Files = new ArrayList<BefundFile>();
	private ImageListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.befund_files);

		Adam.GetInstance().SetStartActivity(this);

		// Without the extra, Files stays the empty list it was created with.
		final ArrayList<BefundFile> files = (ArrayList<BefundFile>)getIntent().getSerializableExtra("files");
		if (files != null)
		{
			Files = files;
		}
		adapter = new ImageListAdapter(this);
		((GridView)findViewById(R.id.befund_files_grid)).setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.befund_files, menu);
		// The voice item is hidden where DeviceHelper.hasVoiceIntent() is false, so no recording
		// can be started from this menu there.
		menu.findItem(R.id.befund_files_add_voice).setVisible(DeviceHelper.hasVoiceIntent());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.befund_files_add_image:
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), BefundFile.IMAGE);
				break;
			case R.id.befund_files_add_video:
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), BefundFile.MOVIE);
				break;
			case R.id.befund_files_add_voice:
				startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), BefundFile.VOICE);
				break;
			default: break;
		}
		// Returns true for every item, unknown ones included, so the menu event always counts as
		// handled.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cancelled picks and results without a Uri add nothing.
		if (resultCode == RESULT_OK && data != null && data.getData() != null)
		{
			final Uri uri = data.getData();
			final BefundFile f = new BefundFile();
			// The request code is the type: a pick started with BefundFile.IMAGE comes back as an
			// IMAGE file.
			f.setTyp(requestCode);
			f.setUri(uri);
			f.setName(uri.getLastPathSegment());
			Files.add(f);
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish()
	{
		final Intent i = new Intent();
		// The list goes back with RESULT_OK however the screen closes.
		i.putExtra("files", Files);
		setResult(RESULT_OK, i);
		super.finish();
	}
}
