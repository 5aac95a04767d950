/*
 * Supplies a CounterListFragment as the single fragment this activity shows.
 */
package com.talravia.wnutter;

import android.support.v4.app.Fragment;

public class CounterActivity extends SingleFragmentActivity {

	public static final String TAG = "CounterActivity";
	@Override
	protected Fragment createFragment() {
		return new CounterListFragment();
	}
}
