/*
 * Stand-in for the SUNMI dual-screen SDK send callback (the T1 customer display).
 */
package sunmi.ds.callback;

public interface ISendCallback {
	void onSendSuccess(long packetId);

	void onSendFail(int reason, String desc);

	void onSendProcess(long max, long progress);
}
