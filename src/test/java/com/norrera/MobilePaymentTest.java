/*
 * Tests the MobilePayment plugin's routes to payment terminals: activities started for a result
 * that is mapped back to JSON, a custom URI scheme whose reply comes back as a new intent, files
 * exchanged with a card reader, and broadcasts answered through a receiver. A call's callback
 * stays open until the terminal answers. Tests therefore start a call, play the terminal's part
 * with Robolectric, and then await the answer on the same Exec.
 */
package com.norrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.synetix.Exec;
import com.synetix.Host;
import com.synetix.SyneTixActivity;
import com.synetix.SyneTixActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MobilePaymentTest {
	/**
	 * These are ordinals because PluginResult.getStatus returns an int.
	 */
	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<SyneTixActivity> controller;
	private SyneTixActivity activity;

	@Before
	public void launch() {
		controller = SyneTixActivityTest.launch();
		activity = controller.get();
		// Cleared so that getNextStartedActivity shows only the activities this test starts.
		shadowOf(activity).clearNextStartedActivities();
	}

	private Exec call(String action, String args) {
		// A call whose answer comes later returns after 1 s with no result and is awaited again
		// once the terminal side has answered.
		return Exec.call(activity, "MobilePayment", action, args).await(1000);
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void ctbcMposStartsTheAppAndItsResultComesBack() throws Exception {
		// AMOUNT arrives as the int extra amount, SER_NO as id and UID as username.
		Exec sale = call("CTBCmPOS", "[{\"SER_NO\":\"7\",\"UID\":\"u\",\"PWD\":\"p\",\"AMOUNT\":100,\"METHOD\":\"sale\"}]");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Uri.parse("CTBCmPOS://www.ctbcbank.com"), started.intent.getData());
		assertEquals(100, started.intent.getIntExtra("amount", 0));
		assertEquals("7", started.intent.getStringExtra("id"));
		assertEquals("u", started.intent.getStringExtra("username"));

		// The result's lower-case extras come back under upper-case keys in the JSON answer.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", 1)
				.putExtra("msg", "done").putExtra("receipt", "R1").putExtra("id", "7").putExtra("cardno", "4111"));
		JSONObject answer = new JSONObject(sale.await(1000).last().getMessage());
		assertEquals("done", answer.getString("MSG"));
		assertEquals("R1", answer.getString("RECEIPT"));
		assertEquals("7", answer.getString("ID"));
		assertEquals(1, answer.getInt("RESULT"));
		assertEquals("4111", answer.getString("CARDNO"));

		Exec cancelled = call("CTBCmPOS", "[{\"SER_NO\":\"8\"}]");
		// A cancelled activity result turns into ERROR.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(ERROR, cancelled.await(1000).last().getStatus());
	}

	@Test
	public void taiShinICM122EncryptsTheSaleAndDecryptsTheTerminalsAnswer() throws Exception {
		// The first call only stores the key, device id and KSN 7, and answers OK.
		assertEquals(OK, call("taiShin.iCM122", "[{\"LocalKey\":\"KEY\",\"DeviceID\":\"DEV0012345\",\"KSN\":7}]").last().getStatus());

		Exec sale = call("taiShin.iCM122", "[{\"TransType\":\"01\",\"uri\":\"Amount=100\"}]");
		Uri request = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("systexecr", request.getScheme());
		// The KSN sent is the stored 7 plus one, zero-padded to eight digits.
		assertEquals("00000008", request.getQueryParameter("KSN"));
		// A terminal built with the same device id and key decrypts what the plugin sent: the uri
		// plus fields the plugin appends, including the prefix the reply must use.
		MobilePayment.iCM122 terminal = new MobilePayment().new iCM122("DEV0012345", "KEY");
		assertEquals("Amount=100&Backdoor=20160121&ReturnPerfix=synetix2-iCM122://?",
				terminal.Decrypt(request.getQueryParameter("CipherText"), "00000008"));

		String reply = terminal.Encrypt("Result=00", "00000009");
		// A reply encrypted under KSN 00000009 arrives as a new intent; the answer is the
		// decrypted text behind the prefix with KSN 10, one past the reply's KSN.
		controller.newIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("synetix2-iCM122://?KSN=00000009&CipherText=" + reply)));
		assertEquals("synetix2-iCM122://?Result=00&KSN=10", sale.await(1000).last().getStrMessage());
		Exec garbled = call("taiShin.iCM122", "[{\"TransType\":\"01\",\"uri\":\"Amount=5\"}]");
		// "00" doesn't decrypt to a reply, so the call answers ERROR.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("synetix2-iCM122://?KSN=00000011&CipherText=00")));
		assertEquals(ERROR, garbled.await(1000).last().getStatus());

		// TransType 81 goes out as plain text with no KSN, and its reply is passed back unchanged.
		Exec refund = call("taiShin.iCM122", "[{\"TransType\":\"81\",\"uri\":\"Query=1\"}]");
		assertEquals("systexecr://?Query=1&ReturnPerfix=synetix2-iCM122://?",
				shadowOf(activity).getNextStartedActivity().getData().toString());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("synetix2-iCM122://?Result=00")));
		assertEquals("synetix2-iCM122://?Result=00", refund.await(1000).last().getStrMessage());
	}

	@Test
	public void taiShinPaxStartsTheEdcAndItsResponseComesBack() throws Exception {
		// The argument is a JSON string, handed on unchanged as POS_REQUEST.
		Exec sale = call("taiShin.PAX", "[\"{\\\"amount\\\":1}\"]");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.cybersoft.eseries.edc", started.intent.getComponent().getPackageName());
		assertEquals("{\"amount\":1}", started.intent.getStringExtra("POS_REQUEST"));

		// EDC_RESPONSE comes back as MSG.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("EDC_RESPONSE", "approved"));
		assertEquals("approved", new JSONObject(sale.await(1000).last().getMessage()).getString("MSG"));
	}

	@Test
	public void easyCardWritesSettingsKeepsBlacklistsAndRunsTransactionsThroughTheReader() throws Exception {
		File files = activity.getFilesDir();
		// writeXml stores the data as ICERINI.xml in the app's files directory.
		assertEquals(OK, call("easyCard.QP1000", "[{\"type\":\"writeXml\",\"data\":\"<ini/>\"}]").last().getStatus());
		assertEquals("<ini/>", new String(Files.readAllBytes(new File(files, "ICERINI.xml").toPath()), "UTF-8"));

		File list = new File(Environment.getExternalStorageDirectory(), "ICERINI/list.BIG");
		Files.write(list.toPath(), new byte[] { 1, 2 });
		// blacklist copies the named file from ICERINI in external storage into BlcFile; delFile
		// removes that copy.
		call("easyCard.QP1000", "[{\"type\":\"blacklist\",\"fileName\":\"list.BIG\"}]");
		File kept = new File(files, "BlcFile/list.BIG");
		assertEquals(2, kept.length());
		call("easyCard.QP1000", "[{\"type\":\"blacklist\",\"delFile\":\"list.BIG\"}]");
		assertTrue(!kept.exists());

		// Not awaited, so the reader is still working when a second transaction is asked for, and
		// that one is answered "busy".
		Exec txn = Exec.call(activity, "MobilePayment", "easyCard.QP1000",
				"[{\"type\":\"606100\",\"T0400\":\"100\",\"T1100\":\"123456\",\"T3700\":\"R37\"}]");
		assertEquals("busy", call("easyCard.QP1000", "[{\"type\":\"606100\",\"T0400\":\"5\"}]").last().getStrMessage());
		txn.await(10000);
		// The request written for the reader holds one tag per given field; T1300 was not given,
		// so its tag is left out.
		String request = new String(Files.readAllBytes(new File(files, "DALTEREN.REQ").toPath()), "UTF-8");
		assertTrue(request, request.contains("<T0300>606100</T0300>") && request.contains("<T0400>100</T0400>")
				&& request.contains("<T1100>123456</T1100>") && request.contains("<T3700>R37</T3700>")
				&& !request.contains("<T1300>"));
		assertEquals(OK, txn.last().getStatus());
		String answer = txn.last().getStrMessage();
		// The reader's answer must carry at least the transaction type and T3900 set to 0.
		assertTrue(answer, answer.contains("<T0300>606100</T0300>") && answer.contains("<T3900>0</T3900>"));
	}

	@Test
	public void ics2tTerminalsAreAskedByBroadcastAndAnswerThroughTheReceiver() {
		// Without the ICS2T package installed, the call is answered at once with this message.
		assertEquals("未安裝 ICS2T", call("S80", "[{\"id\":\"1\",\"data\":\"d\"}]").last().getStrMessage());

		Host.install("com.qualevia.ics2t");
		// Once the package is installed, the call becomes a broadcast carrying id, data and the
		// action name as bank.
		Exec sale = call("VX520", "[{\"id\":\"1\",\"data\":\"d\"}]");
		Intent asked = lastBroadcast();
		assertEquals("com.qualevia.ics2t.payment.host", asked.getAction());
		assertEquals("1", asked.getStringExtra("id"));
		assertEquals("d", asked.getStringExtra("data"));
		assertEquals("VX520", asked.getStringExtra("bank"));
		// The result extra of the client broadcast completes the call.
		app.sendBroadcast(new Intent("com.qualevia.ics2t.payment.client").putExtra("result", "paid"));
		assertEquals("paid", sale.await(1000).last().getStrMessage());

		Exec failed = call("S80", "[{\"id\":\"2\",\"data\":\"d\"}]");
		// An error extra turns into ERROR with its text as the message.
		app.sendBroadcast(new Intent("com.qualevia.ics2t.payment.client").putExtra("error", "declined"));
		assertEquals(ERROR, failed.await(1000).last().getStatus());
		assertEquals("declined", failed.last().getStrMessage());
	}

	@Test
	public void koneTerminalsAreAskedByBroadcastAndOnlyTheirAnswersComeBack() {
		// Both banks go through KONE, so without it each answers this message.
		assertEquals("未安裝 KONE", call("TaiShinV3", "[{\"data\":\"d\"}]").last().getStrMessage());
		assertEquals("未安裝 KONE", call("NCCC", "[{\"data\":\"d\"}]").last().getStrMessage());

		Host.install("com.norrera.kone");
		Exec sale = call("NCCC", "[{\"data\":\"sale\"}]");
		assertEquals("com.norrera.kone.host", lastBroadcast().getAction());
		assertEquals("sale", lastBroadcast().getStringExtra("data"));
		// An answer that doesn't name the asking bank is ignored, leaving no result within 200 ms;
		// only "NCCC approved" completes the NCCC call.
		app.sendBroadcast(new Intent("com.norrera.kone.client").putExtra("data", "other"));
		assertTrue(sale.await(200).results.isEmpty());
		app.sendBroadcast(new Intent("com.norrera.kone.client").putExtra("data", "NCCC approved"));
		assertEquals("NCCC approved", sale.await(1000).last().getStrMessage());

		Exec v3 = call("TaiShinV3", "[{\"data\":\"sale\"}]");
		// TaiShinV3 is matched by "TaiShin.V3" in the answer.
		app.sendBroadcast(new Intent("com.norrera.kone.client").putExtra("data", "TaiShin.V3 approved"));
		assertEquals("TaiShin.V3 approved", v3.await(1000).last().getStrMessage());
	}

	@Test
	public void unknownActionIsAnInvalidAction() {
		// The plugin returns false for an unknown action, and Exec.call turns that into
		// INVALID_ACTION.
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), call("refund", "[]").last().getStatus());
	}
}
