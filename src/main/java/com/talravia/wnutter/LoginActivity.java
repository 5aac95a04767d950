/*
 * Login screen: the activity starts the VK SDK with a token read from preferences and a listener,
 * and the listener opens CounterActivity when a token is new or accepted. When CounterActivity
 * returns RESULT_OK, the stored token entry is removed and the database owner is made inactive, so
 * the user stays here to sign in again; any other result closes this screen. The nested fragment
 * shows an online-user count, which it fetches from a web endpoint on first creation and on each
 * swipe-to-refresh and caches in default preferences.
 */
package com.talravia.wnutter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;
import com.vk.sdk.util.VKUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SingleFragmentActivity {
	
	public static final String PREF_TOKEN = "access_token";
	static final String VK_APP_ID = "VK_APP_ID";
	
	/**
	 * Scope passed to VKSdk.authorize both from the sign-in button and when a token expires.
	 */
	static final String[] sMyScope = new String[]{
			"friends",
			"messages",
			"photos"
				
		};
	
	public static final int REQUEST_COUNTER = 0;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKUIHelper.onCreate(this);
        // sdkListener is a field initializer, so it already exists when it is handed to the SDK
        // here.
        VKSdk.initialize(sdkListener, VK_APP_ID, VKAccessToken.tokenFromSharedPreferences(this, LoginActivity.PREF_TOKEN));
        String[] fingerPrint = VKUtil.getCertificateFingerprint(this, this.getPackageName());
        Log.d("Fingerprint",fingerPrint[0]);
        
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_COUNTER) {
			if (resultCode == RESULT_OK) {
				// RESULT_OK from CounterActivity clears the saved token entry and the active
				// owner, so this activity stays open for a fresh sign-in.
				SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preference.edit();
				editor.remove(LoginActivity.PREF_TOKEN);
				editor.commit();
				
				WnutterDatabaseHelper db = new WnutterDatabaseHelper(this);
				db.unactiveOwner();				
			} else {
				// Any other result closes the login screen as well, including the RESULT_CANCELED
				// that a back press gives.
				this.finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Fragment createFragment() {
		return new LoginFragment();
	}
	
	private void startCounterActivity() {
		Intent intent = new Intent(LoginActivity.this, CounterActivity.class);
		startActivityForResult(intent, REQUEST_COUNTER);
	}
	
	/**
	 * Both token callbacks lead to CounterActivity, but only a new token is written to preferences
	 * first. An expired token restarts authorization with the same scope.
	 */
	private final VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            newToken.saveTokenToSharedPreferences(LoginActivity.this, LoginActivity.PREF_TOKEN);
            startCounterActivity();
        }
        @Override
        public void onAcceptUserToken(VKAccessToken token) {
            startCounterActivity();
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            new AlertDialog.Builder(VKUIHelper.getTopActivity())
                    .setMessage(authorizationError.toString())
                    .show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }
    };
	
	/**
	 * Displays the online-user count. mOnlineUser holds the count as text. At creation a value of
	 * "0" selects the offline message, and onStop writes the current value back for the next
	 * creation.
	 */
	public static class LoginFragment extends Fragment implements WnutterSwipeRefreshLayout.WnutterSwipeRefreshListener {
		public static final String PREF_AMOUNT_USER = "amount_user";

		public static final String JSON_COUNT = "count";
	
		private final static String TAG = "WnutterFragment";
		
		private TextView mOnlineView;
		private String mOnlineStr;
		private String mOnlineUser;
		private WnutterSwipeRefreshLayout mSwipeRefreshLayout; 
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_login, container, false);
			mOnlineView = (TextView)v.findViewById(R.id.wnutter_online_view);
			mOnlineStr = getString(R.string.wnutter_online_users);
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// A missing cache entry defaults to "0", so the first launch shows the offline message
			// until the fetch completes.
			mOnlineUser = preference.getString(PREF_AMOUNT_USER, "0");
			if (mOnlineUser.equals("0")) {
				mOnlineView.setText(getString(R.string.wnutter_offline_users));
			} else {

				// A cached "42" shows as "42", then a space, then the online-users string.
				mOnlineView.setText(getOnlineUsers());
			}
			
			mSwipeRefreshLayout = (WnutterSwipeRefreshLayout) v.findViewById(R.id.refresh);
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_green_light,
				android.R.color.holo_orange_dark, android.R.color.holo_red_light);
			mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(false);
			mSwipeRefreshLayout.canChildScrollUp();
			
			return v;
		}
		
		@Override
		public void onAttach(Activity activity ) {
			super.onAttach(activity);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The retained instance keeps mOnlineUser across configuration changes, and the fetch
			// starts only when there is no saved state.
			setRetainInstance(true);
			if (savedInstanceState == null) {
				new TaskWhoIsOnline().execute();
			}
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			(getView().findViewById(R.id.sign_in_button)).setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	VKSdk.authorize(sMyScope, true, false);
			    }
			});
		}
		
		/**
		 * Fetches the count off the main thread. The result is the count as text. It is "0" when
		 * the fetch returns null, and null when the body has no integer count or the fetch throws.
		 */
		class TaskWhoIsOnline extends AsyncTask<Void, Void, String>  {

			@Override
			protected String doInBackground(Void... params) {
				String jsonString = null;
				try {
					WnutterFetch fetch = new WnutterFetch();
					jsonString = fetch.getUrlData("http://online-counter.example/vidjets/online");
					if (jsonString == null) {
						jsonString = "0";
					} else {
						try {
							JSONObject json = new JSONObject(jsonString);
							Integer count = json.getInt(LoginFragment.JSON_COUNT);
							jsonString = count.toString();
						} catch (JSONException e) {
							Log.e(TAG, "failed to create json", e);
							jsonString = null;
						}	
					}
				} catch (IOException e) {
					// jsonString is still null here because the assignment above never completed.
					Log.e(TAG, "failed to fetch url", e);
				}
				return jsonString;
			}
			
			@Override
			protected void onPostExecute(String jsonString) {
				// A null result keeps the shown value. A "0" result is shown as a number with the
				// online text, unlike onCreateView, which picks the offline message for "0".
				if (mOnlineView != null && jsonString != null ) {
					mOnlineUser = jsonString;
					mOnlineView.setText(getOnlineUsers());
				}
				
				// Runs for every outcome, so the refresh spinner stops.
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
		
		@Override
		public void onStop() {
			super.onStop();
			
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = sharedPref.edit();
			// Saves the last known count so the next onCreateView can show it before a fetch
			// completes.
			editor.putString(PREF_AMOUNT_USER, mOnlineUser);
			editor.commit();
		}
		
		private String getOnlineUsers() {
			return new StringBuilder().append(mOnlineUser).append(" ").append(mOnlineStr).toString();
		}

		@Override
		public void onRefresh() {
			mSwipeRefreshLayout.setRefreshing(true);
			// Posting to the layout's queue starts the task after the current UI work finishes.
			mSwipeRefreshLayout.post(new Runnable() {
				 @Override public void run() {
					 new TaskWhoIsOnline().execute();
				    }
			});
		}

		@Override
		public void onStartDragDown() {}

		@Override
		public void onEndDragDown() {}

    }
}
