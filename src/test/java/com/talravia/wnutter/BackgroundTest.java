/*
 * Checks the background pieces with Robolectric. An alarm broadcast starts WnutterService while
 * holding a wake lock, and the service, run without an entry, writes an error record and posts a
 * notification. CounterService either requests messages and stops itself, or stops at once when it
 * has no token. MessageDownloder delivers its results on the thread of the Handler it was given,
 * and clearQueue drops work still pending.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

public class BackgroundTest extends WnutterTestCase {

	@Test
	public void anAlarmStartsTheCountingServiceWhichTakesItsErrorPathWithoutAnEntry() throws Exception {
		// The receiver only starts the service, so the started intent and the held wake lock are
		// checked before the service runs.
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		Host.idleUntil(() -> true);
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(WnutterService.class.getName(), work.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Robolectric.buildIntentService(WnutterService.class, work).create().handleIntent();
		// Running the intent releases the wake lock that the receiver took, even though the run
		// ends on its error path.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		FileInputStream in = app.openFileInput(WnutterService.FILE_JSON_ERROR);
		JSONObject error = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		// The alarm's intent carries no entry, so the error file holds enum -1 with the unknown
		// error code.
		assertEquals(-1, error.getLong("enum"));
		assertEquals(WnutterService.EXTRA_ERROR_CODE_UNKNOWN, error.getInt("error"));
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void counterServiceAsksForMessagesThenStops() throws Exception {
		// The served data maps the token "tok" to user 100. Only the first recorded request is
		// checked, in the form "method host path?query".
		serve("{'tokens': {'tok': 100}}");
		final ServiceController<CounterService> service = Robolectric.buildService(CounterService.class,
				new Intent().putExtra("access_token", "tok")).create().startCommand(0, 1);
		Host.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals("GET api.vk.com /method/messages.get?access_token=tok&out=1", server.requests().get(0));
	}

	@Test
	public void counterServiceWithoutATokenStopsAtOnce() {
		// No access_token extra is given, so the service stops itself inside startCommand and no
		// idling is needed.
		ServiceController<CounterService> service = Robolectric.buildService(CounterService.class, new Intent()).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void messageDownloaderHandsTheTextToTheResponseThreadAndClearQueueDropsWhatIsPending() throws Exception {
		serve("{'online': 5}");
		final List<String> delivered = new ArrayList<String>();
		// The Handler is made on the test's main looper, and the listener asserts that each
		// delivery arrives there.
		final MessageDownloder<String> downloader = new MessageDownloder<String>(new Handler());
		downloader.setListener(new MessageDownloder.Listener<String>() {
			@Override
			public void onMessageDownloaded(String token, String text, String url) {
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				delivered.add(token + " " + text);
			}
		});
		downloader.start();
		downloader.getLooper();
		// Reads the private mHandler field through reflection, so nothing is queued before the
		// downloader's thread has set it.
		Host.idleUntil(() -> ReflectionHelpers.getField(downloader, "mHandler") != null);

		downloader.queueMessage("dropped", "http://online-counter.example/vidjets/online");
		// clearQueue runs between the two queueMessage calls, so only "kept" should reach the
		// listener.
		downloader.clearQueue();
		downloader.queueMessage("kept", "http://online-counter.example/vidjets/online");
		Host.idleUntil(() -> !delivered.isEmpty());
		// The pause plus a final idle gives a late "dropped" delivery time to show up, so the list
		// check below proves that none came.
		Thread.sleep(200);
		Host.idleUntil(() -> true);
		assertEquals("[kept {\"count\":5}]", delivered.toString());
		// quit ends the downloader's thread so it does not outlive the test.
		downloader.quit();
	}
}
