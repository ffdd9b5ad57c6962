/*
 * Runs one card-reader transaction through files. execute turns JSON arguments into a DALTEREN.REQ
 * request and an empty DALTEREN.REQ.OK marker. Both are written under the app's files directory
 * and under the ICERINI folder on external storage. execute then hands DALTEREN_exe to the Cordova
 * thread pool. That worker creates a DALTEREN object, polls for a DALTEREN.RES.OK marker, reads
 * DALTEREN.RES and reports its full text through the stored ICallback. mCallback is the state the
 * two share: non-null means a transaction is in flight, and every exit path of the worker clears
 * it so the next execute is accepted.
 */
package dalteren;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import dalteren.dalteren.DALTEREN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.cordova.CordovaInterface;
import org.json.JSONObject;

public class EasyCard {
	DALTEREN mDALTEREN = null;
	private Context mCtx;
	private String TAG = "console-EasyCard";

	CordovaInterface cordova;
	private ICallback mCallback;

	final int timeout = 30;
	final String ICERINI_Path;
	private String mOutputString;
	private String mFinalOutputString;

	boolean _write = false; // write mode

	private String mApplicationPath;

	/**
	 * Fixes both base paths once; later helpers resolve bare file names against them. Stale
	 * DALTEREN_CMAS.rev and .adv files in the files directory are removed here.
	 */
	public EasyCard(final CordovaInterface cordova) {
		this.cordova = cordova;
		this.mCtx = cordova.getActivity();
		mApplicationPath = mCtx.getFilesDir().toString() + "/";

		ICERINI_Path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/ICERINI/";
		createFolder(ICERINI_Path);

		createFolder(mApplicationPath + "BlcFile");
		deleteExistFile(mApplicationPath + "DALTEREN_CMAS.rev");
		deleteExistFile(mApplicationPath + "DALTEREN_CMAS.adv");

	}

	/**
	 * Creates only the last directory level with mkdir, so the parent must already exist; a
	 * failure is not reported.
	 */
	private void createFolder(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			File tDataPath = new File(path);
			if (!tDataPath.exists()) {
				tDataPath.mkdir();
			}
		} else {
			File tDataPath = new File(path);
			if (!tDataPath.exists()) {
				tDataPath.mkdir();
			}
		}
	}

	/**
	 * Only drops the reference to the DALTEREN object; it neither stops a running worker nor
	 * clears mCallback.
	 */
	public void destroy() {
		if (mDALTEREN != null) {
			mDALTEREN = null;
		}
	}

	public void execute(JSONObject args, ICallback callback) {
		// One transaction at a time: the reader's request files and mCallback are shared.
		if (null != mCallback) {
			callback.error("busy");
			return;
		}
		String type;
		String T0400;
		String T3700;
		String T1300;
		String T4100;

		// Missing keys fall back to defaults: type 881999, T0400 0, and empty T3700, T1300 and
		// T4100.
		if (args.has("type")) {
			type = args.optString("type");
		} else {
			type = "881999";
		}

		if (args.has("T0400")) {
			T0400 = args.optString("T0400");
		} else {
			T0400 = "0";
		}

		if (args.has("T3700")) {
			T3700 = args.optString("T3700");
		} else {
			T3700 = "";
		}
		if (args.has("T1300")) {
			T1300 = args.optString("T1300");
		} else {
			T1300 = "";
		}
		if (args.has("T4100")) {
			T4100 = args.optString("T4100");
		} else {
			T4100 = "";
		}

		// Clears the previous request and marker from the files directory only; the ICERINI copies
		// are simply overwritten by writeFile.
		deleteExistFile(mApplicationPath + "DALTEREN.REQ.OK");
		deleteExistFile(mApplicationPath + "DALTEREN.REQ");

		// Claimed before the worker starts, so a second execute arriving meanwhile is refused as
		// busy.
		mCallback = callback;

		mFinalOutputString = "";
		mOutputString = "";

		// Eight positional request values; slots 2 and 3 are always 0, and slot 7 is 1 only for
		// type 296000, otherwise empty.
		String[] sICERReqValue = new String[8];
		sICERReqValue[0] = args.has("T1100") ? args.optString("T1100")
				: "000000";
		sICERReqValue[1] = args.has("hostSerialNumber") ? args
				.optString("hostSerialNumber") : "";
		sICERReqValue[2] = "0";
		sICERReqValue[3] = "0";
		sICERReqValue[4] = args.has("T5501") ? args.optString("T5501") : "0";
		sICERReqValue[5] = args.has("T5591") ? args.optString("T5591") : "";
		sICERReqValue[6] = args.has("T5592") ? args.optString("T5592") : "";
		sICERReqValue[7] = type.equals("296000") ? "1" : "";

		// Create DALTEREN.REQ
		String tempString = TxnPar.createRequestFile(type, T0400,
				sICERReqValue, T4100, T3700, T1300);

		// write mode flag
		_write = args.has("write") && args.optBoolean("write");

		// Write DALTEREN.REQ and DALTEREN.REQ.OK
		writeFile("DALTEREN.REQ", tempString, _write);
		writeFile("DALTEREN.REQ.OK", "");

		// execute returns at once; the result arrives later on a pool thread through the callback.
		cordova.getThreadPool().execute(DALTEREN_exe);

	}

	/**
	 * run is synchronized on this single Runnable, so two pool threads never run it at the same
	 * time.
	 */
	private Runnable DALTEREN_exe = new Runnable() {
		public synchronized void run() {
			// Prevent the old DALTEREN.RES.OK/DALTEREN.RES remain at device when
			// new transaction.
			deleteExistFile(mApplicationPath + "DALTEREN.RES.OK");
			deleteExistFile(mApplicationPath + "DALTEREN.RES");
			// sleep 500 milliseconds.
			int inTime = 0;
			int sleepTime = 500;
			// With timeout 30 and 500 ms steps, the wait gives up after 60 sleeps without seeing
			// the marker.
			int timeOut = 1000 * timeout;

			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.i(TAG, e.getMessage());
				if (null != mCallback) {
					mCallback.error(e.getMessage());
				}
				mCallback = null;
				return;
			}
			// lets begin call DALTEREN
			if (null != mCallback) {
				if (null != mDALTEREN) {
					mDALTEREN = null;
				}

				String uriFolderPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath();

				mDALTEREN = new DALTEREN(mApplicationPath, uriFolderPath, mCtx);

				while (true) {
					// The .OK marker, not DALTEREN.RES itself, signals that the response is ready;
					// it is checked before each sleep.
					File resFile = new File(mApplicationPath + "DALTEREN.RES.OK");
					// 檢查是否存在 DALTEREN.RES.OK
					if (resFile.exists()) {
						break;
					}
					// 等待500ms
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.i(TAG, e.getMessage());
						if (null != mCallback) {
							mCallback.error(e.getMessage());
						}
						mCallback = null;
						return;
					}

					// Only sleep time is counted: after the 60th sleep inTime is 30000 and the
					// timeout fires without one more check.
					inTime += sleepTime;
					// 如過超時，就回報 timeout 錯誤
					if (inTime >= timeOut) {
						if (null != mCallback) {
							mCallback.error("timeout");
						}
						mCallback = null;
						return;
					}
				}
				// write mode: copy DALTEREN.RES to ICERINI
				if (_write) {
					copyFile(mApplicationPath + "DALTEREN.RES", ICERINI_Path
							+ "DALTEREN.RES");
				}
				String[] strTagValue = new String[7];
				if (Looper.myLooper() == null)
					Looper.prepare();
				FileInputStream fin = null;
				StringBuffer sb = new StringBuffer();
				try {
					fin = mCtx.openFileInput("DALTEREN.RES");
					BufferedReader bufReader = new BufferedReader(
							new InputStreamReader(fin, "utf-8"));
					String line;
					while ((line = bufReader.readLine()) != null) {
						sb.append(line + "\n");
					}
				} catch (Exception e) {
					Log.i(TAG, e.getMessage());
					if (null != mCallback) {
						mCallback.error(e.getMessage());
					}
					mCallback = null;
				} finally {
					try {
						// If openFileInput failed, fin is null and this close throws as well;
						// mCallback is already null then, so that error is only logged.
						fin.close();
					} catch (Exception e) {
						Log.i(TAG, e.getMessage());
						if (null != mCallback) {
							mCallback.error(e.getMessage());
						}
						mCallback = null;
					}
				}
				// A read or close failure has already cleared mCallback, which skips the success
				// report.
				if (null != mCallback) {

					mOutputString = sb.toString();
					// Collects tags T3900 to T3906 into mFinalOutputString; the success callback
					// still receives the whole file text.
					for (int i = 0; i <= 6; i++) {
						if (mOutputString.contains("T390" + i)) {
							strTagValue[i] = findTag(mOutputString, "T390" + i);
							mFinalOutputString += "T390" + i + " =  "
									+ strTagValue[i] + "\n";
						}
					}

					if (null != mCallback) {
						mCallback.success(mOutputString);
					}

					mCallback = null;
				}

			}

		}
	};

	public void writeFile(String filename, String content) {
		writeFile(filename, content, false);
	}

	/**
	 * The write flag is not consulted; an IOException stops at the failing copy and is only
	 * logged.
	 */
	public void writeFile(String filename, String content, boolean write) {
		OutputStream out;
		try {
			// write in com.synetix
			out = new FileOutputStream(mApplicationPath + filename);
			out.write(content.getBytes());
			out.flush();
			out.close();

			// copy files to ICERINI
			out = new FileOutputStream(ICERINI_Path + filename);
			out.write(content.getBytes());
			out.flush();
			out.close();

		} catch (IOException e) {
			Log.e("tag", "Failed to write file: " + filename, e);
		}
	}

	/**
	 * A source path lacking /com.synetix/ and /ICERINI/ is read from ICERINI, while such a target
	 * is written to the files directory. After a full copy, a source whose path contains .BIG is
	 * deleted.
	 */
	public void copyFile(String source, String target) {
		byte[] buf = new byte[1024];
		int len;

		try {

			if (source.indexOf("/com.synetix/") == -1
					&& source.indexOf("/ICERINI/") == -1) {
				source = ICERINI_Path + source;
			}

			if (target.indexOf("/com.synetix/") == -1
					&& target.indexOf("/ICERINI/") == -1) {
				target = mApplicationPath + target;
			}

			FileInputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			if (source.indexOf(".BIG") > -1) {
				File f = new File(source);
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "Failed to copy file: " + target, e);
		}

	}

	/**
	 * A name containing neither base path is taken as relative to the files directory.
	 */
	public void deleteExistFile(String filename) {

		if (filename.indexOf(mApplicationPath) == -1
				&& filename.indexOf(ICERINI_Path) == -1) {
			filename = mApplicationPath + filename;
		}
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Returns the text between the first > and the next < after the first tagID; e.g. for
	 * <T3900>00</T3900> and T3900, tempString is T3900>00< and the result is 00. An empty value
	 * gives end - start of 1 and returns null.
	 */
	private String findTag(String output, String tagID) {
		String searchRtnString = null;
		String tempString;
		if (output.contains(tagID)) {
			int start = output.indexOf(tagID);
			int end = output.indexOf("/" + tagID);
			tempString = output.substring(start, end);
			start = tempString.indexOf(">");
			end = tempString.indexOf("<");

			if ((end - start) > 1) {
				searchRtnString = tempString.substring(start + 1,
						end);
			}

		}
		return searchRtnString;
	}

}
