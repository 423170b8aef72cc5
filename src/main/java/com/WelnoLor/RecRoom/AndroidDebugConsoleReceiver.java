/*
 * Collects text lines broadcast to the app's debug-console action and hands them to a polling
 * caller. initialize registers one receiver that only senders holding the DUMP permission can
 * reach. onReceive queues each non-null EXTRA_TEXT under the class lock, and getInputs drains the
 * queue.
 */
package com.WelnoLor.RecRoom;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

public class AndroidDebugConsoleReceiver extends BroadcastReceiver {

	private static AndroidDebugConsoleReceiver instance;
	private static ArrayList<String> inputs = new ArrayList<>();


	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (message != null) {
			synchronized (AndroidDebugConsoleReceiver.class) {
				inputs.add(message);
			}
		}
	}

	public static synchronized String[] getInputs() {

		// Returns null rather than an empty array when nothing has arrived since the last drain.
		if(inputs.size() == 0) {
			return null;
		}

		String[] outputs = inputs.toArray(new String[0]);
		// Clearing under the same lock that onReceive uses means each message is returned by
		// exactly one call.
		inputs.clear();

		return outputs;
	}

	public static void initialize(Context context) {
		if(instance == null) {
			instance = new AndroidDebugConsoleReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.WelnoLor.RecRoom.DebugConsole");
			context.registerReceiver(instance, filter, Manifest.permission.DUMP, null);
		}
	}

}
