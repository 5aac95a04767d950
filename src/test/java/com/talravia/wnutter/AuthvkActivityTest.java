/*
 * Drives AuthvkActivity under Robolectric. redirect() sets up the activity, checks the authorize
 * URL it loaded, hands the WebViewClient a blank-page redirect and expects the activity to be
 * finishing. The two tests then read the result code and extras that the redirect produced.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthvkActivityTest extends WnutterTestCase {

	/** Plays VK's redirect to its blank page, as the sign-in page sends it. */
	private static AuthvkActivity redirect(String fragment) {
		AuthvkActivity activity = Robolectric.setupActivity(AuthvkActivity.class);
		WebView web = (WebView) activity.findViewById(R.id.authvk_web_view);
		String page = shadowOf(web).getLastLoadedUrl();
		// The check uses startsWith, so only client_id, the encoded scope and the encoded
		// redirect_uri are pinned, in the order the fragment appends them. display and
		// response_type may follow in any form.
		assertTrue(page, page.startsWith("https://oauth.vk.com/authorize?client_id=" + LoginActivity.VK_APP_ID
				+ "&scope=friends%2Cmessages%2Cphotos&redirect_uri=https%3A%2F%2Foauth.vk.com%2Fblank.html"));
		// True means the client consumed the redirect rather than letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://oauth.vk.com/blank.html#" + fragment));
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void aSignInRedirectGivesTheTokenAndTheUserId() {
		AuthvkActivity activity = redirect("access_token=abc123&expires_in=86400&user_id=100");
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("abc123", shadowOf(activity).getResultIntent().getStringExtra("token"));
		assertEquals("100", shadowOf(activity).getResultIntent().getStringExtra("user_id"));
	}

	@Test
	public void anErrorRedirectCancels() {
		// This fragment has no access_token, so the result is a cancel with no extras.
		AuthvkActivity activity = redirect("error=access_denied&error_description=User%20denied%20your%20request");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
