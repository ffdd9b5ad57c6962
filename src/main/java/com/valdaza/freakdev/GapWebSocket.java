package com.valdaza.freakdev;

import com.valdaza.sixfire.WebSocket;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * Connects a WebSocket on its own thread and hands each received frame to the web app, keeping
 * the callback open. A failure, or a URL whose port is no number, answers an error with its message
 * and closes the socket.
 */
public class GapWebSocket implements Runnable {

	private final CallbackContext callbackContext;
	private final WebSocket socket;

	public GapWebSocket(CallbackContext callbackContext, String url) throws URISyntaxException {
		this.callbackContext = callbackContext;
		this.socket = new WebSocket(url);
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			socket.connect();
			while (true) {
				PluginResult pr = new PluginResult(PluginResult.Status.OK, socket.recv());
				pr.setKeepCallback(true);
				callbackContext.sendPluginResult(pr);
			}
		} catch (IOException | IllegalArgumentException e) {
			callbackContext.error(e.getMessage());
			try {
				socket.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}
}
