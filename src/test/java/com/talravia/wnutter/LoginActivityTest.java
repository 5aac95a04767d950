/*
 * Launches the app through Host.launchApp, whose first screen is a FragmentActivity hosting
 * LoginActivity.LoginFragment. The tests check the online count that the fragment fetches, a
 * refresh, and the offline text when the answer has no count.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

import standin.Host;

public class LoginActivityTest extends WnutterTestCase {

	private static FragmentActivity launch() throws Exception {
		return (FragmentActivity) Host.launchApp();
	}

	private static String online(FragmentActivity activity) {
		return ((TextView) activity.findViewById(R.id.wnutter_online_view)).getText().toString();
	}

	@Test
	public void launcherShowsTheServersOnlineCountAndTheSignInButton() throws Exception {
		serve("{'online': 42}");
		final FragmentActivity activity = launch();
		// The shown text is the number, a space, then the wnutter_online_users string.
		final String expected = "42 " + activity.getString(R.string.wnutter_online_users);
		Host.idleUntil(() -> online(activity).equals(expected));
		Button signIn = (Button) activity.findViewById(R.id.sign_in_button);
		assertTrue(signIn.isShown());
		assertTrue(signIn.getText().length() > 0);
	}

	@Test
	public void swipeDownFetchesTheCountAgain() throws Exception {
		serve("{'online': 42}");
		final FragmentActivity activity = launch();
		Host.idleUntil(() -> online(activity).startsWith("42 "));
		serve("{'online': 7}");
		((LoginActivity.LoginFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer)).onRefresh();
		Host.idleUntil(() -> online(activity).startsWith("7 "));
	}

	@Test
	public void withNoAnswerTheOfflineTextStays() throws Exception {
		serve("{}");
		FragmentActivity activity = launch();
		// "{}" has no online value. The test waits for the single request, then pauses and idles
		// so a late update would show before the check.
		Host.idleUntil(() -> server.requests().size() == 1);
		Thread.sleep(300);
		Host.idleUntil(() -> true);
		assertEquals(activity.getString(R.string.wnutter_offline_users), online(activity));
	}
}
