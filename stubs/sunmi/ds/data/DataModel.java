/*
 * Stand-in for the SUNMI dual-screen SDK's display models (the T1 customer display).
 */
package sunmi.ds.data;

public enum DataModel {
	SHOW_IMG_WELCOME, SHOW_IMG_LIST, QRCODE
}
