/*
 * Cordova plugin that routes named actions from the web layer to device services: receipt printing
 * over network sockets, USB, a serial port or a built-in SUNMI printer, a log writer, a beep, a
 * logo image, locale and model queries, and customer-display broadcasts. execute sets up shared
 * state on its first call, then answers each action through the given callback. Printing actions
 * first send a kept NO_RESULT so the printer objects can answer later on the same callback. The
 * latest callback is kept in _callback, and MyReceiver pushes screen broadcasts to it.
 */
package com.norrera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.synetix.SyneTixActivity;
import com.norrera.SUNMI.SunmiPrinter;
import com.norrera.library.SerialPrinter;
import com.norrera.library.SocketPrinter;
import com.norrera.library.USBPrinter;
import com.norrera.library.beep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class BCC extends CordovaPlugin {

	/**
	 * Callback of the most recent execute call of any action; MyReceiver answers screen broadcasts
	 * on it, so they reach whichever action ran last.
	 */
	CallbackContext _callback;
	private LogWriter logWriter;
	/**
	 * Twelve socket printers created on the first network print; jobs rotate through them by
	 * printTimes, so several jobs can be in flight on separate objects.
	 */
	private SocketPrinter myPrinter[] = null;
	private USBPrinter usbPrinter = null;
	private SerialPrinter comPrinter = null;

	private SunmiPrinter sunmiPrinter = null;

	/**
	 * Counts network print jobs; each job uses slot printTimes modulo 12, e.g. the 14th job
	 * (printTimes 13) goes to slot 1.
	 */
	int printTimes = 0;
	String dev = "";

	String TAG = "web console";
	Context context = null;

	/**
	 * Returns SyneTix/logo.bmp re-encoded as a PNG data URL, or null when the file does not exist.
	 */
	private String logo() {
		String b64 = null;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SyneTix";
		File file = new File(path + "/logo.bmp");
		if (file.exists()) {
			Bitmap bitmap = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try (FileInputStream in = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				e.printStackTrace();
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect; the bitmap was decoded as
			// ARGB_8888, which keeps the alpha channel.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bm = baos.toByteArray();
			// Base64.DEFAULT wraps its output into lines, so the data URL can contain newline
			// characters.
			b64 = "data:image/png;base64," + Base64.encodeToString(bm, Base64.DEFAULT);
		}

		return b64;
	}

	/**
	 * Returns true for LogWriter and each action that answered. Unknown actions, exceptions and the
	 * fall-through branches return false, because success is never set to true. An exception first
	 * answers an error with its message.
	 */
	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callback) throws JSONException {
		boolean success = false;
		_callback = callback;

		try {
			// The application context, beep and the screen receiver are set up only on the first call.
			if (context == null) {
				context = cordova.getActivity().getApplicationContext();
				beep.initial(context);
				context.registerReceiver(new MyReceiver(), new IntentFilter("com.norrera.synetix2"));
			}

			if (action.equals("LogWriter")) {
				PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
				pr.setKeepCallback(true);

				// The LogWriter is created once; each call gives it its own callback, which a write answers.
				// "lastday" deletes old logs; otherwise "data" is appended to today's file.
				if (logWriter == null)
					logWriter = new LogWriter(callback);
				logWriter._callback = callback;

				JSONObject json = args.optJSONObject(0);

				// A JSON object with both keys is treated only as a delete; without an object at
				// index 0, json is null and the call throws, which the outer catch answers as an
				// error.
				if (json.has("lastday")) {
					String lastday = json.optString("lastday");
					logWriter.del(lastday);
				} else if (json.has("data")) {
					String today = json.optString("today");
					String data = json.optString("data");
					logWriter.write(today, data);
				}
				return true;
			} else if (action.equals("KDS")) {
				// Launches the app registered under that package if it is installed; the call
				// succeeds either way.
				Intent mIntent = cordova.getActivity().getPackageManager()
						.getLaunchIntentForPackage("com.norrera.kds");
				if (mIntent != null) {
					cordova.getActivity().startActivity(mIntent);
				}
				callback.success();
				return true;
			} else if (action.equals("beep")) {
				beep.play();
				callback.success();
				return true;
			} else if (action.equals("logo")) {
				callback.success(logo());
				return true;
			} else if (action.equals("getLocaleName")) {
				String locale = Locale.getDefault().toString();

				// zh_HK is reported as zh_TW, so both locales give the web layer the same name.
				if (locale.equals("zh_HK"))
					locale = "zh_TW";

				callback.success(locale);
				return true;
			} else if (action.equals("getDeviceModel")) {
				callback.success(Build.MODEL);
				return true;
			} else if (action.equals("queryUSBDevices")) {
				if (usbPrinter == null)
					usbPrinter = new USBPrinter(cordova);
				// The USB printer answers later through this callback, so a kept NO_RESULT holds
				// it open.
				usbPrinter.queryUsbDeviceInfo(callback);

				PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
				pr.setKeepCallback(true);
				callback.sendPluginResult(pr);
				return true;
			} else if (action.equals("sendUSBPrinter")) {
				JSONObject json = args.optJSONObject(0);
				// Without an object at index 0 this branch falls through and execute returns false
				// without answering.
				if (json != null) {
					PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
					pr.setKeepCallback(true);
					callback.sendPluginResult(pr);

					String data = json.optString("data");
					int VID = json.optInt("VID");
					int PID = json.optInt("PID");
					String SN = json.optString("SN");

					String ICS = json.optString("ICS");
					String ENCODE = "";

					if (json.optString("ENCODE").length() > 0)
						ENCODE = json.optString("ENCODE");

					if (usbPrinter == null)
						usbPrinter = new USBPrinter(cordova);
					usbPrinter.send(callback, VID, PID, SN, data, ICS, ENCODE, cordova.getActivity());
					return true;
				}
			} else if (action.equals("sendPrinter")) {
				JSONObject json = args.optJSONObject(0);
				if (json != null) {
					PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
					pr.setKeepCallback(true);
					callback.sendPluginResult(pr);

					String ip = json.optString("ip");
					String data = json.optString("data");

					// Port defaults to 9100 when missing or empty; a non-numeric port makes
					// Integer.parseInt throw at the send, and the outer catch answers that as an
					// error on the same kept callback.
					String port = "9100";
					if (json.optString("port").length() > 0)
						port = json.optString("port");

					String ICS = json.optString("ICS");
					String openDrawer = json.optString("openDrawer");

					String ENCODE = "";

					if (json.optString("ENCODE").length() > 0)
						ENCODE = json.optString("ENCODE");

					// The ip field selects the transport: COM1 goes to the serial printer, SUNMI
					// to the built-in printer, and any other value is treated as a network
					// address.
					if (ip.equals("COM1")) {
						if (comPrinter == null)
							comPrinter = new SerialPrinter(cordova);
						comPrinter.send(callback, data, openDrawer, ENCODE);
					} else if (ip.equals("SUNMI")) {
						// On a T2lite, jobs with empty data are still passed on, while any
						// non-empty data answers an error naming the model.
						if (Build.MODEL.equals("T2lite") && data.length() > 0) {
							callback.error(Build.MODEL + " 沒有印表機");
							return false;
						}

						if (sunmiPrinter == null)
							sunmiPrinter = new SunmiPrinter(cordova);

						sunmiPrinter.send(callback, data, ICS, openDrawer, ENCODE);
					} else {
						if (myPrinter == null) {
							myPrinter = new SocketPrinter[] { new SocketPrinter(cordova), new SocketPrinter(cordova),
									new SocketPrinter(cordova), new SocketPrinter(cordova), new SocketPrinter(cordova),
									new SocketPrinter(cordova), new SocketPrinter(cordova), new SocketPrinter(cordova),
									new SocketPrinter(cordova), new SocketPrinter(cordova), new SocketPrinter(cordova),
									new SocketPrinter(cordova) };
						}
						myPrinter[printTimes % myPrinter.length].send(callback, ip, Integer.parseInt(port), data, ICS,
								openDrawer, ENCODE);

						printTimes++;
					}

					return true;
				}
			} else if (action.equals("SUNMI.SN")) {
				try {
					@SuppressWarnings("rawtypes")
					Class rc = Class.forName("android.os.SystemProperties");
					@SuppressWarnings("unchecked")
					Method m = rc.getMethod("get", String.class);
					String sn = (String) m.invoke(rc, "ro.serialno");

					callback.success(sn);
					Log.i(TAG, "序號：" + sn);

					// On a T2mini the serial lookup also sends the com.norrera.lcd broadcast.
					if (Build.MODEL.indexOf("T2mini") > -1) {
						Intent it = new Intent("com.norrera.lcd");
						cordova.getActivity().sendBroadcast(it);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals("SUNMI.A2D")) {
				JSONObject json = args.optJSONObject(0);
				if (json != null) {
					// On a T2 the JSON goes to the activity's presentation screen; on other models
					// it is broadcast, with the action chosen by whether the model name contains
					// T2mini.
					if (Build.MODEL.equals("T2")) {
						SyneTixActivity.screenPresentation.execScript(json);
					} else {
						Intent it = new Intent(
								Build.MODEL.indexOf("T2mini") > -1 ? "com.norrera.lcd" : "com.norrera.sunmi_t1.a2d");

						@SuppressWarnings("unchecked")
						Iterator<String> iter = json.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							// Every value is sent as a string extra, e.g. {"amount":12} becomes
							// the extra amount = "12".
							String s = json.optString(key);
							Log.i(TAG, key + ": " + s);
							it.putExtra(key, s);
						}

						cordova.getActivity().sendBroadcast(it);
					}

					callback.success();
					return true;
				}
			}

		} catch (Exception e) {
			// String.valueOf turns a null exception message into the text "null".
			Log.i("Plugin BCC", String.valueOf(e.getMessage()));
			callback.error(String.valueOf(e.getMessage()));
		}

		return success;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Registered once in execute for com.norrera.synetix2; only broadcasts that carry a screen
	 * extra are forwarded.
	 */
	public class MyReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	      Log.i(TAG, "onReceive");

	      if (intent.hasExtra("screen")) {
	        int screen = intent.getIntExtra("screen", 0);
	        Log.i(TAG, "Screen: " + screen);

	        JSONObject jsonObject = new JSONObject();
	        try {
	          jsonObject.put("screen", screen);
	        } catch (JSONException e) {
	          e.printStackTrace();
	        }
	        
	        // Sends OK with the screen number, e.g. {"screen":2}, on whichever callback the last
	        // execute call stored.
	        _callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, jsonObject));
	      }
	    }
	  }
}
