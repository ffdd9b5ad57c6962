/*
 * Stand-in for the Prolific PL2303 driver (a USB serial adapter): it finds the adapter among the
 * attached USB devices, opens it with the asked line settings and moves bytes through its bulk
 * endpoints.
 */
package tw.com.prolific.driver.pl2303;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class PL2303Driver {
	public enum BaudRate {
		B0, B75, B150, B300, B600, B1200, B1800, B2400, B4800, B9600, B14400, B19200, B38400, B57600,
		B115200, B230400, B460800, B614400, B921600, B1228800, B2457600, B3000000, B6000000, B12000000
	}

	public enum DataBits { D5, D6, D7, D8 }

	public enum StopBits { S1, S2 }

	public enum Parity { NONE, ODD, EVEN }

	public enum FlowControl { OFF }

	private static final String TAG = "PL2303Driver";
	private static final int PROLIFIC_VENDOR = 1659;
	private static final int SET_LINE_CODING = 0x20;

	private final UsbManager manager;
	private UsbDevice device;
	private UsbInterface usbInterface;
	private UsbDeviceConnection connection;
	private UsbEndpoint epIn;
	private UsbEndpoint epOut;
	private int timeout = 100;

	/**
	 * The context and app name are ignored here, unlike the Prolific driver, which uses the app
	 * name as the action of its USB permission request; this stub asks for no permission, so
	 * InitByPortSetting fails unless it was already granted.
	 */
	public PL2303Driver(UsbManager manager, Context context, String appName) {
		this.manager = manager;
	}

	public boolean enumerate() {
		for (UsbDevice d : manager.getDeviceList().values()) {
			if (d.getVendorId() == PROLIFIC_VENDOR) {
				device = d;
				return true;
			}
		}
		return false;
	}

	public boolean InitByPortSetting(BaudRate baud, DataBits dataBits, StopBits stopBits, Parity parity,
			FlowControl flowControl) {
		if (device == null || !manager.hasPermission(device))
			return false;
		connection = manager.openDevice(device);
		if (connection == null)
			return false;
		usbInterface = device.getInterface(0);
		connection.claimInterface(usbInterface, true);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = usbInterface.getEndpoint(i);
			if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
				continue;
			if (ep.getDirection() == UsbConstants.USB_DIR_IN)
				epIn = ep;
			else
				epOut = ep;
		}
		// The line coding: baud rate (little-endian), stop bits, parity, data bits.
		int rate = Integer.parseInt(baud.name().substring(1));
		byte[] coding = { (byte) rate, (byte) (rate >> 8), (byte) (rate >> 16), (byte) (rate >> 24),
				(byte) (stopBits == StopBits.S2 ? 2 : 0), (byte) parity.ordinal(),
				(byte) (5 + dataBits.ordinal()) };
		connection.controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, SET_LINE_CODING, 0, 0, coding,
				coding.length, timeout);
		Log.i(TAG, "InitByPortSetting: " + baud + " " + dataBits + " " + stopBits + " " + parity + " " + flowControl);
		return epIn != null && epOut != null;
	}

	public boolean PL2303Device_SetCommTimeouts(int timeout) {
		this.timeout = timeout;
		return true;
	}

	public boolean isConnected() {
		return connection != null;
	}

	public int write(byte[] data) {
		return connection.bulkTransfer(epOut, data, data.length, timeout);
	}

	public int read(byte[] buffer) {
		return connection.bulkTransfer(epIn, buffer, buffer.length, timeout);
	}

	public void end() {
		if (connection != null) {
			connection.releaseInterface(usbInterface);
			connection.close();
			connection = null;
		}
	}
}
