package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKRequest;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;

public class SignInTest extends WnutterTestCase {

	private static ShadowActivity.IntentForResult signInAsked(Activity activity) {
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(VKSdk.ACTION_AUTHORIZE, asked.intent.getAction());
		// Arrays.asList makes the scopes compare element by element, where two arrays would
		// compare by identity.
		assertEquals(Arrays.asList(LoginActivity.sMyScope), Arrays.asList(asked.intent.getStringArrayExtra(VKSdk.EXTRA_SCOPE)));
		return asked;
	}

	private static void assertCounterStarted(Activity activity) {
		assertEquals(CounterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertNothingButSignInStarted(Activity activity) {
		// The first started intent must be the authorize request and no second one may follow, so
		// the counter was not opened.
		assertEquals(VKSdk.ACTION_AUTHORIZE, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void signInButtonSavesTheReturnedTokenAndOpensTheCounter() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.sign_in_button).performClick();
		ShadowActivity.IntentForResult asked = signInAsked(activity);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
				new Intent().putExtra(VKAccessToken.ACCESS_TOKEN, "tok").putExtra(VKAccessToken.USER_ID, "100"));
		assertEquals("tok", VKAccessToken.tokenFromSharedPreferences(activity, LoginActivity.PREF_TOKEN).accessToken);
		assertCounterStarted(activity);
	}

	@Test
	public void signInFromTheStatisticsScreensDrawerSavesTheReturnedToken() {
		Robolectric.setupActivity(LoginActivity.class);
		RequestStatisticsActivity activity = Robolectric.setupActivity(RequestStatisticsActivity.class);
		((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		// Drawer position 0, clicked above without a row view, must have started the authorize
		// request that is answered here.
		shadowOf(activity).receiveResult(signInAsked(activity).intent, Activity.RESULT_OK,
				new Intent().putExtra(VKAccessToken.ACCESS_TOKEN, "tok").putExtra(VKAccessToken.USER_ID, "100"));
		assertEquals("tok", VKAccessToken.tokenFromSharedPreferences(activity, LoginActivity.PREF_TOKEN).accessToken);
	}

	@Test
	public void aSavedTokenIsAcceptedAndTheCounterOpensAtOnce() {
		signIn("tok");
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals("tok", VKSdk.getAccessToken().accessToken);
		assertCounterStarted(activity);
	}

	@Test
	public void aRefusedSignInShowsItsError() {
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		activity.findViewById(R.id.sign_in_button).performClick();
		shadowOf(activity).receiveResult(signInAsked(activity).intent, Activity.RESULT_CANCELED,
				new Intent().putExtra("error_description", "User denied your request"));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("User denied your request"));
		assertNothingButSignInStarted(activity);
	}

	@Test
	public void anExpiredTokenAsksForSignInAgain() {
		VKAccessToken token = new VKAccessToken();
		token.accessToken = "old";
		token.expiresIn = 60;
		// Created an hour ago with 60 seconds to live, the token has expired, so LoginActivity
		// must ask for sign-in again.
		token.created = System.currentTimeMillis() - 3600 * 1000L;
		token.saveTokenToSharedPreferences(app, LoginActivity.PREF_TOKEN);
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		signInAsked(activity);
		assertNothingButSignInStarted(activity);
	}

	@Test
	public void aCaptchaErrorShowsTheCaptchaDialog() throws Exception {
		serve("{'tokens': {'tokC': 100}, 'captcha': ['tokC']}");
		signIn("tokC");
		Robolectric.setupActivity(LoginActivity.class);
		// Any wall.post with tokC gets error 14; the SDK's captcha dialog is then found by running
		// the main looper until a dialog exists.
		new VKRequest("wall.post", null).executeWithListener(new VKRequest.VKRequestListener() {
		});
		Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("captcha"));
	}

	@Test
	public void logoutFromTheCounterRemovesTheTokenAndTheActiveOwner() {
		signIn("tok");
		WnutterDatabaseHelper db = new WnutterDatabaseHelper(app);
		db.insertOwner(new VkUser(), "code");
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The counter is started for a result, so its RESULT_OK can be fed back to LoginActivity
		// by hand below.
		ShadowActivity.IntentForResult counterIntent = shadowOf(login).getNextStartedActivityForResult();
		CounterActivity counter = Robolectric.buildActivity(CounterActivity.class, counterIntent.intent).setup().get();
		shadowOf(counter).clickMenuItem(R.id.logout);
		assertTrue(counter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(counter).getResultCode());

		// Delivering that result must delete the token and the owner rows while LoginActivity
		// stays open.
		shadowOf(login).receiveResult(counterIntent.intent, Activity.RESULT_OK, null);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(LoginActivity.PREF_TOKEN));
		assertEquals(0, db.getOwner().getCount());
		assertFalse(login.isFinishing());
	}
}
