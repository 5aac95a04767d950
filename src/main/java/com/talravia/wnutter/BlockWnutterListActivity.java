package com.talravia.wnutter;

import android.support.v4.app.Fragment;

public class BlockWnutterListActivity extends SingleFragmentActivity {
	
	@Override
	protected Fragment createFragment() {
		// A missing extra falls back to 0, which is CODE_TOP.
		int code = getIntent().getIntExtra(BlockWnutterListFragment.ARG_CODE, 0);
		return BlockWnutterListFragment.newInstance(code);
	}
}
