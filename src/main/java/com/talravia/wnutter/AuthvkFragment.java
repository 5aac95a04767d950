/*
 * Shows VK's implicit-flow sign-in page in a WebView and turns VK's redirect into the hosting
 * activity's result. onCreateView builds the authorize URL from LoginActivity's app id and scope
 * and loads it. The WebViewClient lets every other URL load in the view and passes only the
 * redirect to finishWithRedirect. That method sets RESULT_OK with the extras, or RESULT_CANCELED,
 * on the activity and then finishes it.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * VK's web sign-in (the implicit flow) in a WebView. The redirect to VK's blank page carries the
 * token and the user id in its fragment; they go back to the caller as the extras "token" and
 * "user_id".
 */
public class AuthvkFragment extends Fragment {
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_USER_ID = "user_id";
	/**
	 * Sent as redirect_uri and also used as the prefix that shouldOverrideUrlLoading watches for,
	 * so the two always agree.
	 */
	static final String REDIRECT_URL = "https://oauth.vk.com/blank.html";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_authvk, container, false);
		WebView webView = (WebView) v.findViewById(R.id.authvk_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(REDIRECT_URL)) {
					return false;
				}
				finishWithRedirect(Uri.parse(url));
				// Returning true stops the WebView from loading the blank page, because the
				// activity finishes instead.
				return true;
			}
		});
		// The scope array is joined with commas, for example {"friends","messages","photos"}
		// becomes "friends,messages,photos". appendQueryParameter then encodes the commas as %2C.
		webView.loadUrl(Uri.parse("https://oauth.vk.com/authorize").buildUpon()
				.appendQueryParameter("client_id", LoginActivity.VK_APP_ID)
				.appendQueryParameter("scope", TextUtils.join(",", LoginActivity.sMyScope))
				.appendQueryParameter("redirect_uri", REDIRECT_URL)
				.appendQueryParameter("display", "mobile")
				.appendQueryParameter("response_type", "token")
				.build().toString());
		return v;
	}

	private void finishWithRedirect(Uri redirect) {
		// The fragment is read like a query: access_token=...&expires_in=...&user_id=...
		Uri answer = Uri.parse("?" + redirect.getEncodedFragment());
		String token = answer.getQueryParameter("access_token");
		Activity activity = getActivity();
		// A fragment with no access_token, or with an error key, cancels. For example
		// "error=access_denied&error_description=..." has neither a token nor a user id.
		if (token == null || answer.getQueryParameter("error") != null) {
			activity.setResult(Activity.RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra(EXTRA_TOKEN, token);
			// getQueryParameter returns null for a missing key, so a token without user_id still
			// gives RESULT_OK with a null user id.
			data.putExtra(EXTRA_USER_ID, answer.getQueryParameter("user_id"));
			activity.setResult(Activity.RESULT_OK, data);
		}
		// Both branches finish, so the caller's onActivityResult runs with whichever result was
		// set.
		activity.finish();
	}
}
