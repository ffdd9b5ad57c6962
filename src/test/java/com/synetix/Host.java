package com.synetix;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Environment;
import android.util.Base64;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** What the device around the app holds in the tests: USB devices and network peers. */
public class Host {
	/** A USB device's side of a connection: its serial number, and what it sends on IN transfers. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowDeviceConnection extends ShadowUsbDeviceConnection {
		/** What the device sends, one IN transfer each. */
		public static final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<byte[]>();
		/** The connection opened last. */
		public static ShadowDeviceConnection last;
		/** Whether OUT transfers fail, as when the device takes nothing in time. */
		public static boolean refuse;
		/** The serial number that each device reports. */
		public static String serial = "SN1";

		public ShadowDeviceConnection() {
			last = this;
		}

		@Implementation
		protected String getSerial() {
			return serial;
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
				return refuse ? -1 : super.bulkTransfer(endpoint, buffer, length, timeout);
			try {
				byte[] data = incoming.poll(timeout, TimeUnit.MILLISECONDS);
				if (data == null)
					return -1;
				System.arraycopy(data, 0, buffer, 0, data.length);
				return data.length;
			} catch (InterruptedException e) {
				return -1;
			}
		}
	}

	private static final ExecutorService peers = Executors.newCachedThreadPool();

	/** A file in the device's external storage. */
	public static File storage(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	/** Installs a package of that name on the device. */
	public static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** A USB device with one interface holding a bulk IN and a bulk OUT endpoint. */
	public static UsbDevice usbDevice(String name, int vendorId, int productId) {
		UsbInterface usbInterface = new UsbInterface(0, 0, "", 255, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 100);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0",
				new UsbConfiguration[] { configuration }, "", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "";
					}
				});
	}

	/** A 12 x 2 black picture, as Base64 PNG. */
	public static String blackPng() {
		Bitmap bitmap = Bitmap.createBitmap(12, 2, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	/** Accepts one connection on the server and gives all the bytes it received until it closed. */
	public static Future<byte[]> receive(final ServerSocket server) {
		return peers.submit(new Callable<byte[]>() {
			@Override
			public byte[] call() throws Exception {
				try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) != -1;)
						received.write(buffer, 0, n);
					return received.toByteArray();
				} finally {
					server.close();
				}
			}
		});
	}
}
