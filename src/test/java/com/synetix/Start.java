package com.synetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.WebView;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import woyou.aidlservice.jiuiv5.PrinterService;

/**
 * Starts SyneTix as Android does, with Robolectric as the device:
 * mvn test -Dtest=Start [-Dmanufacturer=SUNMI -Dmodel=T1] [-Dcall="BCC getLocaleName []; ..."]
 * Each call goes to the plugin as cordova.exec does, and each result it sends back is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		String manufacturer = System.getProperty("manufacturer", "");
		String model = System.getProperty("model", "");
		if (manufacturer.length() > 0)
			ShadowBuild.setManufacturer(manufacturer);
		if (model.length() > 0)
			ShadowBuild.setModel(model);
		// A T2 comes with its customer display, the second screen.
		if (model.equals("T2"))
			ShadowDisplayManager.addDisplay("w480dp-h800dp");
		// The device's media decoder: every sound lasts 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// The device's SUNMI printer service, in the stand-in's form.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5"),
				new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), new PrinterService());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SyneTixActivity.class);
		SyneTixActivity activity = Robolectric.buildActivity(SyneTixActivity.class, launcher).setup().get();

		System.out.println("page: " + shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		if (SyneTixActivity.screenPresentation != null)
			System.out.println("customer display: " + shadowOf(SyneTixActivity.screenPresentation.webview).getLastLoadedUrl());
		// Android runs the services the app starts.
		for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			System.out.println("service: " + service.getComponent().getClassName());
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
					.create().startCommand(0, 1);
		}
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		for (PluginEntry entry : parser.getPluginEntries())
			System.out.println("plugin: " + entry.service + " -> " + entry.pluginClass);

		for (String call : System.getProperty("call", "").split(";")) {
			String[] part = call.trim().split(" ", 3);
			if (part.length < 2)
				continue;
			System.out.println("call: " + call.trim());
			Exec exec = Exec.call(activity, part[0], part[1], part.length > 2 ? part[2] : "[]").await(10000);
			for (PluginResult result : exec.results)
				System.out.println("result: " + Exec.describe(result));
			if (SyneTixActivity.screenPresentation != null)
				System.out.println("customer display: " + shadowOf(SyneTixActivity.screenPresentation.webview).getLastLoadedUrl());
		}
	}
}
