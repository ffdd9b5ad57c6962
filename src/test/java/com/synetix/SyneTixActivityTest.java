package com.synetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.norrera.BCC;
import com.norrera.Epson;
import com.norrera.MobilePayment;
import com.valdaza.freakdev.WebSocketFactory;

import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyneTixActivityTest {

	public static ActivityController<SyneTixActivity> launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SyneTixActivity.class);
		return Robolectric.buildActivity(SyneTixActivity.class, launcher).setup();
	}

	@Test
	public void startLoadsTheLaunchPageAndRegistersThePlugins() {
		SyneTixActivity activity = launch().get();

		assertEquals("file:///android_asset/www/index.html",
				shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
		PluginManager plugins = Exec.webView(activity).getPluginManager();
		assertTrue(plugins.getPlugin("BCC") instanceof BCC);
		assertTrue(plugins.getPlugin("MobilePayment") instanceof MobilePayment);
		assertTrue(plugins.getPlugin("Epson") instanceof Epson);
		assertTrue(plugins.getPlugin("WebSocketFactory") instanceof WebSocketFactory);
	}
}
