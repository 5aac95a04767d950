/*
 * Builds the user list fragment from the intent's code extra, and falls back to the top list when
 * the extra is absent.
 */
package com.talravia.wnutter;

import android.support.v4.app.Fragment;

public class BlockWnutterListActivity extends SingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
		int code = getIntent().getIntExtra(BlockWnutterListFragment.ARG_CODE, BlockWnutterListFragment.CODE_TOP);
		return BlockWnutterListFragment.newInstance(code);
	}
}
