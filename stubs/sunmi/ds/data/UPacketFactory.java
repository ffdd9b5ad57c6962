/*
 * Stand-in for the SUNMI dual-screen SDK packet factory (the T1 customer display).
 */
package sunmi.ds.data;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.callback.ISendCallback;

public class UPacketFactory {
	/** The command for a display model: {"dataModel": model, "data": data}. */
	public static String createJson(DataModel model, String data) {
		try {
			return new JSONObject().put("dataModel", model.name()).put("data", data).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A packet that shows the json's text on the display. */
	public static DataPacket buildShowText(String packageName, String json, ISendCallback callback) {
		return new DataPacket(json, callback);
	}
}
