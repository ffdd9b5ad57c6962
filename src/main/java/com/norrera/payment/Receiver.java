/*
 * Relays a payment broadcast to MobilePayment.callback: a result extra becomes success, otherwise
 * an error extra becomes error, so result wins when both are present.
 */
package com.norrera.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norrera.MobilePayment;

public class Receiver extends BroadcastReceiver {
	String TAG = "Receiver console";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra("id");
		if (intent.hasExtra("result")) {
			Log.i(TAG, "SyneTix2: " + intent.getStringExtra("result"));
			// The callback is used without a null check, so it must be set before such a broadcast
			// arrives.
			MobilePayment.callback.success(intent.getStringExtra("result"));
		} else if (intent.hasExtra("error")) {
			MobilePayment.callback.error(intent.getStringExtra("error"));
		}
	}
}
