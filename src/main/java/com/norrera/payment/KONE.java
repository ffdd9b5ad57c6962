/*
 * Forwards broadcasts with action com.norrera.kone.client to MobilePayment.callback as success,
 * but only when the data extra contains TaiShin.V3 or NCCC. Other broadcasts, and any that arrive
 * while the callback is null, are dropped.
 */
package com.norrera.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrera.MobilePayment;

public class KONE extends BroadcastReceiver {
	String TAG = "KONE Receiver console";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null && intent.getAction().equals("com.norrera.kone.client") && intent.hasExtra("data") && MobilePayment.callback != null) {
			String data = intent.getStringExtra("data");
			if (data.indexOf("TaiShin.V3") > -1) {
				MobilePayment.callback.success(data);
			} else if (data.indexOf("NCCC") > -1) {
				MobilePayment.callback.success(data);
			}
		}
	}
}
