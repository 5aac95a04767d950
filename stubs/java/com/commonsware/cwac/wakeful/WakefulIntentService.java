// Stand-in for the WakefulIntentService library (not served by any registry): a small working
// replacement with the members this app calls. Not the library's own code.
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock, taken when the work is sent and
 * released when doWakefulWork returns.
 */
abstract public class WakefulIntentService extends IntentService {
	private static final String LOCK_NAME = "com.commonsware.cwac.wakeful:lock";
	private static PowerManager.WakeLock sLock;

	abstract protected void doWakefulWork(Intent intent);

	public WakefulIntentService(String name) {
		super(name);
	}

	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (sLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			sLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
			sLock.setReferenceCounted(true);
		}
		return sLock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	public static void sendWakefulWork(Context context, Class<?> clsService) {
		sendWakefulWork(context, new Intent(context, clsService));
	}

	@Override
	final protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
