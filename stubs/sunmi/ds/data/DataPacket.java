/*
 * Stand-in for the SUNMI dual-screen SDK data packet (the T1 customer display).
 */
package sunmi.ds.data;

import sunmi.ds.callback.ISendCallback;

public class DataPacket {
	private final String data;
	private final ISendCallback callback;

	DataPacket(String data, ISendCallback callback) {
		this.data = data;
		this.callback = callback;
	}

	public String getData() {
		return data;
	}

	public ISendCallback getCallback() {
		return callback;
	}
}
