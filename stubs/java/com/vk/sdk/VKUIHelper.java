// Stand-in for VK's Android SDK (sign-in service, not rebuilt): tracks the top activity and takes
// the sign-in screen's answer.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.api.VKError;

public class VKUIHelper {
	private static Activity sTopActivity;

	public static void onCreate(Activity activity) {
		sTopActivity = activity;
	}

	public static void onResume(Activity activity) {
		sTopActivity = activity;
	}

	public static Activity getTopActivity() {
		return sTopActivity;
	}

	/** Acts only on the SDK's own request: a returned token becomes current, anything else is a denial. */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != VKSdk.VK_SDK_REQUEST_CODE || VKSdk.getListener() == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(VKAccessToken.ACCESS_TOKEN) != null) {
			VKAccessToken token = new VKAccessToken();
			token.accessToken = data.getStringExtra(VKAccessToken.ACCESS_TOKEN);
			token.userId = data.getStringExtra(VKAccessToken.USER_ID);
			token.expiresIn = data.getIntExtra(VKAccessToken.EXPIRES_IN, 0);
			VKSdk.setAccessToken(token);
			VKSdk.getListener().onReceiveNewToken(token);
		} else {
			String reason = data == null ? null : data.getStringExtra("error_description");
			if (reason == null && data != null) {
				reason = data.getStringExtra("error");
			}
			VKSdk.getListener().onAccessDenied(new VKError(VKError.VK_CANCELED, reason == null ? "canceled" : reason));
		}
	}
}
