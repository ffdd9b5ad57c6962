/*
 * Stand-in for the SUNMI built-in printer service's interface (a device), as a Binder interface.
 * The stand-in service runs in this process, so asInterface hands back the local object.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
	void lineWrap(int n, ICallback callback) throws RemoteException;

	void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IWoyouService {
		private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IWoyouService asInterface(IBinder binder) {
			return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
