/*
 * Supplies a new RequestStatisticListFragment for SingleFragmentActivity to host. Activity results
 * are passed to super after a debug log, so FragmentActivity can still dispatch them to its
 * fragments.
 */
package com.talravia.wnutter;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

/**
 * Hosts RequestStatisticListFragment. Activity results are logged, then handled by super.
 */
public class RequestStatisticsActivity extends SingleFragmentActivity {
	@Override
	protected Fragment createFragment() {
		return new RequestStatisticListFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ServiceWnutter", "tratata123123123");
		super.onActivityResult(requestCode, resultCode, data);
	}
}
