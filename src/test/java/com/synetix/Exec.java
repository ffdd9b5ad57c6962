package com.synetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

/**
 * Calls a plugin of the activity's Cordova plugin manager as cordova.exec does (PluginManager.exec),
 * and keeps each result the plugin sends back.
 */
public class Exec extends CallbackContext {
	public final List<PluginResult> results = new CopyOnWriteArrayList<PluginResult>();
	private static int lastId = 0;

	private Exec(CordovaWebView webView) {
		super("Exec" + (++lastId), webView);
	}

	@Override
	public void sendPluginResult(PluginResult pluginResult) {
		if (!isFinished())
			results.add(pluginResult);
		super.sendPluginResult(pluginResult);
	}

	/** The Cordova web view that CordovaActivity shows (its view id is 100). */
	public static CordovaWebView webView(Activity activity) {
		return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
	}

	public static Exec call(Activity activity, String service, String action, String rawArgs) {
		CordovaWebView webView = webView(activity);
		Exec callback = new Exec(webView);
		CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
		try {
			if (!plugin.execute(action, rawArgs, callback))
				callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
		} catch (JSONException e) {
			callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		} catch (Exception e) {
			callback.error(e.getMessage());
		}
		return callback;
	}

	/** Idles the main looper until the callback is done or the time passes. */
	public Exec await(long millis) {
		return await(Integer.MAX_VALUE, millis);
	}

	/** Idles the main looper until count results, or the last one, have come, or the time passes. */
	public Exec await(int count, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!isFinished() && results.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	public PluginResult last() {
		return results.get(results.size() - 1);
	}

	public static String describe(PluginResult result) {
		return PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage();
	}
}
