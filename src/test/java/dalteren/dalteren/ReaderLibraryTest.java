/*
 * Calls the card reader library the way its native caller does: the USB and serial ports, the TLS
 * client, the debug logger and the request/answer file exchange. Host.ShadowDeviceConnection
 * replaces every USB connection: its static incoming queue feeds reads, last is the latest
 * connection, whose outgoing stream records writes, and refuse makes writes fail. The queue is
 * static, so clear() empties it before each test. Return codes are checked as numbers, with 0 for
 * success.
 */
package dalteren.dalteren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.synetix.Host;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The card reader library, called as its native caller calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowDeviceConnection.class)
public class ReaderLibraryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final UsbManager usb = app.getSystemService(UsbManager.class);

	@Before
	public void clear() {
		Host.ShadowDeviceConnection.incoming.clear();
	}

	/**
	 * readFully needs exactly length bytes in the outgoing stream, so it tests both what was
	 * written and how much.
	 */
	private static byte[] sent(int length) throws Exception {
		byte[] sent = new byte[length];
		new DataInputStream(Host.ShadowDeviceConnection.last.getOutgoingDataStream()).readFully(sent);
		return sent;
	}

	@Test
	public void comUsbFindsTheReaderExchangesWholeFramesAndCloses() throws Exception {
		// With no USB device at all, opening gives -3; with only a device of other numbers, -4.
		assertEquals(-3, new ComUSB(usb, app, "").ComOpen1(3238, 40976));
		shadowOf(usb).addOrUpdateUsbDevice(Host.usbDevice("/dev/bus/usb/001/002", 4660, 1), true);
		assertEquals(-4, new ComUSB(usb, app, "").ComOpen1(3238, 40976));

		UsbDevice reader = Host.usbDevice("/dev/bus/usb/001/005", 3238, 40976);
		shadowOf(usb).addOrUpdateUsbDevice(reader, true);
		ComUSB com = new ComUSB(usb, app, "");
		assertEquals(0, com.ComOpen1(3238, 40976));
		assertEquals(0, com.ComWrite(new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, sent(3));
		// The two chunks come back joined as one frame. The third byte is 3 and seven bytes are
		// returned; in the serial test a third byte of 1 gives five.
		Host.ShadowDeviceConnection.incoming.add(new byte[] { 0, 0, 3, 10 });
		Host.ShadowDeviceConnection.incoming.add(new byte[] { 11, 12, 13 });
		assertArrayEquals(new byte[] { 0, 0, 3, 10, 11, 12, 13 }, com.ComRead(1000));
		// Nothing is queued, so the 10 ms read gives null.
		assertNull(com.ComRead(10));
		Host.ShadowDeviceConnection.refuse = true;
		assertEquals(-1, com.ComWrite(new byte[] { 4 }));
		Host.ShadowDeviceConnection.refuse = false;
		assertEquals(0, com.ComClose());
		// After ComClose the same object gives -2 when opened again.
		assertEquals(-2, com.ComOpen1(3238, 40976));

		shadowOf(usb).removeUsbDevice(reader);
		// A device with these other numbers but no permission gives -5; once it has permission,
		// ComOpen1 with the reader's numbers opens it too.
		shadowOf(usb).addOrUpdateUsbDevice(Host.usbDevice("/dev/bus/usb/002/007", 0x0471, 0x111A), false);
		assertEquals(-5, new ComUSB(usb, app, "").ComOpen1(3238, 40976));
		shadowOf(usb).addOrUpdateUsbDevice(Host.usbDevice("/dev/bus/usb/002/007", 0x0471, 0x111A), true);
		assertEquals(0, new ComUSB(usb, app, "").ComOpen1(3238, 40976));
		// ComOpen2 also checks the bus and device numbers, matching the path 002/007; device 8
		// gives -4.
		assertEquals(0, new ComUSB(usb, app, "").ComOpen2(0x0471, 0x111A, 2, 7));
		assertEquals(-4, new ComUSB(usb, app, "").ComOpen2(0x0471, 0x111A, 2, 8));
	}

	@Test
	public void comRs232OpensThePl2303WithTheAskedSettingsAndExchangesFrames() throws Exception {
		// With no device it gives -3. Opening at 9600 baud, 7 data bits, parity "E" and 2 stop
		// bits is logged by the driver as B9600 D7 S2 EVEN OFF.
		assertEquals(-3, new ComRS232(usb, app, "").ComOpen(9600, 100, 7, "E".getBytes(), 2));
		shadowOf(usb).addOrUpdateUsbDevice(Host.usbDevice("/dev/bus/usb/001/004", 1659, 8963), true);

		ComRS232 com = new ComRS232(usb, app, "");
		assertEquals(0, com.ComOpen(9600, 100, 7, "E".getBytes(), 2));
		List<ShadowLog.LogItem> driver = ShadowLog.getLogsForTag("PL2303Driver");
		assertEquals("InitByPortSetting: B9600 D7 S2 EVEN OFF", driver.get(driver.size() - 1).msg);
		assertEquals(0, com.ComWrite(new byte[] { 4, 5 }));
		assertArrayEquals(new byte[] { 4, 5 }, sent(2));
		Host.ShadowDeviceConnection.incoming.add(new byte[] { 0, 0, 1, 9, 8 });
		assertArrayEquals(new byte[] { 0, 0, 1, 9, 8 }, com.ComRead(1000));
		assertEquals(0, com.ComClose());
	}

	@Test
	public void sslClientSendsAndReceivesWithTheCaFileAndRefusesAnUntrustedServerWithoutOne() throws Exception {
		File dir = app.getCacheDir();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String store = new File(dir, "server.p12").getPath();
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keystore", store, "-storetype", "PKCS12",
				"-storepass", "secret", "-keypass", "secret", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", store,
				"-storepass", "secret", "-file", new File(dir, "ca.pem").getPath()).inheritIO().start().waitFor());

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(new File(store).toPath())) {
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		final SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0);
		// Serves exactly three connections, one per SSLSend below. A failed handshake is swallowed
		// so the loop goes on to the next client.
		Thread echo = new Thread(() -> {
			for (int i = 0; i < 3; i++) {
				try (java.net.Socket peer = server.accept()) {
					byte[] buffer = new byte[64];
					int n = peer.getInputStream().read(buffer);
					OutputStream out = peer.getOutputStream();
					out.write(("ok:" + new String(buffer, 0, n)).getBytes());
					out.flush();
				} catch (Exception e) {
					// the untrusted client gives up in the handshake
				}
			}
		});
		echo.start();
		String port = Integer.toString(server.getLocalPort());

		SSLClient trusted = new SSLClient();
		// With ca.pem in the directory the send succeeds and the answer is the echo prefixed with
		// "ok:".
		assertEquals(0, trusted.SSLSend("hi".getBytes(), "127.0.0.1", port, dir.getPath(), "ca.pem", "", 1, 5));
		assertEquals("ok:hi", new String(trusted.SSLReceive(5)));
		trusted.SSLClose();
		assertEquals(-1, new SSLClient().SSLSend("hi".getBytes(), "127.0.0.1", port, "", "", "", 0, 5));
		assertEquals(-1, new SSLClient().SSLSend("hi".getBytes(), "127.0.0.2", port, dir.getPath(), "ca.pem", "", 1, 5));
		echo.join(5000);
		server.close();
	}

	/**
	 * Gives an empty string while the logger has not yet made the file.
	 */
	private static String log() throws Exception {
		File file = new File(DALTEREN.path + "log.txt");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/**
	 * Polls for up to 500 × 10 ms, that is 5 s, then returns even if the text never came.
	 */
	private static void waitForLog(String text) throws Exception {
		for (int i = 0; i < 500 && !log().contains(text); i++)
			Thread.sleep(10);
	}

	@Test
	public void debugLoggerMirrorsTheDeviceLogAndReadsSkipsAndClearsIt() throws Exception {
		new File(DALTEREN.path).mkdirs();
		File device = new File(System.getenv("LOGCAT_FILE"));
		// The file named by LOGCAT_FILE plays the device log; the StrictMode and GC_FOR_ALLOC
		// lines must be filtered out.
		Files.write(device.toPath(), "first\nD/StrictMode: x\nD/dalvikvm: GC_FOR_ALLOC y\n".getBytes());
		DebugLogger logger = new DebugLogger();
		logger.startLog();
		waitForLog("first");

		String read = logger.getLog();
		assertTrue(read, read.contains("first"));
		assertFalse(read.contains("StrictMode") || read.contains("GC_FOR_ALLOC"));
		// getLog also writes the length of what it returned to count.txt.
		assertEquals(Integer.toString(read.length()),
				new String(Files.readAllBytes(new File(DALTEREN.path + "count.txt").toPath())));

		Files.write(device.toPath(), "second\n".getBytes(), StandardOpenOption.APPEND);
		waitForLog("second");
		// skip drops what was already read, so only the newer line is left.
		logger.skip();
		assertTrue(log().contains("second"));
		assertFalse(log().contains("first"));

		logger.clear();
		assertEquals("", log());
		Files.write(device.toPath(), "third\n".getBytes(), StandardOpenOption.APPEND);
		waitForLog("third");
		// After clear, a new line is written as a newline, two fields without spaces, two spaces
		// and the text.
		assertTrue(log(), log().matches("\\n\\S+ \\S+  third"));
	}

	@Test
	public void dalterenCallsTheReaderUnlessItIsInternal() throws Exception {
		String dir = app.getFilesDir().getPath() + "/";
		File request = new File(dir + "DALTEREN.REQ");
		File answer = new File(dir + "DALTEREN.RES");
		File done = new File(dir + "DALTEREN.RES.OK");

		// With no request file, making the object writes no answer.
		new DALTEREN(dir, "", app);
		assertFalse(done.exists());

		Files.write(request.toPath(), "<TransXML><TRANS><T0300>606100</T0300></TRANS></TransXML>".getBytes());
		// With the flag true, the request is not executed; with false, it runs at once and writes
		// the answer and its .OK marker.
		DALTEREN reader = new DALTEREN(dir, "", app, true);
		assertFalse(done.exists());
		new DALTEREN(dir, "", app, false);
		assertTrue(done.exists());
		String res = new String(Files.readAllBytes(answer.toPath()), "UTF-8");
		// The answer echoes the request's T0300 value and carries T3900 as 0.
		assertTrue(res, res.contains("<T0300>606100</T0300>") && res.contains("<T3900>0</T3900>"));

		done.delete();
		// Running the reader object again rewrites the .OK marker that was just deleted.
		reader.DALTEREN_execute(dir, "", app);
		assertTrue(done.exists());
		reader.DALTEREN_InitialReader(dir, "", app);
	}
}
