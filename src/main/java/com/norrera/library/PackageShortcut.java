/*
 * Adds a launcher shortcut for one activity of a given package, at most once per class name. The
 * constructor does all the work: it resolves the activity for its label and the application icon,
 * and builds a context for the target package. It then broadcasts the launcher's install-shortcut
 * intent from that context and records "Y" under the class name in private preferences, so later
 * constructions skip the whole step.
 */
package com.norrera.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.util.Log;

public class PackageShortcut {
	String TAG="PackageShortcut";
	public PackageShortcut(Context context,String PackageName,String className) {
	   	final String SHORTCUT_SETTING_FILE = "Shourtcut";
	   	SharedPreferences settings = context.getSharedPreferences(SHORTCUT_SETTING_FILE, Context.MODE_PRIVATE);
	    
		// An empty value means no shortcut was recorded for this class name yet; the key is the
		// class name alone, so the same class name under two packages shares one flag.
		String flag =settings.getString(className, "");
		if(flag.length()==0){
	    	Intent ii = new Intent();
		    ii.setComponent(new ComponentName(PackageName, className));
		    PackageManager pm = context.getPackageManager();
		    ResolveInfo ri = pm.resolveActivity(ii, 0);
		    // Nothing is recorded on this path, so a later construction tries again once the
		    // activity can be resolved.
		    if (ri == null)
		    	return;
		    String shortcutName = ri.loadLabel(pm).toString();
		    String activityName=ri.activityInfo.name;
		    int iconId = ri.activityInfo.applicationInfo.icon;

		    // The icon id refers to the target package's resources, so the icon resource must be
		    // built from that package's context; a null context skips the shortcut without
		    // recording it.
		    Context targetContext = createPackageContext(context, PackageName);
		    
		    if (targetContext != null) {
		    	Intent.ShortcutIconResource sir = Intent.ShortcutIconResource
			            .fromContext(targetContext, iconId);
			    installShortcut(targetContext,PackageName,activityName,shortcutName, sir);
			    settings.edit().putString(className, "Y").commit();
		    }
	    }
	}

	private void installShortcut(Context targetContext,String PackageName,String ActivityName,String name,
	                             Parcelable icon) {
	 
	    Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
	 
	    ComponentName cn = new ComponentName(PackageName,ActivityName);
	    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN)
	            .setComponent(cn);
	    
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
	    shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
	    shortcut.putExtra("duplicate", false);
	 
	    targetContext.sendBroadcast(shortcut);
	}

	private Context createPackageContext(Context packageContext,
            String packageName) {
	    Context context = null;
	    try {
	        context = packageContext.createPackageContext(packageName,
	                Context.CONTEXT_IGNORE_SECURITY
	                        | Context.CONTEXT_INCLUDE_CODE);
	    } catch (PackageManager.NameNotFoundException e) {
		   Log.i(TAG, "createPackageContext(): "+e.getStackTrace());
	    }
	    return context;
	
	}

}
