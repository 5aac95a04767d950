// Stand-in for VK's Android SDK (sign-in service, not rebuilt): keeps the listener and the current
// token, and asks VK's sign-in screen for a token. That screen is VK's service and is not here: on
// a device it answers the started intent; under Robolectric a test or the start answers it.
package com.vk.sdk;

import android.content.Intent;

public class VKSdk {
	public static final int VK_SDK_REQUEST_CODE = 61992;
	public static final String ACTION_AUTHORIZE = "com.vk.sdk.action.AUTHORIZE";
	public static final String EXTRA_CLIENT_ID = "client_id";
	public static final String EXTRA_SCOPE = "scope";
	public static final String EXTRA_REVOKE = "revoke";

	private static VKSdkListener sListener;
	private static String sAppId;
	private static VKAccessToken sAccessToken;

	/** A given token becomes the current one, unless it has expired. */
	public static void initialize(VKSdkListener listener, String appId, VKAccessToken token) {
		sListener = listener;
		sAppId = appId;
		sAccessToken = null;
		if (token == null) {
			return;
		}
		if (token.isExpired()) {
			listener.onTokenExpired(token);
		} else {
			sAccessToken = token;
			listener.onAcceptUserToken(token);
		}
	}

	public static void authorize(String... scope) {
		authorize(scope, false, false);
	}

	/** The answer comes back through VKUIHelper.onActivityResult. */
	public static void authorize(String[] scope, boolean revoke, boolean forceOAuth) {
		Intent intent = new Intent(ACTION_AUTHORIZE).putExtra(EXTRA_CLIENT_ID, sAppId)
				.putExtra(EXTRA_SCOPE, scope).putExtra(EXTRA_REVOKE, revoke);
		VKUIHelper.getTopActivity().startActivityForResult(intent, VK_SDK_REQUEST_CODE);
	}

	public static VKAccessToken getAccessToken() {
		return sAccessToken;
	}

	static void setAccessToken(VKAccessToken token) {
		sAccessToken = token;
	}

	public static VKSdkListener getListener() {
		return sListener;
	}
}
