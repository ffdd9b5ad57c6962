/*
 * Stand-in for the Epson ePOS2 SDK printer (a device): it keeps the commands it is given and
 * sends them over a TCP connection to the printer's address.
 */
package com.epson.epos2.printer;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Printer {
	public static final int FALSE = 0;
	public static final int TRUE = 1;
	public static final int PARAM_DEFAULT = -2;

	private static final int PORT = 9100;
	private static final int CONNECT_TIMEOUT = 3000;

	private final ByteArrayOutputStream commands = new ByteArrayOutputStream();
	private ReceiveListener listener;
	private Socket socket;

	public Printer(int series, int lang, Context context) {
	}

	public void setReceiveEventListener(ReceiveListener listener) {
		this.listener = listener;
	}

	public void addCommand(byte[] data) {
		commands.write(data, 0, data.length);
	}

	public void clearCommandBuffer() {
		commands.reset();
	}

	/**
	 * target is "TCP:host" or "host", with an optional ":port".
	 */
	public void connect(String target, int timeout) throws IOException {
		String address = target.startsWith("TCP:") ? target.substring(4) : target;
		int port = PORT;
		int colon = address.lastIndexOf(':');
		if (colon > -1) {
			port = Integer.parseInt(address.substring(colon + 1));
			address = address.substring(0, colon);
		}
		Socket s = new Socket();
		s.connect(new InetSocketAddress(address, port), timeout > 0 ? timeout : CONNECT_TIMEOUT);
		socket = s;
	}

	public void beginTransaction() {
	}

	public void endTransaction() {
	}

	/**
	 * Writes the kept commands, then reports the printer's state to the listener.
	 */
	public void sendData(int timeout) throws IOException {
		if (socket == null)
			throw new IOException("not connected");
		try {
			socket.getOutputStream().write(commands.toByteArray());
			socket.getOutputStream().flush();
		} catch (IOException e) {
			socket.close();
		}
		int up = socket.isClosed() ? FALSE : TRUE;
		if (listener != null)
			listener.onPtrReceive(this, 0, new PrinterStatusInfo(up, up), null);
	}

	public void disconnect() throws IOException {
		if (socket != null) {
			socket.close();
			socket = null;
		}
	}
}
