/*
 * Stand-in for the SUNMI dual-screen SDK connection callback (the T1 customer display).
 */
package sunmi.ds.callback;

public interface IConnectionCallback {
	enum ConnState { AIDL_CONN, VICE_SERVICE_CONN, VICE_APP_CONN }

	void onDisConnect();

	void onConnected(ConnState state);
}
