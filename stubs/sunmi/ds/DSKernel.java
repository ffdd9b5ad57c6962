/*
 * Stand-in for the SUNMI dual-screen SDK kernel (the T1 customer display, a device). It answers
 * as a connected display would and logs under the tag "DSKernel" what it sends to the display.
 */
package sunmi.ds;

import android.content.Context;
import android.util.Log;

import java.io.File;

import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.IReceiveCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {
	private static final String TAG = "DSKernel";
	private static long lastPacketId = System.currentTimeMillis();
	private boolean connected = false;

	/** The package of the display's own app, to which the files and commands go. */
	public static String getDSDPackageName() {
		return "sunmi.ds.display";
	}

	public static DSKernel newInstance() {
		return new DSKernel();
	}

	public void init(Context context, IConnectionCallback callback) {
		connected = true;
		callback.onConnected(IConnectionCallback.ConnState.VICE_APP_CONN);
	}

	public void addReceiveCallback(IReceiveCallback callback) {
	}

	public boolean isConnected() {
		return connected;
	}

	private static synchronized long newPacketId() {
		return ++lastPacketId;
	}

	public void sendFile(String packageName, String path, ISendCallback callback) {
		sendFile(packageName, null, path, callback);
	}

	public void sendFile(String packageName, String json, String path, ISendCallback callback) {
		if (!new File(path).isFile()) {
			callback.onSendFail(-1, "no file: " + path);
			return;
		}
		long id = newPacketId();
		Log.i(TAG, "sendFile " + id + " " + path + (json == null ? "" : " " + json));
		callback.onSendSuccess(id);
	}

	public void sendCMD(String packageName, String cmd, long fileId, ISendCallback callback) {
		long id = newPacketId();
		Log.i(TAG, "sendCMD " + fileId + " " + cmd);
		if (callback != null)
			callback.onSendSuccess(id);
	}

	public void sendData(DataPacket packet) {
		long id = newPacketId();
		Log.i(TAG, "sendData " + packet.getData());
		if (packet.getCallback() != null)
			packet.getCallback().onSendSuccess(id);
	}
}
