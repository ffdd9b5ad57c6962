/*
 * Stand-in for the SUNMI dual-screen SDK's preference helper (the T1 customer display): it keeps
 * the packet ids of the files already sent to the display.
 */
package sunmi.dsc.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("sunmi_ds", Context.MODE_PRIVATE);
	}

	/** -1 when the key is absent. */
	public static long getLong(Context context, String key) {
		return preferences(context).getLong(key, -1);
	}

	public static void put(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).commit();
	}

	public static void clearByKey(String key, Context context) {
		preferences(context).edit().remove(key).commit();
	}
}
