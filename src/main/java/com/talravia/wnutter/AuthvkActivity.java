/*
 * Supplies an AuthvkFragment as this activity's single fragment, and also implements the
 * swipe-to-refresh listener interface.
 */
package com.talravia.wnutter;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;

public class AuthvkActivity extends SingleFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {

	@Override
	protected Fragment createFragment() {
		return new AuthvkFragment();
	}
	@Override
	public void onRefresh() {
			
	}
}
