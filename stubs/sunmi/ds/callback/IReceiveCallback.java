/*
 * Stand-in for the SUNMI dual-screen SDK receive callback (the T1 customer display).
 */
package sunmi.ds.callback;

import sunmi.ds.data.DSData;
import sunmi.ds.data.DSFile;
import sunmi.ds.data.DSFiles;

public interface IReceiveCallback {
	void onReceiveData(DSData data);

	void onReceiveFile(DSFile file);

	void onReceiveFiles(DSFiles files);

	void onReceiveCMD(DSData data);
}
