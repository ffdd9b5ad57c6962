/*
 * Tests that launch SyneTixActivity the way the launcher does and check what start-up leaves
 * behind: the page in the web view with id 100, the Cordova plugins, the permission request and
 * what a refusal does, the home-screen shortcut broadcast, USB access requests, and the customer
 * display on the T2 and T1 models. launch() builds a fresh, fully set-up activity on each call, so
 * one test can start the app several times. Statics outlive a launch:
 * SyneTixActivity.screenPresentation and the shadow's asked list, which reset() clears before each
 * test. The T1 tests see what reached the display as log entries under the tag "DSKernel", which
 * display() reads and a2d() slices.
 */
package com.synetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.norrera.BCC;
import com.norrera.Epson;
import com.norrera.MobilePayment;
import com.norrera.SUNMI.a2dService;
import com.norrera.library.PackageShortcut;
import com.valdaza.freakdev.WebSocketFactory;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.PluginManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The config shadow replaces UsbManager in every test here, so permission requests are recorded
 * instead of handled by the platform shadow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SyneTixActivityTest.ShadowAskingUsbManager.class)
public class SyneTixActivityTest {

	/** Keeps the devices for which the app asks the user for USB access. */
	@Implements(UsbManager.class)
	public static class ShadowAskingUsbManager extends ShadowUsbManager {
		/**
		 * Static and shared by every activity a test launches, so reset() and the USB test clear
		 * it to see only the requests of one launch.
		 */
		static final List<UsbDevice> asked = new ArrayList<UsbDevice>();

		/**
		 * Only records the device; nothing is granted and the PendingIntent is never sent, so the
		 * app gets no permission answer.
		 */
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			asked.add(device);
		}
	}

	/**
	 * Robolectric's application, whose shadow holds the broadcasts, started services and granted
	 * permissions the tests assert on.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Public and static so other test classes, such as the web socket test, can start the app the
	 * same way. setup() takes the activity through create, start, resume and visible, so
	 * everything the app does at start-up has run on return.
	 */
	public static ActivityController<SyneTixActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SyneTixActivity.class);
		return Robolectric.buildActivity(SyneTixActivity.class, launcher).setup();
	}

	/**
	 * A T2 launch stores the presentation in a static field; left over from an earlier test it
	 * would break the assertNull in the T2 test.
	 */
	@Before
	public void reset() {
		ShadowAskingUsbManager.asked.clear();
		SyneTixActivity.screenPresentation = null;
	}

	@Test
	public void startLoadsTheLaunchPageAndRegistersThePlugins() {
		SyneTixActivity activity = launch().get();

		assertEquals("file:///android_asset/www/index.html",
				shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		// Plugins are looked up by the service names the app registers, and each must resolve to
		// its own class.
		PluginManager plugins = Exec.webView(activity).getPluginManager();
		assertTrue(plugins.getPlugin("BCC") instanceof BCC);
		assertTrue(plugins.getPlugin("MobilePayment") instanceof MobilePayment);
		assertTrue(plugins.getPlugin("Epson") instanceof Epson);
		assertTrue(plugins.getPlugin("WebSocketFactory") instanceof WebSocketFactory);
	}

	@Test
	public void startAsksOnceForTheMissingPermissionsAndARefusalClosesIt() {
		SyneTixActivity refused = launch().get();
		ShadowActivity.PermissionsRequest request = shadowOf(refused).getLastRequestedPermission();
		// The request asks for five permissions in this order, and the result arrays below line up
		// with it by index.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		int granted = PackageManager.PERMISSION_GRANTED;
		// Denying only the third entry, READ_PHONE_STATE, is enough to make the activity finish.
		refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { granted, granted, PackageManager.PERMISSION_DENIED, granted, granted });
		assertTrue(refused.isFinishing());

		SyneTixActivity allowed = launch().get();
		// The request code from the first activity is reused; with every entry granted the second
		// activity stays open.
		allowed.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { granted, granted, granted, granted, granted });
		assertFalse(allowed.isFinishing());

		// With four already held, the next launch asks only for the one left, so the request is
		// built from the permissions still missing.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest rest = shadowOf(launch().get()).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(rest.requestedPermissions));
	}

	/**
	 * Gathers every INSTALL_SHORTCUT broadcast the application has sent so far; the shadow keeps
	 * all of them across launches within a test.
	 */
	private List<Intent> shortcuts() {
		List<Intent> shortcuts = new ArrayList<Intent>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()))
				shortcuts.add(intent);
		return shortcuts;
	}

	@Test
	public void notSunmiRequestsTheHomeScreenShortcutOnce() {
		launch();
		assertEquals(1, shortcuts().size());
		Intent shortcut = shortcuts().get(0);
		assertEquals("SyneTix", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("com.synetix:mipmap/ic_launcher", icon.resourceName);
		Intent target = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_MAIN, target.getAction());
		assertEquals(new ComponentName("com.synetix", "com.synetix.SyneTixActivity"), target.getComponent());

		// A second launch and a shortcut for a class that does not exist add no broadcast, so the
		// count stays at one.
		launch();
		new PackageShortcut(app, "com.synetix", "com.synetix.Missing");
		assertEquals(1, shortcuts().size());
	}

	@Test
	public void usbAccessIsAskedForAListedDeviceUnlessKoneIsInstalled() {
		UsbManager usb = app.getSystemService(UsbManager.class);
		// Only the device with the numbers 3238 and 40976 should be asked about; the other one is
		// added so the test shows it is skipped. Both start without permission.
		UsbDevice reader = Host.usbDevice("/dev/bus/usb/001/003", 3238, 40976);
		shadowOf(usb).addOrUpdateUsbDevice(Host.usbDevice("/dev/bus/usb/001/002", 4660, 1), false);
		shadowOf(usb).addOrUpdateUsbDevice(reader, false);
		launch();
		assertEquals(Arrays.asList(reader), ShadowAskingUsbManager.asked);

		ShadowAskingUsbManager.asked.clear();
		// Once this package is installed, a launch asks for no USB access at all.
		Host.install("com.norrera.kone");
		launch();
		assertTrue(ShadowAskingUsbManager.asked.isEmpty());
	}

	@Test
	public void sunmiT2ShowsTheCustomerDisplayOnTheSecondScreenOnly() throws Exception {
		ShadowBuild.setManufacturer("SUNMI");
		ShadowBuild.setModel("T2");
		// The model alone is not enough: without a second display no presentation is created.
		launch();
		assertNull(SyneTixActivity.screenPresentation);

		// addDisplay returns the new display's id, which the presentation must be shown on.
		int second = ShadowDisplayManager.addDisplay("w480dp-h800dp");
		SyneTixActivity activity = launch().get();
		ScreenPresentation presentation = SyneTixActivity.screenPresentation;
		assertTrue(presentation.isShowing());
		assertEquals(second, presentation.getDisplay().getDisplayId());
		WebView page = presentation.webview;
		assertEquals("file:///android_asset/www/T2.html", shadowOf(page).getLastLoadedUrl());

		File large = Host.storage("SyneTix/secondScreen/Large");
		File small = Host.storage("SyneTix/secondScreen/Small");
		assertTrue(new File(large, "a.png").createNewFile());
		assertTrue(new File(small, "b.png").createNewFile());
		// Idling runs whatever the app queued so far. The shadow web view never loads a page
		// itself, so onPageFinished is called by hand, and each runOneTask then runs one posted
		// script load, in order: the large pictures, the small pictures, then showLargePicture().
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/T2.html");
		main.runOneTask();
		String url = shadowOf(page).getLastLoadedUrl();
		// The file lists are JSON arrays with escaped slashes, so a path ends in Large\/a.png.
		assertTrue(url, url.startsWith("javascript: largePictures = [\"file:") && url.endsWith("Large\\/a.png\"]"));
		main.runOneTask();
		url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("javascript: smallPictures = [\"file:") && url.endsWith("Small\\/b.png\"]"));
		main.runOneTask();
		assertEquals("javascript:showLargePicture();", shadowOf(page).getLastLoadedUrl());

		// A plugin call with a JSON object reaches the customer page as execScript with that same
		// object.
		Exec.call(activity, "BCC", "SUNMI.A2D", "[{\"title\":\"T\",\"content\":\"C\"}]").await(1000);
		assertEquals("javascript:execScript({\"title\":\"T\",\"content\":\"C\"})", shadowOf(page).getLastLoadedUrl());
	}

	/** Sends the T1 display's broadcast with the given extras, and gives what reached the display since. */
	private List<String> a2d(Object... extras) {
		// Counting first lets the method return only the entries this broadcast added.
		int before = display().size();
		Intent intent = new Intent("com.norrera.sunmi_t1.a2d");
		// Extras come as alternating key/value pairs. Integer values go in as int extras and
		// anything else is cast to String, so an odd count or another value type throws.
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (String) extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// The receiver runs on the main looper, so it must idle before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> sent = display();
		return sent.subList(before, sent.size());
	}

	private static List<String> display() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DSKernel"))
			sent.add(item.msg);
		return sent;
	}

	/** Starts the T1 service as Android does, with the pictures a.png and b.png in its folder. */
	private File startT1() throws Exception {
		// launch() starts the display service, which must be the first started service; it is then
		// created and started by hand. The folder and pictures are made afterwards, so they are in
		// place before any command uses them.
		ShadowBuild.setManufacturer("SUNMI");
		ShadowBuild.setModel("T1");
		launch();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(a2dService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(a2dService.class, started).create().startCommand(0, 1);
		File folder = Host.storage("T1_A2D");
		folder.mkdirs();
		new File(folder, "a.png").createNewFile();
		new File(folder, "b.png").createNewFile();
		return folder;
	}

	@Test
	public void sunmiT1ServiceDrivesTheCustomerDisplay() throws Exception {
		File folder = startT1();

		// showMessage and clean both become sendData with title and content, and an empty title is
		// kept.
		assertEquals(Arrays.asList("sendData {\"title\":\"T\",\"content\":\"C\"}"),
				a2d("cmd", "showMessage", "title", "T", "content", "C"));
		assertEquals(Arrays.asList("sendData {\"title\":\"\",\"content\":\"Welcome\"}"),
				a2d("cmd", "clean", "title", "", "content", "Welcome"));
		// showList maps each product to a row: param1 is its 1-based position, PRICE2 30, NUM 2
		// and TOTAL 60 go to param3 to param5, and the header is fixed. A payment AMT of 60
		// becomes "$ 60" in KVPList.
		assertEquals(Arrays.asList("sendData {\"title\":\"Shop\",\"head\":{\"param1\":\"序號\",\"param2\":\"商品名稱\","
				+ "\"param3\":\"交易價\",\"param4\":\"數量\",\"param5\":\"小計\"},\"list\":[{\"param1\":\"1\",\"param2\":\"Tea\","
				+ "\"param3\":\"30\",\"param4\":\"2\",\"param5\":\"60\"}],\"KVPList\":[{\"name\":\"Cash\",\"value\":\"$ 60\"}]}"),
				a2d("cmd", "showList", "data", "{\"Title\":\"Shop\",\"Product\":[{\"PC_NAME\":\"Tea\",\"PRICE2\":\"30\","
						+ "\"NUM\":\"2\",\"TOTAL\":\"60\"}],\"Pay\":[{\"PAY_NAME\":\"Cash\",\"AMT\":\"60\"}]}"));

		// The first showImage of a file sends the file, then the command, with the id taken from
		// sendFile; the same file shown again sends only the command with the same id, so the id
		// is reused per file.
		List<String> first = a2d("cmd", "showImage", "fileName", "a.png");
		String id = first.get(0).split(" ")[1];
		assertEquals(Arrays.asList("sendFile " + id + " " + new File(folder, "a.png").getPath(),
				"sendCMD " + id + " {\"dataModel\":\"SHOW_IMG_WELCOME\",\"data\":\"\"}"), first);
		assertEquals(Arrays.asList("sendCMD " + id + " {\"dataModel\":\"SHOW_IMG_WELCOME\",\"data\":\"\"}"),
				a2d("cmd", "showImage", "fileName", "a.png"));

		List<String> list = a2d("cmd", "showImageList", "fileName", "b.png", "data", "x");
		// The list command uses the id that the file sent just before it was given.
		assertEquals("sendCMD " + list.get(0).split(" ")[1] + " {\"dataModel\":\"SHOW_IMG_LIST\",\"data\":\"x\"}", list.get(1));

		// The base64 picture is written to 2ubill.png in the folder, and its title and content go
		// along with sendFile as JSON.
		List<String> qr = a2d("cmd", "showQRCode", "title", "Pay", "content", "60", "base64", Host.blackPng());
		File code = new File(folder, "2ubill.png");
		assertTrue(code.length() > 0);
		assertEquals("sendFile " + qr.get(0).split(" ")[1] + " " + code.getPath() + " {\"title\":\"Pay\",\"content\":\"60\"}", qr.get(0));
		assertEquals("sendCMD " + qr.get(0).split(" ")[1] + " {\"dataModel\":\"QRCODE\",\"data\":\"\"}", qr.get(1));

		// The screen command answers with a broadcast of its own, the last one the application
		// sent.
		a2d("cmd", "screen");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.norrera.synetix2", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void sunmiT1SettingsSetThePictureCarouselItsPaceAndWhatIsIgnored() throws Exception {
		startT1();

		// A pace of 5 is saved as 5000 under the preference key "second", so the value is stored
		// in milliseconds.
		a2d("source", "T1", "cmd", "second", "data", 5);
		assertEquals(5000, PreferenceManager.getDefaultSharedPreferences(app).getInt("second", 0));

		// Saving the picture list shows its first picture at once, a sendFile and a command, and
		// after the 5 s pace the next one, b.png, follows.
		List<String> shown = a2d("source", "T1", "cmd", "pictures", "data", "a.png,b.png");
		assertEquals(2, shown.size());
		assertTrue(shown.get(0).endsWith("a.png"));
		assertEquals("a.png,b.png", PreferenceManager.getDefaultSharedPreferences(app).getString("pictures", ""));
		int before = display().size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(display().get(before).endsWith("b.png"));
		ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
		// A second clean leaves the queue as long as the first did, so repeating it adds no
		// further pending task.
		a2d("cmd", "clean", "title", "", "content", "W");
		int pending = queue.internalGetSize();
		a2d("cmd", "clean", "title", "", "content", "W");
		assertEquals(pending, queue.internalGetSize());

		// After this setting, commands without a source no longer reach the display, while one
		// with the source POS still does.
		a2d("source", "T1", "cmd", "ignore", "data", "Y");
		assertTrue(a2d("cmd", "showMessage", "title", "T", "content", "C").isEmpty());
		assertEquals(1, a2d("source", "POS", "cmd", "showMessage", "title", "T", "content", "C").size());

		// The demo command on a file already sent issues only the command, with the id from the
		// earlier sendFile.
		List<String> demo = a2d("source", "T1", "cmd", "demo", "fileName", "a.png");
		assertEquals(Arrays.asList("sendCMD " + shown.get(0).split(" ")[1] + " {\"dataModel\":\"SHOW_IMG_WELCOME\",\"data\":\"\"}"), demo);
	}
}
