/*
 * Opens a socket through the plugin, the way the web app does, to a local server, and checks that
 * each frame becomes a kept callback and that the server's close ends the callback with an error.
 * Exec collects every result the plugin sends for the call.
 */
package com.valdaza.freakdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synetix.Exec;
import com.synetix.SyneTixActivity;
import com.synetix.SyneTixActivityTest;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSocketFactoryTest {

	@Test
	public void eachFrameReachesTheWebAppAndTheServersCloseAnswersAnError() throws Exception {
		SyneTixActivity activity = SyneTixActivityTest.launch().get();
		// Port 0 lets the system pick a free port; the URL is given without a scheme.
		try (ServerSocket server = new ServerSocket(0)) {
			Exec socket = Exec.call(activity, "WebSocketFactory", "open",
					"[{\"url\":\"127.0.0.1:" + server.getLocalPort() + "\"}]");
			try (Socket peer = server.accept()) {
				OutputStream out = peer.getOutputStream();
				// The 0xff byte and the newline each end a frame, so these bytes give "one" and
				// "two"; the carriage return ends the UTF-8 "三".
				out.write(new byte[] { 'o', 'n', 'e', (byte) 0xff, 't', 'w', 'o', '\n' });
				out.write("三\r".getBytes("UTF-8"));
				out.flush();
				// Waiting for four results (the first NO_RESULT plus three frames) before the peer
				// closes keeps the close after the frames.
				socket.await(4, 5000);
			}
			socket.await(5000);
			assertEquals(5, socket.results.size());
			assertEquals(PluginResult.Status.NO_RESULT.ordinal(), socket.results.get(0).getStatus());
			String[] frames = { "one", "two", "三" };
			for (int i = 0; i < frames.length; i++) {
				PluginResult frame = socket.results.get(i + 1);
				assertEquals(PluginResult.Status.OK.ordinal(), frame.getStatus());
				assertEquals(frames[i], frame.getStrMessage());
				assertTrue(frame.getKeepCallback());
			}
			// The close answers with ERROR without keepCallback, which ends the call.
			assertEquals(PluginResult.Status.ERROR.ordinal(), socket.last().getStatus());
			assertFalse(socket.last().getKeepCallback());
		}
	}
}
