package com.talravia.wnutter;

import android.support.v4.app.Fragment;

/**
 * Supplies a plain, empty support Fragment as this activity's single fragment.
 */
public class BlockWnutterActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() {
		return new Fragment();
	}
}
