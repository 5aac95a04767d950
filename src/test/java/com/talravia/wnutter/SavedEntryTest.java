package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class SavedEntryTest extends WnutterTestCase {

	/** Saves an entry for owner 0 with dialogs given as {uid, in, out}, as the counting service leaves it. */
	private long save(int[]... dialogs) {
		WnutterDatabaseHelper db = new WnutterDatabaseHelper(app);
		long id = db.insertEnum(0);
		int in = 0, out = 0;
		for (int[] d : dialogs) {
			VkUser user = new VkUser();
			user.setUID(d[0]);
			user.setFirstName("Имя" + d[0]);
			user.setLastName("Фамилия" + d[0]);
			db.insertUser(user);
			DialogItem item = new DialogItem();
			item.setmUser(user);
			item.setmAmountMessagesIn(d[1]);
			item.setmAmountMessagesOut(d[2]);
			item.setmStartDate(1400000001);
			item.setmEndDate(1400000005);
			db.insertDialog(item, id);
			in += d[1];
			out += d[2];
		}
		// The entry's amounts are the sums over its dialogs; {200, 700, 400} and {300, 20, 10}
		// give in 720 and out 410.
		db.insertAmountEnum(in, out, id);
		return id;
	}

	private static long total(long id, WnutterDatabaseHelper db) {
		Cursor c = db.getEnum(id);
		// moveToFirst is needed because a fresh cursor sits before its first row.
		c.moveToFirst();
		long total = c.getLong(c.getColumnIndex("amount_in")) + c.getLong(c.getColumnIndex("amount_out"));
		c.close();
		return total;
	}

	private RequestStatisticsActivity open(long id) {
		Intent intent = new Intent(app, RequestStatisticsActivity.class).putExtra("enumerator_id", id);
		return Robolectric.buildActivity(RequestStatisticsActivity.class, intent).setup().get();
	}

	private static long[] entryIds(CounterActivity counter) {
		ListAdapter adapter = ((ListView) counter.findViewById(android.R.id.list)).getAdapter();
		long[] ids = new long[adapter.getCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((EnumeratorItem) adapter.getItem(i)).getUID();
		}
		return ids;
	}

	@Test
	public void theListOpensAnEntryRankedByMessagesAndAConversationOpensItsProfile() throws Exception {
		long older = save(new int[] {200, 3, 1});
		long zeroed = save(new int[] {300, 1, 0});
		// Resetting this entry's amounts to 0 and 0 keeps it out of the counter's list, which the
		// count of 2 below checks.
		new WnutterDatabaseHelper(app).insertAmountEnum(0, 0, zeroed);
		long newest = save(new int[] {200, 1, 1}, new int[] {300, 4, 2});

		CounterActivity counter = Robolectric.buildActivity(CounterActivity.class).setup().get();
		// Joined into one string so that a wrong order shows both ids in the failure; the newest
		// entry comes first.
		assertEquals(newest + "," + older, entryIds(counter)[0] + "," + entryIds(counter)[1]);
		assertEquals(2, entryIds(counter).length);
		ListView entries = (ListView) counter.findViewById(android.R.id.list);
		// getView builds a row to pass as the clicked view; the click opens the entry for a
		// result, carrying its id as enumerator_id.
		entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
		Intent started = shadowOf(counter).getNextStartedActivityForResult().intent;
		assertEquals(RequestStatisticsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(newest, started.getLongExtra("enumerator_id", 0));

		RequestStatisticsActivity activity = Robolectric.buildActivity(RequestStatisticsActivity.class, started).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// The newest entry's conversations rank by messages: uid 300 has 4 + 2 = 6, uid 200 has 1
		// + 1 = 2.
		assertEquals(300, ((DialogItem) list.getAdapter().getItem(0)).getmUser().getUID());
		assertEquals(200, ((DialogItem) list.getAdapter().getItem(1)).getmUser().getUID());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://vk.com/id300", view.getDataString());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void sharingUploadsTheListAndPostsItWithTheTotal() throws Exception {
		serve("{'tokens': {'tok': 100}}");
		signIn("tok");
		// With the saved token LoginActivity makes it the SDK's token, as SignInTest checks, so
		// later VK requests carry tok, which the server maps to uid 100.
		Robolectric.buildActivity(LoginActivity.class).setup();
		long id = save(new int[] {200, 700, 400}, new int[] {300, 20, 10});
		RequestStatisticsActivity activity = open(id);
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		Host.idleUntil(() -> list.getChildCount() == 2);
		shadowOf(activity).clickMenuItem(R.id.wnutter_screenshot);
		Host.idleUntil(() -> true);
		// Taking the screenshot must leave the first row's drawing-cache bitmap unrecycled.
		assertFalse(list.getChildAt(0).getDrawingCache().isRecycled());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("share"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String success = app.getString(R.string.wnutter_success);
		Host.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));

		// One saveWallPhoto and one wall.post reached the server; the message must hold 720 + 410
		// = 1130 as groupDigits writes it, and the attachment names the saved photo, photo100_1
		// here.
		assertEquals(1, server.photos().length());
		assertEquals(1, server.posts().length());
		JSONObject photo = server.photos().getJSONObject(0), post = server.posts().getJSONObject(0);
		assertTrue(post.getString("message"), post.getString("message").contains(WnutterApi.groupDigits(1130)));
		assertEquals("photo" + photo.getLong("owner_id") + "_" + photo.getLong("id"), post.getString("attachments"));
	}

	@Test
	public void deleteAsksFirstCancelKeepsTheEntryAndOkRemovesItFromTheList() throws Exception {
		long kept = save(new int[] {200, 2, 1});
		long id = save(new int[] {300, 5, 3});
		WnutterDatabaseHelper db = new WnutterDatabaseHelper(app);
		RequestStatisticsActivity activity = open(id);

		shadowOf(activity).clickMenuItem(R.id.wnutter_delete);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog shows the confirm string; Cancel must keep the total at 5 + 3 = 8 and start
		// nothing.
		assertEquals(app.getString(R.string.wnutter_confirm_delete), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idleUntil(() -> true);
		assertEquals(8, total(id, db));
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.wnutter_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idleUntil(() -> true);
		// After OK the entry's amounts read 0 and the counter is started; opened, it lists only
		// the other entry.
		assertEquals(0, total(id, db));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CounterActivity.class.getName(), started.getComponent().getClassName());
		CounterActivity counter = Robolectric.buildActivity(CounterActivity.class, started).setup().get();
		assertEquals(1, entryIds(counter).length);
		assertEquals(kept, entryIds(counter)[0]);
	}
}
