/*
 * Runs under RobolectricTestRunner with Host.prepare in @Before rather than extending
 * WnutterTestCase. It checks the drawer of BlockWnutterActivity. Logged out, the drawer shows the
 * enter title followed by menu items 2 to 4. Logged in, it shows menu items 1 to 5, and each click
 * starts the matching screen. The last item logs out by clearing the token preference and the
 * owner row.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	private String[] mMenu;

	@Before
	public void host() {
		Host.prepare();
		// The menu titles are read from resources for each test, so expectations follow the string
		// array.
		mMenu = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.wnutter_menu_array);
	}

	@SuppressWarnings("unchecked")
	private static List<String> titles(ListView drawer) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Adapter items are Map.Entry<Integer, String> with the title as the value. The cast
			// is unchecked, which is what @SuppressWarnings covers.
			titles.add(((Map.Entry<Integer, String>) drawer.getAdapter().getItem(i)).getValue());
		}
		return titles;
	}

	private static Intent click(Activity activity, int position) {
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Clicks with a null view and uses the position as the id.
		drawer.performItemClick(null, position, position);
		// getNextStartedActivity consumes the intent, so each click reads only the activity it
		// started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void blockActivityOpensWithTheDrawerAndNoContent() {
		BlockWnutterActivity activity = Robolectric.setupActivity(BlockWnutterActivity.class);
		Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The content fragment exists but has no view.
		assertNull(content.getView());
		assertEquals(Arrays.asList(activity.getString(R.string.wnutter_enter_title), mMenu[2], mMenu[3], mMenu[4]),
				titles((ListView) activity.findViewById(R.id.left_drawer)));
	}

	@Test
	public void withoutAnActionBarTheScreenOpensAndTakesMenuItems() {
		ActivityController<BlockWnutterActivity> controller = Robolectric.buildActivity(BlockWnutterActivity.class);
		// The theme must be set before setup() so that the activity is built without an action
		// bar.
		controller.get().setTheme(android.R.style.Theme_Holo_NoActionBar);
		BlockWnutterActivity activity = controller.setup().get();
		assertNull(activity.getActionBar());
		// The home item is still handled, and clickMenuItem returns true, even with no action bar.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
	}

	@Test
	public void loggedOutEnterAsksVkForSignIn() {
		BlockWnutterActivity activity = Robolectric.setupActivity(BlockWnutterActivity.class);
		Intent signIn = click(activity, 0);
		assertEquals(VKSdk.ACTION_AUTHORIZE, signIn.getAction());
		// The sign-in intent carries exactly LoginActivity.sMyScope as its scope.
		assertEquals(Arrays.asList(LoginActivity.sMyScope), Arrays.asList(signIn.getStringArrayExtra(VKSdk.EXTRA_SCOPE)));
	}

	@Test
	public void loggedInEntriesStartTheirScreensAndLogoutEndsTheSession() {
		// A stored token and an owner row, both written before setup, make the activity build the
		// logged-in drawer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(LoginActivity.PREF_TOKEN, "{\"access_token\":\"t\"}").commit();
		WnutterDatabaseHelper db = new WnutterDatabaseHelper(RuntimeEnvironment.getApplication());
		db.insertOwner(new VkUser(), "code");
		BlockWnutterActivity activity = Robolectric.setupActivity(BlockWnutterActivity.class);
		assertEquals(Arrays.asList(mMenu[1], mMenu[2], mMenu[3], mMenu[4], mMenu[5]),
				titles((ListView) activity.findViewById(R.id.left_drawer)));

		assertEquals(CounterActivity.class.getName(), click(activity, 0).getComponent().getClassName());
		Intent top = click(activity, 1);
		assertEquals(BlockWnutterListActivity.class.getName(), top.getComponent().getClassName());
		// -1 is the fallback, so a missing code extra would fail the check instead of passing as
		// 0.
		assertEquals(BlockWnutterListFragment.CODE_TOP, top.getIntExtra("code", -1));
		assertEquals(BlockWnutterListFragment.CODE_LAST, click(activity, 2).getIntExtra("code", -1));
		assertEquals(CitiesActivity.class.getName(), click(activity, 3).getComponent().getClassName());

		// Position 4 logs out. It opens LoginActivity, removes the token preference and deletes
		// the owner row.
		assertEquals(LoginActivity.class.getName(), click(activity, 4).getComponent().getClassName());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains(LoginActivity.PREF_TOKEN));
		assertEquals(0, db.getOwner().getCount());
	}
}
