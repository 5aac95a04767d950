/*
 * Hosts the cities list fragment. When a search query arrives as a new intent, it is handed to
 * that fragment's searchItem, which scrolls to the matching city.
 */
package com.talravia.wnutter;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.app.Fragment;

public class CitiesActivity extends SingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
		return new CitiesListFragment();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CitiesListFragment cFragment = (CitiesListFragment)getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The fragment in fragmentContainer is assumed to be the cities list.
		String query = intent.getStringExtra(SearchManager.QUERY);
		// A query that matches no city title shows a not-found toast instead of scrolling.
		cFragment.searchItem(query);
	}

}
