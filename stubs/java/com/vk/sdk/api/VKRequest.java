// Stand-in for VK's Android SDK (API client): one call of VK's API, made off the main thread at
// https://api.vk.com/method/NAME with the current access token, answered on the main thread.
package com.vk.sdk.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each call gets the current token and the request's own parameters only, unlike VK's SDK, which
 * also adds the API version parameter; it makes one HTTP attempt on a new thread, sends a body,
 * when one is set, as a single image/png POST, and posts the parsed answer or a VKError back to
 * the main looper.
 */
public class VKRequest {
	private static final String API_URL = "https://api.vk.com/method/";
	private static final int CAPTCHA_NEEDED = 14;

	public final String methodName;
	private final VKParameters mParameters;
	/** Sent as the body of a POST when set (a photo upload). */
	private final byte[] mBody;

	public VKRequest(String method, VKParameters parameters) {
		this(method, parameters, null);
	}

	VKRequest(String method, VKParameters parameters, byte[] body) {
		methodName = method;
		mParameters = parameters == null ? new VKParameters() : parameters;
		mBody = body;
	}

	public static abstract class VKRequestListener {
		public void onComplete(VKResponse response) {
		}

		public void onError(VKError error) {
		}

		public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
		}
	}

	public void executeWithListener(final VKRequestListener listener) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final VKResponse response = new VKResponse();
				VKError error = null;
				boolean failed = false;
				try {
					response.json = new JSONObject(send());
					JSONObject apiError = response.json.optJSONObject("error");
					if (apiError != null) {
						error = new VKError(apiError.optInt("error_code"), apiError.optString("error_msg"));
					}
				} catch (IOException e) {
					error = new VKError(VKError.VK_REQUEST_HTTP_FAILED, String.valueOf(e));
					failed = true;
				} catch (JSONException e) {
					error = new VKError(VKError.VK_REQUEST_HTTP_FAILED, String.valueOf(e));
				}
				final VKError result = error;
				final boolean attemptFailed = failed;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							listener.onComplete(response);
							return;
						}
						if (attemptFailed) {
							listener.attemptFailed(VKRequest.this, 1, 1);
						}
						if (result.errorCode == CAPTCHA_NEEDED && VKSdk.getListener() != null) {
							VKSdk.getListener().onCaptchaError(result);
						}
						listener.onError(result);
					}
				});
			}
		}).start();
	}

	private String send() throws IOException {
		Uri.Builder uri = Uri.parse(API_URL + methodName).buildUpon();
		VKAccessToken token = VKSdk.getAccessToken();
		if (token != null) {
			uri.appendQueryParameter(VKAccessToken.ACCESS_TOKEN, token.accessToken);
		}
		for (Map.Entry<String, Object> entry : mParameters.entrySet()) {
			uri.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
		try {
			if (mBody != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "image/png");
				OutputStream out = connection.getOutputStream();
				out.write(mBody);
				out.close();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) > 0; ) {
				answer.write(buffer, 0, read);
			}
			in.close();
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
