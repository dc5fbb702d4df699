/*
 * Reports device capabilities: hasVoiceIntent always returns false, while isIntentAvailable asks
 * the package manager for default activities that match an action and counts those other than one
 * excluded activity.
 */
package at.evlaza.mobba.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class DeviceHelper {
	public static boolean hasVoiceIntent()
	{
		return false;
	}
	
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> lResolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    int iCount = 0;
	    
	    // the hands-free voice search activity does not count as a usable handler
	    for(ResolveInfo resolveInfo : lResolveInfo)
	    {
	    	if (!resolveInfo.activityInfo.name.equals("com.google.android.voicesearch.handsfree.HandsFreeActivity"))
	    	{
	    		iCount++;
	    	}
	    }

	    // True once at least one handler remains; for example, two matches where one is the
	    // excluded activity leave a count of 1.
	    return iCount > 0;
	}
}
