package com.synetix;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Base64;
import android.hardware.usb.IUsbSerialReader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** What the device around the app holds in the tests: USB devices and network peers. */
public class Host {
	private static final ExecutorService peers = Executors.newCachedThreadPool();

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

	/** An 8 x 2 black picture, as Base64 PNG. */
	public static String blackPng() {
		Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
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
