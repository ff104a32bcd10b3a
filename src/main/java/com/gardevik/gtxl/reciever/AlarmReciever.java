package com.gardevik.gtxl.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardevik.gtxl.service.NotifyService;

/**
 * Receives the alarm NotifyService sets for itself and starts the service again, which fetches
 * new messages and sets the next alarm.
 */
public class AlarmReciever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, NotifyService.class));
	}
}
