/*
 * Stand-in for the SUNMI built-in printer service (a device): bound in place of the device's
 * service, it keeps the bytes it is sent and answers each command as done.
 */
package woyou.aidlservice.jiuiv5;

import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

public class PrinterService extends IWoyouService.Stub {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Override
	public synchronized void lineWrap(int n, ICallback callback) throws RemoteException {
		for (int i = 0; i < n; i++)
			printed.write('\n');
		callback.onRunResult(true);
	}

	@Override
	public synchronized void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
		printed.write(data, 0, data.length);
		callback.onRunResult(true);
	}

	/** What has been printed so far. */
	public synchronized byte[] getPrinted() {
		return printed.toByteArray();
	}
}
