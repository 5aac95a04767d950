package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class RankingsTest extends WnutterTestCase {
	static final String DATA = "{'profiles': ["
			+ " {'uid': 11, 'first_name': 'Иван', 'last_name': 'Петров', 'photo_medium': 'http://photos.example/11.png', 'city': 1},"
			+ " {'uid': 12, 'first_name': 'Анна', 'last_name': 'Смирнова', 'photo_medium': 'http://photos.example/12.png', 'city': 2},"
			+ " {'uid': 13, 'first_name': 'Олег', 'last_name': 'Сидоров', 'photo_medium': 'http://photos.example/13.png', 'city': 1}],"
			+ " 'cities': [{'id': 1, 'title': 'Москва'}, {'id': 2, 'title': 'Казань'}, {'id': 3, 'title': 'Омск'}],"
			+ " 'totals': [{'uid': 11, 'amount': 50}, {'uid': 12, 'amount': 1500}, {'uid': 13, 'amount': 120}]}";

	private static Intent block(int code) {
		return new Intent(Intent.ACTION_MAIN).putExtra("code", code);
	}

	private static ListView rowsOf(Activity activity, int rows) throws Exception {
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// getChildCount counts only rows that are laid out, so this runs the main looper, for at
		// most ten seconds, until the loaded data has produced exactly that many rows.
		Host.idleUntil(() -> list.getChildCount() == rows);
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The stand-in server's photos are 16x16 PNGs; the placeholder is R.drawable.camera. */
	private static boolean photoLoaded(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.wnutter_list_image)).getDrawable();
		// A BitmapDrawable alone could still be the placeholder, so its resource is checked too,
		// and the 16-pixel width matches only the PNG the server draws for a GET of a profile's
		// photo_medium.
		return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.drawable.camera
				&& ((BitmapDrawable) d).getBitmap().getWidth() == 16;
	}

	private static List<Integer> uids(List<? extends VkUser> users) {
		List<Integer> uids = new ArrayList<Integer>();
		for (VkUser u : users) {
			uids.add(u.getUID());
		}
		return uids;
	}

	@Test
	public void topRanksByCountLoadsPhotosAndOpensTheProfile() throws Exception {
		serve(DATA);
		Activity activity = Robolectric.buildActivity(BlockWnutterListActivity.class, block(0)).setup().get();
		final ListView list = rowsOf(activity, 3);
		// The expected "1,500" uses a comma separator, so the row text has to match that grouping
		// under the locale the test runs with.
		String[][] expected = {{"Анна Смирнова", "1,500"}, {"Олег Сидоров", "120"}, {"Иван Петров", "50"}};
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(expected[i][0], text(row, R.id.wnutter_menu_text));
			assertEquals("Место: " + (i + 1), text(row, R.id.wnutter_menu_place));
			assertEquals(activity.getString(R.string.wnutter_message) + " + " + expected[i][1], text(row, R.id.wnutter_menu_count));
		}
		// Photos arrive after the rows, so a second wait is needed before every row shows its
		// downloaded image.
		Host.idleUntil(() -> photoLoaded(list.getChildAt(0)) && photoLoaded(list.getChildAt(1)) && photoLoaded(list.getChildAt(2)));

		// Position 1 is uid 13, the second highest amount, so the started intent views that user's
		// profile.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://vk.com/id13"), view.getData());
	}

	@Test
	public void lastShowsTheNewestFirstWithoutPlaces() throws Exception {
		serve(DATA);
		Activity activity = Robolectric.buildActivity(BlockWnutterListActivity.class, block(1)).setup().get();
		ListView list = rowsOf(activity, 3);
		assertEquals("Олег Сидоров", text(list.getChildAt(0), R.id.wnutter_menu_text));
		assertEquals("Анна Смирнова", text(list.getChildAt(1), R.id.wnutter_menu_text));
		assertEquals("Иван Петров", text(list.getChildAt(2), R.id.wnutter_menu_text));
		assertEquals(activity.getString(R.string.wnutter_message) + " + 120", text(list.getChildAt(0), R.id.wnutter_menu_count));
		// Rows of the newest list have no place view at all, not merely an empty one.
		assertNull(list.getChildAt(0).findViewById(R.id.wnutter_menu_place));
		assertEquals(activity.getString(R.string.wnutter_last), activity.getActionBar().getTitle().toString());
	}

	@Test
	public void aCityRanksOnlyItsOwnUsers() throws Exception {
		serve(DATA);
		Intent intent = block(2).putExtra("city_id", 1).putExtra("city_name", "Москва");
		Activity activity = Robolectric.buildActivity(BlockWnutterListActivity.class, intent).setup().get();
		// Only uids 11 and 13 are in city 1; by amount 120 comes before 50, so uid 13 takes place
		// 1 and uid 11 place 2.
		ListView list = rowsOf(activity, 2);
		assertEquals("Олег Сидоров", text(list.getChildAt(0), R.id.wnutter_menu_text));
		assertEquals("Место: 1", text(list.getChildAt(0), R.id.wnutter_menu_place));
		assertEquals("Иван Петров", text(list.getChildAt(1), R.id.wnutter_menu_text));
		assertEquals("Место: 2", text(list.getChildAt(1), R.id.wnutter_menu_place));
		assertEquals("Москва", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void leavingACityWhileItStillLoadsLoadsItWithoutACrash() throws Exception {
		serve(DATA);
		PausedExecutorService loader = new PausedExecutorService();
		// AsyncTask work is held in the paused executor, so the activity runs through to destroy
		// before the city load starts; runAll then runs it, and any exception it throws fails the
		// test.
		ShadowPausedAsyncTask.overrideExecutor(loader);
		Intent intent = block(2).putExtra("city_id", 1).putExtra("city_name", "Москва");
		Robolectric.buildActivity(BlockWnutterListActivity.class, intent).setup().pause().stop().destroy();
		loader.runAll();
		// The server logs each request as "METHOD host path?query"; the first must be the city
		// request for city_id 1, and it doubles as the failure message.
		assertTrue(server.requests().get(0), server.requests().get(0).contains("/api/city?") && server.requests().get(0).contains("city_id=1"));
	}

	@Test
	public void citiesRankByTotalOpenACityAndAreFoundBySearch() throws Exception {
		serve(DATA);
		ActivityController<CitiesActivity> controller = Robolectric.buildActivity(CitiesActivity.class, new Intent()).setup();
		CitiesActivity activity = controller.get();
		ListView list = rowsOf(activity, 3);
		String all = activity.getString(R.string.wnutter_message_all);
		String[][] expected = {{"Казань #1", all + " +1,500"}, {"Москва #2", all + " +170"}, {"Омск #3", all + " +0"}};
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], text(list.getChildAt(i), R.id.list_item_title));
			assertEquals(expected[i][1], text(list.getChildAt(i), R.id.list_item_count));
		}

		// Row 1 is Москва, so the click must start the city list (code 2) for city 1 with that
		// name.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(BlockWnutterListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("code", -1));
		assertEquals(1, open.getIntExtra("city_id", -1));
		assertEquals("Москва", open.getStringExtra("city_name"));

		// newIntent delivers the search to the running activity; the uppercase query must still
		// select Омск at position 2, so the match ignores case.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "ОМСК"));
		Host.idleUntil(() -> list.getSelectedItemPosition() == 2);
		assertNull(ShadowToast.getTextOfLatestToast());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", "Париж"));
		assertEquals(activity.getString(R.string.wnutter_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void apiReadsEachListFromTheServer() throws Exception {
		serve(DATA);
		assertEquals(Arrays.asList(12, 13, 11), uids(WnutterApi.getTop("wnutter")));
		assertEquals(Arrays.asList(13, 12, 11), uids(WnutterApi.getLast("wnutter")));
		List<WnutterUser> city = WnutterApi.getCityById("wnutter", 1);
		assertEquals(Arrays.asList(13, 11), uids(city));
		WnutterUser oleg = city.get(0);
		assertEquals("Олег", oleg.getFirstName());
		assertEquals("Сидоров", oleg.getLastName());
		assertEquals("http://photos.example/13.png", oleg.getPhoto());
		assertEquals(1, oleg.getCity());
		assertEquals(120, oleg.getCount());
		List<WnutterCity> cities = WnutterApi.getCities("wnutter");
		assertEquals(3, cities.size());
		// Cities come sorted by count, highest first; Омск has no totals entry, so its count is 0
		// and it sits last, at index 2.
		assertEquals(2, cities.get(0).getId());
		assertEquals("Казань", cities.get(0).getTitle());
		assertEquals(1500, cities.get(0).getCount());
		assertEquals("Омск", cities.get(2).getTitle());
		assertEquals(0, cities.get(2).getCount());
	}

	@Test
	public void apiGivesEmptyListsWhenTheServerFails() throws Exception {
		// Stopping the server clears the proxy properties that point at it; the port-0 socket,
		// closed at once, leaves a free port with nothing listening, so pointing the http proxy
		// there makes each connection fail.
		serve(DATA).stop();
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(deadPort));
		try {
			assertTrue(WnutterApi.getTop("wnutter").isEmpty());
			assertTrue(WnutterApi.getLast("wnutter").isEmpty());
			assertTrue(WnutterApi.getCityById("wnutter", 1).isEmpty());
			assertTrue(WnutterApi.getCities("wnutter").isEmpty());
		} finally {
			// Cleared in finally so the dead proxy does not reach later tests in the same JVM.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void digitsAreGroupedForTheDefaultLocale() {
		Locale before = Locale.getDefault();
		// GERMANY groups with dots, which shows groupDigits follows the default locale; 999 needs
		// no separator.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("1.234.567", WnutterApi.groupDigits(1234567));
			assertEquals("999", WnutterApi.groupDigits(999));
		} finally {
			Locale.setDefault(before);
		}
	}
}
