/*
 * Drives the Epson plugin's M10 action against local ServerSockets to check how connections are
 * kept across jobs. A job without disconnect leaves its connection open, so the next job to the
 * same address reuses it. Host.receive completes only when the plugin closes the socket, so each
 * finished future shows that a connection was closed, and its bytes show which jobs shared that
 * connection. The test also covers closing every open connection at once, two connections held
 * side by side, and failures on a closed port or a bad HEX token.
 */
package com.norrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.synetix.Exec;
import com.synetix.Host;
import com.synetix.SyneTixActivity;
import com.synetix.SyneTixActivityTest;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpsonTest {
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();
	private final Locale locale = Locale.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
	}

	@Test
	public void m10PrintsKeepsOrDropsTheConnectionAndDisconnectsEverySlot() throws Exception {
		Locale.setDefault(Locale.TAIWAN);
		SyneTixActivity activity = SyneTixActivityTest.launch().get();
		ServerSocket first = new ServerSocket(0);
		Future<byte[]> firstReceived = Host.receive(first);
		String address = "127.0.0.1:" + first.getLocalPort();

		// Big5 text followed by the drawer value "D"; here the drawer bytes come after the text
		// and carry no line ending.
		Exec kept = Exec.call(activity, "Epson", "M10", "[{\"ip\":\"" + address + "\",\"data\":\"測試\",\"openDrawer\":\"D\"}]");
		assertEquals(OK, kept.await(5000).last().getStatus());
		// disconnect Y closes the connection after sending; the first peer then holds both jobs'
		// bytes, proving they shared one connection.
		Exec dropped = Exec.call(activity, "Epson", "M10",
				"[{\"ip\":\"" + address + "\",\"ENCODE\":\"HEX\",\"data\":\"#027\\t@\",\"disconnect\":\"Y\"}]");
		assertEquals(OK, dropped.await(5000).last().getStatus());
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write("測試".getBytes("Big5"));
		expected.write(new byte[] { 'D', 0x1b, '@' });
		assertArrayEquals(expected.toByteArray(), firstReceived.get(5, TimeUnit.SECONDS));

		ServerSocket second = new ServerSocket(0);
		Future<byte[]> secondReceived = Host.receive(second);
		Exec job = Exec.call(activity, "Epson", "M10", "[{\"ip\":\"127.0.0.1:" + second.getLocalPort() + "\",\"data\":\"x\"}]");
		assertEquals(OK, job.await(5000).last().getStatus());
		// An empty ip with data DISCONNECT closes every open connection, which is what lets the
		// second peer finish with "x".
		Exec disconnect = Exec.call(activity, "Epson", "M10", "[{\"ip\":\"\",\"data\":\"DISCONNECT\"}]");
		assertEquals(OK, disconnect.await(5000).last().getStatus());
		assertEquals("x", new String(secondReceived.get(5, TimeUnit.SECONDS), "ASCII"));

		// The first server was closed after its one connection, so reconnecting to it fails.
		Exec unreachable = Exec.call(activity, "Epson", "M10", "[{\"ip\":\"" + address + "\",\"data\":\"x\"}]");
		assertEquals(ERROR, unreachable.await(5000).last().getStatus());

		ServerSocket third = new ServerSocket(0), fourth = new ServerSocket(0);
		Future<byte[]> thirdReceived = Host.receive(third), fourthReceived = Host.receive(fourth);
		String thirdJob = "[{\"ip\":\"127.0.0.1:" + third.getLocalPort() + "\",\"data\":";
		String fourthJob = "[{\"ip\":\"127.0.0.1:" + fourth.getLocalPort() + "\",\"data\":";
		assertEquals(OK, Exec.call(activity, "Epson", "M10", thirdJob + "\"a\"}]").await(5000).last().getStatus());
		assertEquals(OK, Exec.call(activity, "Epson", "M10", fourthJob + "\"b\"}]").await(5000).last().getStatus());
		// Both jobs are started before either is awaited, with a connection open to each server,
		// and each job must go to its own connection.
		Exec atOnce = Exec.call(activity, "Epson", "M10", thirdJob + "\"c\"}]");
		Exec other = Exec.call(activity, "Epson", "M10", fourthJob + "\"d\",\"disconnect\":\"Y\"}]");
		assertEquals(OK, atOnce.await(5000).last().getStatus());
		assertEquals(OK, other.await(5000).last().getStatus());
		assertEquals("bd", new String(fourthReceived.get(5, TimeUnit.SECONDS), "ASCII"));
		// "#0x1" is refused as a HEX token; the third peer still ends with only "ac", so the
		// failed job closed its connection without sending anything.
		Exec badHex = Exec.call(activity, "Epson", "M10", thirdJob + "\"#0x1\",\"ENCODE\":\"HEX\"}]");
		assertEquals(ERROR, badHex.await(5000).last().getStatus());
		assertEquals("ac", new String(thirdReceived.get(5, TimeUnit.SECONDS), "ASCII"));
	}
}
