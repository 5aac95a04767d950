// Stand-in for VK's Android SDK (sign-in service and API client, not rebuilt): the access token,
// with the members this app calls. Not the SDK's own code.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class VKAccessToken {
	public static final String ACCESS_TOKEN = "access_token";
	public static final String USER_ID = "user_id";
	public static final String EXPIRES_IN = "expires_in";
	public static final String CREATED = "created";

	public String accessToken;
	public String userId;
	/** Seconds the token lives after it was created; 0 means it does not expire. */
	public int expiresIn;
	public long created = System.currentTimeMillis();

	public boolean isExpired() {
		return expiresIn > 0 && created + expiresIn * 1000L < System.currentTimeMillis();
	}

	/** Keeps the token as one entry of the default preferences, under the given key. */
	public void saveTokenToSharedPreferences(Context context, String tokenKey) {
		try {
			JSONObject json = new JSONObject().put(ACCESS_TOKEN, accessToken).put(USER_ID, userId)
					.put(EXPIRES_IN, expiresIn).put(CREATED, created);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(tokenKey, json.toString()).commit();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The token saved under the key, or null when there is none or it cannot be read. */
	public static VKAccessToken tokenFromSharedPreferences(Context context, String tokenKey) {
		String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(tokenKey, null);
		if (saved == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(saved);
			VKAccessToken token = new VKAccessToken();
			token.accessToken = json.getString(ACCESS_TOKEN);
			token.userId = json.optString(USER_ID, null);
			token.expiresIn = json.optInt(EXPIRES_IN);
			token.created = json.optLong(CREATED, token.created);
			return token;
		} catch (JSONException e) {
			return null;
		}
	}
}
