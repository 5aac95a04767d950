/*
 * Runs whole counts end to end. startCounting serves the data, signs in, opens
 * RequestStatisticsActivity, presses start and returns the WnutterService intent that the click
 * started. run() then executes that intent on the test thread. The tests read back the ranked
 * list, the database entry, the server's total, notifications, paging and error handling.
 * mActivity is set by startCounting, and the later checks read it.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKSdk;

import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.Host;

public class CountingTest extends WnutterTestCase {
	/**
	 * Worked totals for this data: uid 200 sends mid 1 and receives mids 2 and 4, uid 300 sends
	 * mid 3 to the owner, and mid 5 is an outgoing chat message. That makes 3 in and 2 out, 5 in
	 * all. The token "tok" belongs to owner 100, and uid 300 is deactivated.
	 */
	static final String DATA = "{'tokens': {'tok': 100},"
			+ " 'profiles': [{'uid': 200, 'first_name': 'Иван', 'last_name': 'Петров', 'photo_medium': 'http://photos.example/200.png', 'city': 1},"
			+ "  {'uid': 300, 'first_name': 'Анна', 'last_name': 'Смирнова', 'photo_medium': 'http://photos.example/300.png', 'deactivated': 'deleted'}],"
			+ " 'messages': {'100': [{'mid': 1, 'uid': 200, 'date': 1400000001, 'out': 1}, {'mid': 2, 'uid': 200, 'date': 1400000002, 'out': 0},"
			+ "  {'mid': 3, 'uid': 300, 'date': 1400000003, 'out': 0}, {'mid': 4, 'uid': 200, 'date': 1400000004, 'out': 0},"
			+ "  {'mid': 5, 'uid': 400, 'date': 1400000005, 'out': 1, 'chat_id': 7, 'chat_active': '400,500'}]}}";

	private RequestStatisticsActivity mActivity;

	/** Presses start and runs the work that it sends, as the host runs a started service. */
	private Intent startCounting(String token) throws Exception {
		return startCounting(token, DATA);
	}

	private Intent startCounting(String token, String data) throws Exception {
		serve(data);
		signIn(token);
		// setup() runs the full lifecycle so the start button exists and can be clicked.
		mActivity = Robolectric.buildActivity(RequestStatisticsActivity.class).setup().get();
		mActivity.findViewById(R.id.wnutter_start_button).performClick();
		// The click only starts the service, so the intent is taken here and runs later with
		// run(), which lets tests change conditions in between.
		Intent work = shadowOf(app).getNextStartedService();
		assertEquals(WnutterService.class.getName(), work.getComponent().getClassName());
		return work;
	}

	private static void run(Intent work) {
		// handleIntent calls onHandleIntent synchronously on the test thread.
		Robolectric.buildIntentService(WnutterService.class, work).create().handleIntent();
	}

	@Test
	public void countingStoresRanksPostsAndNotifies() throws Exception {
		Intent work = startCounting("tok");
		// The status text is already set by the click, before any work has run.
		assertEquals(mActivity.getString(R.string.wnutter_counting_has_been_started),
				((TextView) mActivity.findViewById(R.id.wnutter_status_counting)).getText().toString());
		run(work);
		final ListView list = (ListView) mActivity.findViewById(android.R.id.list);
		// The list fills asynchronously, so the test waits for exactly two rows before reading
		// them.
		Host.idleUntil(() -> list.getAdapter().getCount() == 2);
		DialogItem first = (DialogItem) list.getAdapter().getItem(0);
		assertEquals(200, first.getmUser().getUID());
		// uid 200 comes first with 2 incoming (mids 2, 4) and 1 outgoing (mid 1). uid 300 follows
		// with a single message.
		assertEquals(2, first.getmAmountMessagesIn());
		assertEquals(1, first.getmAmountMessagesOut());
		assertEquals(300, ((DialogItem) list.getAdapter().getItem(1)).getmUser().getUID());
		assertTrue(((TextView) mActivity.findViewById(R.id.wnutter_status_arr)).getText().toString()
				.contains(mActivity.getString(R.string.wnutter_get_users)));

		WnutterDatabaseHelper db = new WnutterDatabaseHelper(app);
		android.database.Cursor entry = db.getEnum(work.getLongExtra("enumerator_id", 0));
		entry.moveToFirst();
		// 3 in from mids 2, 3 and 4. 2 out from mid 1 and the chat mid 5, so chat messages count
		// toward the owner's totals.
		assertEquals(3, entry.getInt(entry.getColumnIndex("amount_in")));
		assertEquals(2, entry.getInt(entry.getColumnIndex("amount_out")));
		// Only uids 200 and 300 form dialogs here. The chat with uid 400 adds to the totals but
		// not to the dialogs or the stored users.
		assertEquals(2, db.getDialogsByEnum(work.getLongExtra("enumerator_id", 0)).getCount());
		android.database.Cursor users = db.getUsers();
		assertEquals(2, users.getCount());
		assertTrue(app.getFileStreamPath(WnutterService.FILE_JSON_NAME).exists());
		// The total posted to the server is 5, which is 3 in plus 2 out.
		assertEquals(5, server.totals().getLong("0"));
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.wnutter_finish_counting_title), shadowOf(done).getContentTitle().toString());
	}

	@Test
	public void countingPagesPastThreeThousandMessagesAndAsksProfilesInBatches() throws Exception {
		JSONArray messages = new JSONArray();
		JSONArray profiles = new JSONArray();
		// uid is 1000 + i % 300 for i from 0 to 3099, which gives 300 users. 3100 = 300 × 10 +
		// 100, so uids 1000 to 1099 get 11 messages and the others get 10. That is why the top row
		// shows 11 out.
		for (int i = 0; i < 3100; i++) {
			messages.put(new JSONObject().put("mid", i).put("uid", 1000 + i % 300).put("date", 1400000000 + i).put("out", 1));
		}
		for (int uid = 1000; uid < 1300; uid++) {
			profiles.put(new JSONObject().put("uid", uid).put("first_name", "n").put("last_name", "l").put("photo_medium", "").put("city", 1));
		}
		run(startCounting("tok", new JSONObject().put("tokens", new JSONObject().put("tok", 100))
				.put("profiles", profiles).put("messages", new JSONObject().put("100", messages)).toString()));
		Host.idleUntil(() -> ((ListView) mActivity.findViewById(android.R.id.list)).getAdapter().getCount() == 300);
		DialogItem first = (DialogItem) ((ListView) mActivity.findViewById(android.R.id.list)).getAdapter().getItem(0);
		assertEquals(11, first.getmAmountMessagesOut());
		assertEquals(300, new WnutterDatabaseHelper(app).getUsers().getCount());
		int pages = 0, profileBatches = 0;
		// Counts the recorded request lines by method name: message pages by
		// execute.getMessagesMin and profile lookups by getProfiles.
		for (String request : server.requests()) {
			pages += request.contains("execute.getMessagesMin") ? 1 : 0;
			profileBatches += request.contains("getProfiles") ? 1 : 0;
		}
		assertEquals(3, pages);
		// The 300 uids are asked for in two getProfiles requests rather than one.
		assertEquals(2, profileBatches);
	}

	@Test
	public void messagesThatArriveWhilePagingAreSkippedAndCountingEnds() throws Exception {
		// uid 200 has 300 messages at the start. 250 later-dated messages from uid 201 are served
		// under "arriving".
		JSONArray messages = new JSONArray(), arriving = new JSONArray();
		for (int i = 0; i < 300; i++) {
			messages.put(new JSONObject().put("mid", i).put("uid", 200).put("date", 1400000000 + i).put("out", 1));
		}
		for (int i = 0; i < 250; i++) {
			arriving.put(new JSONObject().put("mid", 1000 + i).put("uid", 201).put("date", 1500000000 + i).put("out", 1));
		}
		Intent work = startCounting("tok", new JSONObject().put("tokens", new JSONObject().put("tok", 100))
				.put("messages", new JSONObject().put("100", messages)).put("arriving", new JSONObject().put("100", arriving)).toString());
		// On a worker thread, as the host runs an IntentService, so that a run that never ends fails.
		WnutterService service = Robolectric.buildIntentService(WnutterService.class, work).create().get();
		// onHandleIntent is protected, so it is called through reflection. The daemon thread lets
		// a run that never ends fail the wait without keeping the JVM alive.
		Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, work)));
		worker.setDaemon(true);
		worker.start();
		// Waits both for the worker to end and for two rows, so the counts below are final.
		Host.idleUntil(() -> !worker.isAlive() && ((ListView) mActivity.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
		DialogItem first = (DialogItem) ((ListView) mActivity.findViewById(android.R.id.list)).getAdapter().getItem(0);
		assertEquals(200, first.getmUser().getUID());
		// uid 200's row still counts exactly its 300 starting messages, and paging stops after
		// three page requests.
		assertEquals(300, first.getmAmountMessagesOut());
		int pages = 0;
		for (String request : server.requests()) {
			pages += request.contains("execute.getMessagesMin") ? 1 : 0;
		}
		assertEquals(3, pages);
	}

	@Test
	public void aSecondCountingsNotificationOpensItsOwnEntry() throws Exception {
		run(startCounting("tok"));
		Intent second = startCounting("tok");
		run(second);
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// The newest notification's pending intent must carry the second run's enumerator_id, not
		// the id of the first run.
		assertEquals(second.getLongExtra("enumerator_id", 0), shadowOf(done.contentIntent).getSavedIntent().getLongExtra("enumerator_id", 0));
	}

	@Test
	public void withNoNetworkTheErrorContainerAndTheErrorDialogShow() throws Exception {
		Intent work = startCounting("tok");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Network is removed after the click but before run(), so only the service sees the
		// missing connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		run(work);
		Host.idleUntil(() -> mActivity.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
		ErrorReprotingDialog dialog = (ErrorReprotingDialog) mActivity.getSupportFragmentManager()
				.findFragmentByTag(RequestStatisticListFragment.DIALOG_ERROR);
		assertNotNull(dialog);
		// The dialog tagged DIALOG_ERROR shows the unknown error code as digits.
		assertEquals(String.valueOf(WnutterService.EXTRA_ERROR_CODE_UNKNOWN),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_text)).getText().toString());
	}

	@Test
	public void aTokenTheServerRefusesAsksForSignInAgain() throws Exception {
		// DATA's tokens hold only "tok", so the token "refused" is not recognised.
		run(startCounting("refused"));
		Host.idleUntil(() -> mActivity.findViewById(R.id.error_container).getVisibility() == View.VISIBLE);
		FileInputStream in = app.openFileInput(WnutterService.FILE_JSON_ERROR);
		// The error file records the expired-token code, and the screen then starts VK's authorize
		// action for a result.
		assertEquals(WnutterService.EXTRA_ERROR_CODE_TOKEN_EXPIRED, new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("error"));
		in.close();
		assertEquals(VKSdk.ACTION_AUTHORIZE, shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
	}
}
