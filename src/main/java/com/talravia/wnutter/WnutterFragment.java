/*
 * Shows the login layout or the counter layout, depending on whether a saved Login with a token
 * exists. The login button starts AuthvkActivity for a result. When that result comes back OK
 * under REQUEST_LOGIN, the token and user id from its extras are saved. On API 11 and later the
 * activity is then recreated, so onCreateView runs again and picks the counter layout.
 */
package com.talravia.wnutter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class WnutterFragment extends Fragment {
	
	public final static int REQUEST_LOGIN = 0;
	
	private Button mEnterButton;
	private Login mLogin = null;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Check is Login exist
	 * @return exist or not
	 */
	private boolean checkLogin(){
		// Also caches the loaded Login in mLogin; a Login whose token is null counts as absent.
		mLogin = Login.loadLogin(getActivity());
		if(mLogin != null && mLogin.getToken() != null){
			return true;
		}
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		
		if(! checkLogin()){
			rootView  = inflater.inflate(R.layout.fragment_wnutter, container, false);
	
			mEnterButton = (Button) rootView.findViewById(R.id.wnutter_button_enter_vk);
			mEnterButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					
					Intent i = new Intent(getActivity(), AuthvkActivity.class);
					startActivityForResult(i, REQUEST_LOGIN);
				}
			});
		}
		else
			rootView  = inflater.inflate(R.layout.fragment_counter, container, false);
		
		
		return rootView;
	}

	public void onResume(){
		super.onResume();
	
	}	
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQUEST_LOGIN && data != null){
				String token = data.getStringExtra(AuthvkFragment.EXTRA_TOKEN);
				String userId = data.getStringExtra(AuthvkFragment.EXTRA_USER_ID);
				Login login = new Login(userId, token);
				login.saveLogin(getActivity());
				// checkLogin reloads what was just saved, so recreate runs only if the save reads
				// back with a token; below API 11 the login layout stays until the view is
				// rebuilt.
				if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.HONEYCOMB && checkLogin()) {
				    getActivity().recreate();
				
				}
			}
		}
	}
	
}
