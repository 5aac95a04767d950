/*
 * Passes each received broadcast to WnutterService through WakefulIntentService.sendWakefulWork,
 * which keeps the device awake for that work.
 */
package com.talravia.wnutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class OnAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		WakefulIntentService.sendWakefulWork(context, WnutterService.class);
		
	}

}
