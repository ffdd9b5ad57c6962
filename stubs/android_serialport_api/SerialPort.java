/*
 * Stand-in for android_serialport_api.SerialPort (a serial device): it opens the device file for
 * reading and writing. The system property "serialport.dir" may name a folder in which the
 * device's file name is opened instead, so that a run can point the port at a file here.
 */
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
	private final FileInputStream input;
	private final FileOutputStream output;

	public SerialPort(File device, int baudrate, int flags, boolean exclusive) throws IOException {
		String dir = System.getProperty("serialport.dir");
		if (dir != null)
			device = new File(dir, device.getName());
		input = new FileInputStream(device);
		output = new FileOutputStream(device, true);
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}
}
