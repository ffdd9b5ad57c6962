/*
 * Sends print jobs to USB printers from a Cordova plugin and reports each outcome through the
 * inherited _callback. send stores the job in inherited fields. sendUsbPrinterCommand then finds
 * the device matching vendor ID, product ID and serial, opens it, claims its first interface, and
 * streams the data on a background thread to its first OUT endpoint. checkUSBDevicePermission
 * collects devices with fixed vendor and product IDs into a sorted list. queryUsbDeviceInfo
 * reports the vendor ID, product ID and serial of each permitted device as JSON. The manager and
 * deviceList fields are fetched again on every call rather than cached.
 */
package com.norrera.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class USBPrinter extends Printer {
	private UsbManager manager;
	private HashMap<String, UsbDevice> deviceList;
	private UsbDevice device;
	private UsbInterface intf;

	final String USB_PRINTER_ERROR_MESSAGE_PERMISSION = "error: need permission";
	final String USB_PRINTER_ERROR_MESSAGE_NOT_EXIST  = "error: no usb printer";
	final String USB_PRINTER_ERROR_MESSAGE_DATA_TRAN_FAILED  = "error: data transmit failed";
	final String USB_PRINTER_ERROR_CANT_FIND_DEVICE = "error: can't find devices";
	final String USB_LIST_EMPTY = "error: there are no any usb devices";
	private List<UsbDevice> devices = new ArrayList<UsbDevice>();

	public USBPrinter(CordovaInterface cordova) {
		super(cordova);
	}

	/**
	 * An empty data string succeeds at once without touching USB. Otherwise the job is kept in the
	 * inherited fields that the worker thread reads later, and the result arrives asynchronously.
	 */
	public void send(CallbackContext callback, int VendorID, int ProductID, String SN, String data, String ICS, String encode, Context ctx) {
		_callback = callback;
		_data = data;
		_ICS = ICS;
		_encode = encode;
		if (data.length() > 0) {
			sendUsbPrinterCommand(_data, VendorID, ProductID, SN, ctx);
		} else {
			_callback.success();
		}
	}

	/**
	 * Returns true only when at least one device with vendor 1208 and product 514, or any device
	 * of vendor 8401, is present and every such device has permission. The first match without
	 * permission fails the whole check with a permission error. On success, devices holds the
	 * matches and device holds the last one seen.
	 */
	boolean checkUSBDevicePermission(Context ctx) {
		manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		deviceList = manager.getDeviceList();
		if (!deviceList.isEmpty()) {
			Log.d(TAG, "deviceList = " + deviceList.toString());
			Iterator<String> keyIterator = deviceList.keySet().iterator();
			// devices is a field reused across calls, so it is emptied before being refilled.
			devices.clear();

			while (keyIterator.hasNext()) {
				String key = keyIterator.next();
				UsbDevice value = deviceList.get(key);
				if ((value.getVendorId() == 1208 && value.getProductId() == 514) || value.getVendorId() == 8401) {
					if (!manager.hasPermission(value)) {
						_callback.error(USB_PRINTER_ERROR_MESSAGE_PERMISSION);
						return false;
					}
					device = deviceList.get(key);

					devices.add(device);
					Log.d(TAG, "device = " + device.toString());
				}
			}

			if (devices.size() > 0) {
				// Order printers by the trailing number of their device path
				Collections.sort(devices, new Comparator<UsbDevice>() {
					@Override 
					public int compare(UsbDevice lhs, UsbDevice rhs) {
						// Names are split on slashes and compared by their last segment as an
						// integer: a name ending in /005 sorts as 5, ahead of one ending in /012
						// as 12. A non-numeric last segment makes parseInt throw
						// NumberFormatException.
						String lhsn[] = lhs.getDeviceName().split("/");
						String rhsn[] = rhs.getDeviceName().split("/");
						return Integer.parseInt(lhsn[lhsn.length-1]) - Integer.parseInt(rhsn[rhsn.length-1]);
					}
				});
				return true;
			} else {
				_callback.error(USB_PRINTER_ERROR_MESSAGE_NOT_EXIST);
			}
		} else {
			_callback.error(USB_PRINTER_ERROR_MESSAGE_PERMISSION);
			return false;
		}
		return false;
	}

	void sendUsbPrinterCommand(String data, int VendorID, int ProductID, String SN, Context ctx) {
		manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		deviceList = manager.getDeviceList();
		Iterator<String> keyIterator = deviceList.keySet().iterator();
		while (keyIterator.hasNext()) {
			String key = keyIterator.next();
			UsbDevice ud = deviceList.get(key);
			// Devices without permission are skipped without being opened. Opened devices that
			// don't match are closed below, so only the target stays open.
			if (manager.hasPermission(ud)) {
				final UsbDeviceConnection connection = manager.openDevice(ud);
				// The serial comes from the opened connection, so a device must open successfully
				// to be matched; the comparison ignores case.
				if (connection != null && ud.getProductId() == ProductID && ud.getVendorId() == VendorID && SN.equalsIgnoreCase(connection.getSerial())) {
					intf = ud.getInterface(0);
					UsbEndpoint ep = null;
					// Takes the first OUT endpoint of interface 0. ep is reset to null on each
					// non-OUT pass, so it stays null when no OUT endpoint exists.
					for (int i = 0; i < intf.getEndpointCount(); i++) {
						ep = intf.getEndpoint(i);
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
							break;
						}
						ep = null;
					}
					if (ep == null) {
						_callback.error(USB_PRINTER_ERROR_MESSAGE_NOT_EXIST);
						return;
					}
					final UsbEndpoint endpoint = ep;

					boolean forceClaim = true;
					// Forcing the claim lets the interface be taken even when a kernel driver is
					// bound to it.
					connection.claimInterface(intf, forceClaim);
					// Transfers run off the calling thread, and the method returns right after
					// starting it. The callback therefore fires from this thread.
					Thread mThread = new Thread(new Runnable() {
						public void run() {
							int bOK = -1;
							// Data starting with ~MDEL is rejoined with CRLF and sent in batches,
							// each flushed when a line equals exactly E, plus one extra CRLF.
							// Lines after the last E are never sent. A negative transfer result or
							// an encoding error stops the loop.
							if (_data.indexOf("~MDEL") == 0) {
								String[] s = _data.split("\n");
								String label = "";
								for (int i=0; i<s.length; i++) {
									label += s[i]+"\r\n";
									if (s[i].equals("E")) {
										try {
											label += "\r\n";
											byte[] bData = label.getBytes(myLocale);
											bOK = connection.bulkTransfer(endpoint, bData, bData.length, 200);
											Log.i("Web Console", "bulkTransfer: "+Integer.toString(bOK));
											if (bOK < 0) {
												break;
											}
											label = "";
										} catch (UnsupportedEncodingException e) {
											break;
										}
									}
								}
							} else {
								try {
									// With HEX encoding, the text is replaced by hexData's bytes
									// read back as a string in myLocale before splitting into
									// lines.
									if (_encode.equals("HEX")) {
										_data = new String(hexData(_data), myLocale);
									}
									String[] arr = _data.split("\n");
									for (int i=0; i<arr.length; i++) {
										String sLine = arr[i];
										byte[] bytes;
										int index = sLine.indexOf("data:image/");
										// A line counts as an image when it holds a data:image/
										// URI or is over 500 characters. For example, "Total
										// data:image/png;base64,XYZ" sends "Total " as text, then
										// base64-decodes XYZ into a bitmap for PrintPicture. A
										// long line without the prefix is decoded as base64 whole.
										if (index > -1 || sLine.length() > 500) {
											byte[] escAlignCenter = {0x1b, 0x61, 0x01};
											bOK = connection.bulkTransfer(endpoint, escAlignCenter, escAlignCenter.length, 200);
											if (index > 0) {
												bytes = sLine.substring(0, index).getBytes(myLocale);
												bOK = connection.bulkTransfer(endpoint, bytes, bytes.length, 200);
												sLine = sLine.substring(index);
											}
											if (index > -1) {
												sLine = sLine.substring(sLine.indexOf(",")+1);
											}
											byte[] decodedBytes = Base64.decode(sLine, Base64.DEFAULT);
											Bitmap bm = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
											bytes = PrintPicture(bm);
											bOK = connection.bulkTransfer(endpoint, bytes, bytes.length, 200);
											// Each image is framed by escAlignCenter before it and
											// escInit after it.
											byte[] escInit = {0x1b, 0x40};
											bOK = connection.bulkTransfer(endpoint, escInit, escInit.length, 200);
										} else {
											// The newline removed by split is added back for plain
											// text lines.
											bytes = (sLine+"\n").getBytes(myLocale);
											bOK = connection.bulkTransfer(endpoint, bytes, bytes.length, 200);
										}
									}
								} catch (Exception e) { bOK = -1; }
							}
							connection.close();
							// bOK holds only the most recent transfer's return value, and a
							// negative value means failure. If ~MDEL data has no E line, nothing
							// is sent and bOK stays -1, so an error is reported.
							if (bOK >= 0) {
								_callback.success();
							} else {
								_callback.error(USB_PRINTER_ERROR_MESSAGE_DATA_TRAN_FAILED);
							}
						}
					});
					mThread.start();
					return;
				}
				if (connection != null)
					connection.close();
			}
		}
		// Reached when no permitted, openable device matches all three of vendor ID, product ID
		// and serial.
		_callback.error(USB_PRINTER_ERROR_CANT_FIND_DEVICE);
	}

	/**
	 * Builds {"USBInfos":[{"PID","VID","SN"},...]}. Devices lacking permission or failing to open
	 * are left out, so the array may be empty while still reporting success. Only an empty device
	 * list reports an error.
	 */
	public void queryUsbDeviceInfo(CallbackContext callback) {
		_callback = callback;
		Context ctx = _cordova.getActivity();
		Log.d(TAG, "queryUsbDeviceInfo__");
		manager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		deviceList = manager.getDeviceList();

		if (deviceList.isEmpty()) {
			_callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, USB_LIST_EMPTY));
		} else {
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			JSONObject json = new JSONObject();
			JSONArray jarray = new JSONArray();
			while (deviceIterator.hasNext()){
				JSONObject jsonObject = new JSONObject();
				UsbDevice ud = deviceIterator.next();
				Log.d(TAG, "device = " + Integer.toString(ud.getVendorId()) + "/" + Integer.toString(ud.getProductId()));

				if (!manager.hasPermission(ud)) {
					Log.d(TAG, "no permssion!");
					continue;
				}

				UsbDeviceConnection connection = manager.openDevice(ud); 
				if (connection != null) {
					try {
						jsonObject.put("PID", ud.getProductId());
						jsonObject.put("VID", ud.getVendorId());
						jsonObject.put("SN", connection.getSerial());
						jarray.put(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Each connection is opened only to read its serial, then closed right away.
					connection.close();
				}
			}
			try {
				json.put("USBInfos", jarray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			_callback.success(json);
		}
	}
}
