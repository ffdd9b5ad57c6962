/*
 * Bridges JavaScript calls into card-payment flows on Android. execute sends each action name to
 * one of several targets: a payment app launched for a result, a deep-link URI, a broadcast, or an
 * EasyCard instance. Results come back later through onActivityResult, for launched apps told
 * apart by request code, or through onNewIntent, for deep links that return to this app. Both
 * answer through the static callback that execute stores on every call. The iCM122 actions share
 * one inner iCM122 object holding the device ID, local key and a running KSN counter, so its setup
 * call must run before any encrypted request.
 */
package com.norrera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.synetix.SyneTixActivity;

import dalteren.EasyCard;
import dalteren.ICallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class MobilePayment extends CordovaPlugin {

	String	TAG			= "mobilePayment console";
	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches on them to choose
	 * which extras to read from the returned intent.
	 */
	int		requestCTBC	= 100;
	int		requestESUN	= 101;
	int		requestPAX		= 102;

	/**
	 * Set by the setup form of taiShin.iCM122 and read by later requests and by onNewIntent; its
	 * KSN advances across both.
	 */
	iCM122	myiCM122	= null;
	
	/**
	 * Created on the first easyCard.QP1000 action and reused afterwards.
	 */
	private EasyCard easyCard = null;

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		Log.i(TAG, "action: " + action);
		// Overwritten on every action, so any later asynchronous result goes to the callback of
		// the most recent call, not necessarily the one that started the flow.
		callback = callbackContext;

		if (action.equals("CTBCmPOS")) {
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);

			this.CTBCmPOS(args);
		} else if (action.equals("taiShin.iCM122")) {
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);

			this.taiShinCM122(args);
		} else if (action.equals("taiShin.PAX")) {
			PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
			r.setKeepCallback(true);

			String val = args.optString(0);
			this.taiShinPAX(val);
		}  
		else if (action.equals("easyCard.QP1000") ) {
			if(easyCard == null)
				easyCard = new EasyCard(cordova);
			
			JSONObject json = args.optJSONObject(0);
			
			// Without a type the request falls through to easyCard.execute with a fixed default
			// type.
			String type = (json.has("type")) ? json.optString("type") : "881999";
			
			Log.i(TAG, "type: " + type);
			
			if(type.equals("writeXml")){
				String data = json.optString("data");
				easyCard.writeFile("ICERINI.xml", data, true);
				
				callbackContext.success();
			}
			else if(type.equals("blacklist")){
				String fileName = "";
				// fileName copies into BlcFile/ and wins over delFile when both are present; with
				// neither key the call still succeeds without touching any file.
				if(json.has("fileName")){
				   fileName = json.optString("fileName");
				   easyCard.copyFile(fileName, "BlcFile/" + fileName);
				}
				else if(json.has("delFile")){
				   fileName = json.optString("delFile");
				   easyCard.deleteExistFile("BlcFile/" + fileName);
				}
				callbackContext.success();
			}
			else{
				// Other types go to EasyCard, whose ICallback reply answers this call's own
				// callbackContext rather than the shared static one.
				easyCard.execute(json, new ICallback() {
					@Override
					public void success(String message) {
						callbackContext.success(message);
					}
					
					@Override
					public void error(String message) {
						callbackContext.error(message);
					}
				});
			}
		}
		else if (action.equals("S80") || action.equals("VX520")) {
		    // Fails at once when checkPackage returns false; otherwise broadcasts the request with
		    // the action name as the bank extra and sends no answer from here.
		    if(!SyneTixActivity.checkPackage(cordova.getActivity(), "com.qualevia.ics2t")){
		    	callback.error("未安裝 ICS2T");
		    }
		    else {
		    	PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				
				JSONObject obj1 = args.optJSONObject(0); 
				String id = obj1.optString("id");
				String data = obj1.optString("data");
				
				Intent intent = new Intent("com.qualevia.ics2t.payment.host");
				intent.putExtra("id", id);
				intent.putExtra("data", data);
				intent.putExtra("bank", action);
				cordova.getActivity().sendBroadcast(intent);
		    }
		}
		else if (action.equals("TaiShinV3") ) {
		    // Same package check and broadcast as NCCC below; only the data field is forwarded.
		    if(!SyneTixActivity.checkPackage(cordova.getActivity(), "com.norrera.kone")){
		    	callback.error("未安裝 KONE");
		    }
		    else {
		    	PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				
				JSONObject obj1 = args.optJSONObject(0); 
				String data = obj1.optString("data");
				
				Intent intent = new Intent("com.norrera.kone.host");
				intent.putExtra("data", data);
				cordova.getActivity().sendBroadcast(intent);
				 
		    }
	    }
		else if (action.equals("NCCC") ) {
		    if(!SyneTixActivity.checkPackage(cordova.getActivity(), "com.norrera.kone")){
		    	callback.error("未安裝 KONE");
		    }
		    else {
		    	PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				
				JSONObject obj1 = args.optJSONObject(0); 
				String data = obj1.optString("data");
				
				Intent intent = new Intent("com.norrera.kone.host");
				intent.putExtra("data", data);
				cordova.getActivity().sendBroadcast(intent);
				 
		    }
	    }		
		else {
			// Unknown actions get INVALID_ACTION followed by an error; execute still returns true.
			PluginResult r = new PluginResult(PluginResult.Status.INVALID_ACTION);
			callback.sendPluginResult(r);
 			callback.error("invalid action");
		}
		return true;
	}

	// ///////////////////////////////// CTBC /////////////////////////////////

	public void CTBCmPOS(JSONArray args) {
		// Does nothing when the first argument is not a JSON object; AMOUNT defaults to 0 through
		// optInt, and the answer arrives in onActivityResult under requestCTBC.
		JSONObject obj = args.optJSONObject(0);
		if (obj != null) {
			Uri uri = Uri.parse("CTBCmPOS://www.ctbcbank.com");
			String SER_NO = obj.optString("SER_NO");
			String uid = obj.optString("UID");
			String pwd = obj.optString("PWD");
			int amount = obj.optInt("AMOUNT");
			String method = obj.optString("METHOD");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra("orientation", "landscape");
			intent.putExtra("method", method);
			intent.putExtra("username", uid);
			intent.putExtra("password", pwd);
			intent.putExtra("amount", amount);
			intent.putExtra("memo", "");
			intent.putExtra("id", SER_NO);
			cordova.startActivityForResult(this, intent, requestCTBC);
		}
	}

	/**
	 * Encrypt and Decrypt derive the same 3DES key from LocalKey, the KSN string and the last five
	 * characters of DeviceID, so text encrypted under one KSN decrypts only with that same KSN.
	 */
	public class iCM122 {
		String	LocalKey	= "LOCAL_KEY_PLACEHOLDER";
		public int		KSN			= 0;
		String	DeviceID;

		public iCM122(String deviceID, String localKey) {
			this.DeviceID = deviceID;
			this.LocalKey = localKey;
		}

		/** Gives null when the text cannot be decrypted. */
		public String Decrypt(String CipherText, String KSN) {
			String PlainText = null;
			String did = DeviceID;
			// Two fixed leading bytes, the 20-byte SHA-1 digest at offsets 2 to 21, and two fixed
			// trailing bytes make the 24 bytes DESede needs.
			byte[] key24 = new byte[24];
			key24[0] = (byte) 0xaa;
			key24[1] = (byte) 0x55;
			key24[22] = (byte) 0x55;
			key24[23] = (byte) 0xaa;

			try {
				// A DeviceID shorter than five characters makes substring throw, and the catch
				// turns that into null; for example, DeviceID ABC12345 with KSN 00000007 hashes
				// LocalKey + "00000007" + "12345".
				byte[] temp = sha1(LocalKey + KSN + did.substring(did.length() - 5));
				System.arraycopy(temp, 0, key24, 2, 20);

				SecretKey key = new SecretKeySpec(key24, "DESede");
				Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);

				byte[] CipherTextBytes = Hex2bytes(CipherText);
				byte[] plainData = cipher.doFinal(CipherTextBytes);
				// Decoded with the platform default charset.
				PlainText = new String(plainData);

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return PlainText;
		}

		/** Gives null when the text cannot be encrypted. */
		public String Encrypt(String PlainText, String KSN) {
			String CipherText = null;
			String did = DeviceID;
			byte[] key24 = new byte[24];
			key24[0] = (byte) 0xaa;
			key24[1] = (byte) 0x55;
			key24[22] = (byte) 0x55;
			key24[23] = (byte) 0xaa;

			try {
				byte[] temp = sha1(LocalKey + KSN + did.substring(did.length() - 5));
				System.arraycopy(temp, 0, key24, 2, 20);

				SecretKey key = new SecretKeySpec(key24, "DESede");
				Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key);

				byte[] plainTextBytes = PlainText.getBytes("utf-8");
				byte[] cipherData = cipher.doFinal(plainTextBytes);
				// Lowercase hex with two digits per byte: 5 plaintext bytes pad to 8 and yield 16
				// hex digits.
				CipherText = bytesToHex(cipherData);

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return CipherText;
		}

		private String bytesToHex(byte[] in) {
			final StringBuilder builder = new StringBuilder();
			for (byte b : in) {
				// %02x on a byte prints its unsigned value, so -1 becomes ff.
				builder.append(String.format("%02x", b));
			}
			return builder.toString();
		}

		private byte[] Hex2bytes(String hexString) {
			hexString = hexString.replace("/^(0x)?/g", "");
			hexString = hexString.replace("/[^A-Fa-f0-9]/g", "");

			int len = hexString.length();
			byte[] data = new byte[len / 2];
			// Each pair of hex digits becomes one byte, so "a1ff" gives 0xa1, 0xff; an odd-length
			// string makes charAt throw on the last pair, which Decrypt turns into null.
			for (int i = 0; i < len; i += 2) {
				data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
			}
			return data;
		}

		private byte[] sha1(final String base) throws NoSuchAlgorithmException {
			final MessageDigest mDigest = MessageDigest.getInstance("SHA1");
			// getBytes uses the platform default charset.
			return mDigest.digest(base.getBytes());
		}
	}

	public void taiShinCM122(JSONArray args) {
		JSONObject obj = args.optJSONObject(0);
		if (obj != null) {
			String result = "", CipherText;
			String localKey = obj.optString("LocalKey");
			// A non-empty LocalKey means setup: it replaces the iCM122 state, seeds KSN and
			// succeeds without opening anything.
			if (localKey.length() > 0) {
				String deviceID = obj.optString("DeviceID");
				int KSN = obj.optInt("KSN");

				myiCM122 = new iCM122(deviceID, localKey);
				myiCM122.KSN = KSN;
				Log.i(TAG, "deviceID: " + deviceID + " KSN: " + KSN);
				callback.success();
			} else {
				String TransType = obj.optString("TransType");
				// The return-prefix parameter carries this app's synetix2-iCM122 scheme, so the
				// reply returns through onNewIntent.
				String suffix = "&ReturnPerfix=synetix2-iCM122://?";
				String kSn = "";
				// TransType 81 sends the uri unencrypted. Every other type pre-increments KSN,
				// zero-pads it to eight digits (6 becomes 00000007) and encrypts with it, which
				// needs setup to have run first.
				if (TransType.equals("81")) {
					CipherText = obj.optString("uri") + suffix;
					result = "systexecr://?" + CipherText;
				} else {
					kSn = String.format(Locale.US, "%08d", ++myiCM122.KSN);
					String strData = obj.optString("uri") + "&Backdoor=20160121" + suffix;
					result = "systexecr://?KSN=[KSN]&CipherText=[CipherText]";
					CipherText = myiCM122.Encrypt(strData, kSn);
					if (CipherText == null) {
						callback.error("encrypt failed");
						return;
					}
					// The placeholders are filled only after encryption succeeds; on failure the
					// error is sent and no activity starts.
					result = result.replace("[KSN]", kSn).replace("[CipherText]", CipherText);
				}
				
				Log.i(TAG, result);
				Uri uri = Uri.parse(result);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				cordova.getActivity().startActivity(intent);
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// PAX
	public void taiShinPAX(String jsonStr) {
		try {
			Intent intent = new Intent();
			// Launches a fixed component explicitly with the JSON string passed through unchanged
			// as POS_REQUEST; a launch exception is only logged, and the callback gets no answer.
			intent.setClassName("com.cybersoft.eseries.edc", "com.cybersoft.eseries.edc.activity.MainActivity");
	
			Bundle bundle = new Bundle();
			bundle.putString("POS_REQUEST", jsonStr);
			intent.putExtras(bundle);
	
			cordova.startActivityForResult(this, intent, requestPAX);
		}
		catch(Exception e) {
			Log.i(TAG, e.getMessage());
		}
	}


	/**
	 * Static, so it is shared by every instance of this plugin and outlives the call that set it.
	 */
	public static CallbackContext callback;

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();

		if (uri != null) {
			String jsonStr = uri.toString();
			Log.i(TAG, jsonStr);

			// A URI without CipherText is returned verbatim; an encrypted one is decrypted and
			// rebuilt.
			if (jsonStr.indexOf("&CipherText=") == -1) {
				callback.success(jsonStr);
			} else {
				if (uri != null) {
					String KSN = NullCheck(uri.getQueryParameter("KSN"));
					String CipherText = NullCheck(uri.getQueryParameter("CipherText"));

					if (CipherText.length() > 0) {
						// Decryption is skipped and reported as a failure when setup never ran or
						// KSN is absent.
						String PlainText = myiCM122 == null || KSN.length() == 0 ? null : myiCM122.Decrypt(CipherText, KSN);
						if (PlainText == null) {
							callback.error("decrypt failed");
							return;
						}
						// The next request uses one past the returned KSN: a reply with 00000007
						// sets KSN to 8, and taiShinCM122's pre-increment then sends 00000009.
						myiCM122.KSN = Integer.parseInt(KSN) + 1;
						// The plaintext becomes the query of a synetix2-iCM122 URI with the
						// updated KSN appended.
						jsonStr = Uri.parse("synetix2-iCM122://?" + PlainText + "&KSN=" + myiCM122.KSN).toString();
					}
					callback.success(jsonStr);
				}
			}

			Log.i(TAG, jsonStr);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		JSONObject obj;
		String msg = "";
		// A null result intent is reported as an error without checking the request code.
		if (intent == null) {
			callback.error("程式異常結束...");
		} else {
			obj = new JSONObject();
			try {
				// PAX and ESUN each read one extra into MSG, and CTBC copies five extras, with
				// RESULT defaulting to 0; a missing extras bundle throws and ends in the error
				// branch.
				if (requestCode == requestPAX) {
					msg = intent.getExtras().getString("EDC_RESPONSE");
					obj.put("MSG", msg);
				} else if (requestCode == requestCTBC) {
					int result = intent.getIntExtra("result", 0);
					msg = intent.getStringExtra("msg");
					String receipt = intent.getStringExtra("receipt");
					String id = intent.getStringExtra("id");
					String cardno = intent.getStringExtra("cardno");
					obj.put("MSG", msg);
					obj.put("RECEIPT", receipt);
					obj.put("ID", id);
					obj.put("RESULT", result);
					obj.put("CARDNO", cardno);
				} else if (requestCode == requestESUN) {
					msg = intent.getExtras().getString("TransResult");
					obj.put("MSG", msg);
				} else {
					msg = intent.getExtras().getString("TransResult");
					obj.put("MSG", msg);
				}
				callback.success(obj);
			} catch (Exception e) {
				Log.i("Web Console", e.getMessage());
				callback.error(e.getMessage());
			}
		}
	}// end onActivityResult

	/**
	 * Turns null into an empty string so the length checks in onNewIntent can run on absent query
	 * parameters.
	 */
	public String NullCheck(Object obj) {
		return (obj == null) ? "" : obj.toString();
	}

	/**
	 * Only logs the action and any string extra named result; it never answers the callback.
	 */
	private BroadcastReceiver	receiver	= new BroadcastReceiver() {
												@Override
												public void onReceive(Context mContext, Intent intent) {
													Log.i(TAG, intent.getAction());
													String result;
													if (intent.hasExtra("result")) {
														result = intent.getStringExtra("result");
														Log.i(TAG, "SyneTix2: " + result);
													}
												}
											};
}
