/*
 * Robolectric tests that drive the BCC plugin through Exec.call, the same entry point cordova.exec
 * uses, and then check what reached the device: files in external storage, started activities,
 * media players, USB and socket peers, a serial port file, a bound printer service and broadcasts.
 * A fresh activity is launched before each test. Shared state that tests change (the default
 * locale, the serialport.dir property and ShadowDeviceConnection.serial) is put back so later
 * tests start from the defaults. Printer output is compared byte for byte, with text encoded in
 * the charset that the default locale selects.
 */
package com.norrera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.synetix.Exec;
import com.synetix.Host;
import com.synetix.SyneTixActivity;
import com.synetix.SyneTixActivityTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.util.DataSource;

import woyou.aidlservice.jiuiv5.PrinterService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.ShadowDeviceConnection.class)
public class BCCTest {
	/**
	 * These are ordinals because PluginResult.getStatus returns the int ordinal, not the enum, so
	 * the asserts compare ints.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	/**
	 * Captured when the test instance is built, so restore can undo the Locale.setDefault calls
	 * made by the locale and printer tests.
	 */
	private final Locale locale = Locale.getDefault();
	private SyneTixActivity activity;

	@Before
	public void launch() {
		// The host's media decoder: every sound lasts 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		activity = SyneTixActivityTest.launch().get();
	}

	@After
	public void restore() {
		Locale.setDefault(locale);
		// Cleared so the port directory set by the serial printer tests doesn't carry over to
		// later tests.
		System.clearProperty("serialport.dir");
	}

	private Exec call(String action, String args) {
		// Waits up to 10 s, idling the main looper, for the plugin to finish the callback; a call
		// that keeps its callback open returns after the full wait with whatever results came in.
		return Exec.call(activity, "BCC", action, args).await(10000);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Concatenates expected output: Strings as UTF-8 bytes, byte arrays as they are; any other
	 * part type fails the cast.
	 */
	private static byte[] bytes(Object... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.write(part instanceof String ? ((String) part).getBytes("UTF-8") : (byte[]) part);
		return out.toByteArray();
	}

	/**
	 * The expected raster bytes for the 12 x 2 black picture from Host.blackPng, shared by the
	 * network and SUNMI printer tests.
	 */
	private static final byte[] BLACK_RASTER = { 0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xff, (byte) 0xf0, (byte) 0xff, (byte) 0xf0 };

	@Test
	public void logWriterAppendsDeletesUpToLastdayAndRefusesNamesOutsideTheFolder() throws Exception {
		// Each call is answered on its own callback.
		assertEquals(OK, call("LogWriter", "[{\"today\":\"20261217\",\"data\":\"a\"}]").last().getStatus());
		assertEquals(OK, call("LogWriter", "[{\"today\":\"20261217\",\"data\":\"b\"}]").last().getStatus());
		File today = Host.storage("SyneTix/Log/20261217.txt");
		// Two LogWriter calls for the same day append rather than overwrite, so the file holds
		// "ab".
		assertEquals("ab", read(today));
		// A today value that climbs out of the Log folder is refused with exactly one ERROR result
		// that names the value.
		Exec refused = call("LogWriter", "[{\"today\":\"../x\",\"data\":\"a\"}]");
		assertEquals(1, refused.results.size());
		assertEquals(ERROR, refused.last().getStatus());
		assertEquals("Invalid log file name: ../x", refused.last().getStrMessage());

		// Files on either side of lastday: with lastday 20261217, the 16th and the 17th are
		// deleted and the 18th stays, so the purge covers every day up to and including lastday.
		File before = Host.storage("SyneTix/Log/20261216.txt");
		File after = Host.storage("SyneTix/Log/20261218.txt");
		Files.write(before.toPath(), new byte[] { 1 });
		Files.write(after.toPath(), new byte[] { 1 });
		// Called without await: the purge sends no result, yet the files are already gone when it
		// returns.
		assertTrue(Exec.call(activity, "BCC", "LogWriter", "[{\"lastday\":\"20261217\"}]").results.isEmpty());
		assertFalse(before.exists());
		assertFalse(today.exists());
		assertTrue(after.exists());
	}

	@Test
	public void kdsLaunchesTheKitchenDisplayWhenInstalled() {
		// Cleared so the first call can be shown to start nothing while no launcher activity
		// exists for com.norrera.kds; it still answers OK.
		shadowOf(activity).clearNextStartedActivities();
		assertEquals(OK, call("KDS", "[]").last().getStatus());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ResolveInfo kds = new ResolveInfo();
		kds.activityInfo = new ActivityInfo();
		kds.activityInfo.packageName = "com.norrera.kds";
		kds.activityInfo.name = "com.norrera.kds.Main";
		// Registers a launcher activity for the package; after this the same call starts it.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.norrera.kds"), kds);
		assertEquals(OK, call("KDS", "[]").last().getStatus());
		assertEquals("com.norrera.kds", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void beepPlaysTheBeepSound() throws Exception {
		// A sound is named by its place in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Collects every MediaPlayer created during the call so the test can find the one that was
		// started.
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		assertEquals(OK, call("beep", "[]").last().getStatus());

		// Builds a DataSource named by the same offset transform, so equality holds only for a
		// player that was given www/beep.wav.
		AssetFileDescriptor beep = activity.getAssets().openFd("www/beep.wav");
		DataSource beepSource = DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength());
		int playing = 0;
		for (ShadowMediaPlayer player : players) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				assertEquals(beepSource, player.getDataSource());
				playing++;
			}
		}
		// Exactly one started player is allowed, so a second concurrent sound would fail the test.
		assertEquals(1, playing);
	}

	@Test
	public void logoIsAPngDataUrlOfTheLogoBmpOrNull() throws Exception {
		// With no logo.bmp in storage the answer is a null message, not an error.
		assertEquals(PluginResult.MESSAGE_TYPE_NULL, call("logo", "[]").last().getMessageType());

		// A 2 x 1 24-bit BMP: a white and a black pixel.
		byte[] bmp = { 'B', 'M', 62, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24,
				0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 0 };
		File logo = Host.storage("SyneTix/logo.bmp");
		logo.getParentFile().mkdirs();
		Files.write(logo.toPath(), bmp);

		// The BMP comes back as a PNG data URL; decoding it checks that size and pixel colours
		// survive: white at x 0, black at x 1.
		String url = call("logo", "[]").last().getStrMessage();
		assertTrue(url.startsWith("data:image/png;base64,"));
		byte[] png = Base64.decode(url.substring("data:image/png;base64,".length()), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(2, bitmap.getWidth());
		assertEquals(Color.WHITE, bitmap.getPixel(0, 0));
		assertEquals(Color.BLACK, bitmap.getPixel(1, 0));
	}

	@Test
	public void localeNameReportsHongKongAsTaiwanAndDeviceModelIsTheModel() {
		// Hong Kong Chinese is answered as zh_TW, while mainland China passes through as zh_CN.
		Locale.setDefault(new Locale("zh", "HK"));
		assertEquals("zh_TW", call("getLocaleName", "[]").last().getStrMessage());
		Locale.setDefault(Locale.CHINA);
		assertEquals("zh_CN", call("getLocaleName", "[]").last().getStrMessage());

		ShadowBuild.setModel("T2mini");
		assertEquals("T2mini", call("getDeviceModel", "[]").last().getStrMessage());
	}

	@Test
	public void usbDevicesAreListedAndPrintedToByVidPidAndSerial() throws Exception {
		// With no devices attached, the first result carries this message.
		Exec none = call("queryUSBDevices", "[]");
		assertEquals("error: there are no any usb devices", none.results.get(0).getStrMessage());

		UsbManager usb = activity.getSystemService(UsbManager.class);
		UsbDevice printer = Host.usbDevice("/dev/bus/usb/001/002", 1208, 514);
		// The device is attached without permission granted, so sendUSBPrinter finds no device to
		// print to.
		shadowOf(usb).addOrUpdateUsbDevice(printer, false);
		String job = "[{\"VID\":1208,\"PID\":514,\"SN\":\"sn1\",\"data\":\"hello\"}]";
		assertEquals("error: can't find devices", call("sendUSBPrinter", job).last().getStrMessage());

		shadowOf(usb).addOrUpdateUsbDevice(printer, true);
		// Once permission is granted the device is listed with the serial its connection reports;
		// the job names "sn1" yet matches "SN1", so serial matching ignores case.
		assertEquals("{\"USBInfos\":[{\"PID\":514,\"VID\":1208,\"SN\":\"SN1\"}]}",
				call("queryUSBDevices", "[]").results.get(0).getMessage());

		assertEquals(OK, call("sendUSBPrinter", job).last().getStatus());
		// Six bytes, the text plus a newline, are read back from the data written on the
		// connection opened last.
		byte[] printed = new byte[6];
		new DataInputStream(Host.ShadowDeviceConnection.last.getOutgoingDataStream()).readFully(printed);
		assertEquals("hello\n", new String(printed, "ASCII"));
		String badImage = "[{\"VID\":1208,\"PID\":514,\"SN\":\"sn1\",\"data\":\"data:image/png;base64,AA\"}]";
		// "AA" decodes to no usable image, so the image line makes the job fail.
		assertEquals(ERROR, call("sendUSBPrinter", badImage).last().getStatus());
		// A connection that reports no serial can't match the job; the static is set back to "SN1"
		// because every test using the shadow shares it.
		Host.ShadowDeviceConnection.serial = null;
		assertEquals("error: can't find devices", call("sendUSBPrinter", job).last().getStrMessage());
		Host.ShadowDeviceConnection.serial = "SN1";
	}

	@Test
	public void networkPrinterGetsIcsDrawerAndTextInTheLocaleCharset() throws Exception {
		// The Taiwan locale makes text go out as Big5.
		Locale.setDefault(Locale.TAIWAN);
		ServerSocket server = new ServerSocket(0);
		Future<byte[]> received = Host.receive(server);
		// The port is a free local one; Host.receive collects bytes until the plugin closes its
		// socket, so the future only completes once the job has ended its connection.
		Exec job = call("sendPrinter", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + server.getLocalPort()
				+ "\",\"ICS\":\"ICS\",\"openDrawer\":\"DRAWER\",\"data\":\"測試\"}]");
		assertEquals(OK, job.last().getStatus());
		// The ICS and openDrawer values go out first, each followed by CRLF, then the text and a
		// newline.
		assertArrayEquals(bytes("ICS\r\nDRAWER\r\n", "測試".getBytes("Big5"), "\n"), received.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void networkPrinterTurnsHexTokensAndImageLinesIntoBytes() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Future<byte[]> received = Host.receive(server);
		// With HEX encoding a line is made of tab-separated tokens: "#027" becomes byte 27 (0x1b),
		// "@" stays a character, and the line ends in a newline; the data:image line becomes the
		// raster with no newline after it.
		Exec job = call("sendPrinter", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + server.getLocalPort()
				+ "\",\"ENCODE\":\"HEX\",\"data\":\"#027\\t@\\ndata:image/png;base64," + Host.blackPng() + "\"}]");
		assertEquals(OK, job.last().getStatus());
		assertArrayEquals(bytes(new byte[] { 0x1b, '@', '\n' }, BLACK_RASTER), received.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void networkPrinterSendsLabelsInPartsAndAnswersAnErrorWhenItCannotConnect() throws Exception {
		ServerSocket server = new ServerSocket(0);
		int port = server.getLocalPort();
		Future<byte[]> received = Host.receive(server);
		// Data that begins with ~MDEL is sent in parts; the expected string shows every line
		// followed by "\n", and each blank line and the end followed by "\r\n".
		Exec label = call("sendPrinter", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"data\":\"~MDEL\\nA\\n\\nB\\n\\nC\"}]");
		assertEquals(OK, label.last().getStatus());
		assertEquals("~MDEL\nA\n\n\r\nB\n\n\r\nC\n\r\n", new String(received.get(5, TimeUnit.SECONDS), "UTF-8"));

		// Host.receive closed the server after its single connection, so connecting again fails
		// and the job answers ERROR.
		Exec closed = call("sendPrinter", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\",\"data\":\"x\"}]");
		assertEquals(ERROR, closed.last().getStatus());
	}

	@Test
	public void serialPrinterWritesTheDrawerAndTextToTheSerialPort() throws Exception {
		// COM1 is written to a file named ttyS1 under the directory in serialport.dir, so the test
		// creates it empty and reads back what was written.
		File port = new File(activity.getCacheDir(), "ttyS1");
		port.createNewFile();
		System.setProperty("serialport.dir", activity.getCacheDir().getPath());
		Locale.setDefault(Locale.TAIWAN);

		Exec job = call("sendPrinter", "[{\"ip\":\"COM1\",\"openDrawer\":\"D\",\"data\":\"測試\"}]");
		assertEquals(OK, job.last().getStatus());
		// The drawer value goes out with no line ending, ahead of the Big5 text and its newline.
		assertArrayEquals(bytes("D", "測試\n".getBytes("Big5")), Files.readAllBytes(port.toPath()));
	}

	@Test
	public void serialPrinterAnswersAnErrorWhileItsPortIsNotOpen() throws Exception {
		// No ttyS1 exists here, so opening COM1 fails; a second call must fail again, not succeed
		// on a half-opened port.
		System.setProperty("serialport.dir", activity.getCacheDir().getPath());
		assertEquals(ERROR, call("sendPrinter", "[{\"ip\":\"COM1\",\"data\":\"x\"}]").last().getStatus());
		assertEquals(ERROR, call("sendPrinter", "[{\"ip\":\"COM1\",\"data\":\"x\"}]").last().getStatus());
	}

	@Test
	public void sunmiPrinterPrintsImageLinesWithLineWrapCutAndDrawerButNotOnT2lite() throws Exception {
		// The printer service is bound by intent to this instance so that the bytes it printed can
		// be read back.
		PrinterService service = new PrinterService();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
				new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), service);

		Exec job = call("sendPrinter", "[{\"ip\":\"SUNMI\",\"openDrawer\":\"Y\",\"data\":\"" + Host.blackPng() + "\\nlineWrap3\"}]");
		assertEquals(OK, job.last().getStatus());
		// Expected: a fixed byte sequence, the picture's raster, three newlines for lineWrap3,
		// then another fixed sequence.
		assertArrayEquals(bytes(new byte[] { 0x10, 0x14, 0, 0 }, BLACK_RASTER, "\n\n\n", new byte[] { 0x1d, 0x56, 49, 0 }),
				service.getPrinted());

		// A picture line that follows a text line makes the job fail.
		assertEquals(ERROR, call("sendPrinter", "[{\"ip\":\"SUNMI\",\"data\":\"x\\n" + Host.blackPng() + "\"}]").last().getStatus());

		// On a T2lite the job is refused with this message.
		ShadowBuild.setModel("T2lite");
		Exec refused = call("sendPrinter", "[{\"ip\":\"SUNMI\",\"data\":\"x\"}]");
		assertEquals(ERROR, refused.last().getStatus());
		assertEquals("T2lite 沒有印表機", refused.last().getStrMessage());
	}

	@Test
	public void sunmiSerialAndCustomerDisplayBroadcasts() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The serial number comes from ro.serialno; on a T2mini the call also leaves a
		// com.norrera.lcd broadcast.
		ShadowSystemProperties.override("ro.serialno", "SN123");
		ShadowBuild.setModel("T2mini");
		assertEquals("SN123", call("SUNMI.SN", "[]").results.get(0).getStrMessage());
		assertEquals("com.norrera.lcd", sent.get(sent.size() - 1).getAction());

		// On a T2mini, A2D also goes out as the lcd broadcast.
		call("SUNMI.A2D", "[{\"cmd\":\"showMessage\",\"title\":\"T\"}]");
		assertEquals("com.norrera.lcd", sent.get(sent.size() - 1).getAction());

		ShadowBuild.setModel("T1");
		// On a T1, A2D uses its own action and copies each argument as a string extra, so the
		// number 3 arrives as "3".
		assertEquals(OK, call("SUNMI.A2D", "[{\"cmd\":\"showMessage\",\"title\":\"T\",\"second\":3}]").last().getStatus());
		Intent a2d = sent.get(sent.size() - 1);
		assertEquals("com.norrera.sunmi_t1.a2d", a2d.getAction());
		assertEquals("showMessage", a2d.getStringExtra("cmd"));
		assertEquals("T", a2d.getStringExtra("title"));
		assertEquals("3", a2d.getStringExtra("second"));
	}

	@Test
	public void screenBroadcastReachesTheWebApp() {
		// A SUNMI print job that no printer service answers keeps its callback open for 3 s.
		Exec pending = Exec.call(activity, "BCC", "sendPrinter", "[{\"ip\":\"SUNMI\",\"data\":\"x\"}]");
		// The broadcast is delivered on the main looper, so it reaches the open callback only once
		// await idles that looper.
		activity.sendBroadcast(new Intent("com.norrera.synetix2").putExtra("screen", 2));
		// Waits until two results arrive or 5 s pass; the newest result must be the screen message
		// as JSON.
		pending.await(2, 5000);
		assertEquals(OK, pending.last().getStatus());
		assertEquals("{\"screen\":2}", pending.last().getMessage());
	}
}
