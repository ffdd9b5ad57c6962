package com.valdaza.freakdev;

import android.util.Log;

import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a web socket for the URL passed from JavaScript.
 */
public class WebSocketFactory extends CordovaPlugin {

	/**
	 * Every action opens a socket. NO_RESULT with keepCallback leaves the callback open for later
	 * socket events. A bad URL answers an error, and missing options send nothing, yet both return
	 * true.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		JSONObject options = args.optJSONObject(0);
		if (options != null) {
			PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
			pr.setKeepCallback(true);
			callbackContext.sendPluginResult(pr);

			String url = options.optString("url");
			try {
				new GapWebSocket(callbackContext, url);
			} catch (URISyntaxException e) {
				Log.i("Web Console", e.getMessage());
				callbackContext.error(e.getMessage());
			}
		}
		return true;
	}
}
