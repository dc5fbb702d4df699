/*
 * Shows the about screen and fills its version line with the info_version string, given the
 * installed package's version name. When the package can't be found, the error is logged and the
 * line keeps the layout's text.
 */
package at.evlaza.mobba.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import at.evlaza.mobba.R;
import at.evlaza.mobba.bll.Adam;

/**
 * About screen: the app's name and version.
 */
public class Info extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		Adam.GetInstance().SetStartActivity(this);

		try
		{
			final String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			((TextView)findViewById(R.id.info_version)).setText(getString(R.string.info_version, version));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(getClass().getName(), "Version konnte nicht gelesen werden.", e);
		}
	}
}
