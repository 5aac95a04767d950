/*
 * Base activity that hosts a single fragment from the subclass's createFragment in the
 * fragmentContainer view, beside a navigation drawer whose rows depend on whether a VK access
 * token is stored in the default SharedPreferences. Drawer taps start other activities, begin VK
 * authorization or log out. Logging out and an OK result for REQUEST_GET_STATISTICS both remove
 * the token and call unactiveOwner on WnutterDatabaseHelper. mDrawerToggle stays null below
 * Honeycomb or without an action bar, so every method that uses it checks for null first.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract public class SingleFragmentActivity extends FragmentActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Indices 1 to 5 of this array are read and index 0 is not. It must hold at least six entries
	 * when a token is stored and five otherwise, or menuList.get throws.
	 */
	private String[] mMenuTitles;

	/**
	 * Returns true only when the background data setting is on and there is an active network; a
	 * network that is present but not connected still counts.
	 */
	protected boolean checkInternet() {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm.getBackgroundDataSetting() && cm.getActiveNetworkInfo() != null) {
			result = true;
		}

		return result;
	}
	
	@Override
	@SuppressLint({"UseSparseArrays", "NewApi"})
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VKUIHelper.onCreate(this);
		setContentView(R.layout.activity_fragment);

		// Drawer layout.
		mMenuTitles = getResources().getStringArray(R.array.wnutter_menu_array);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		List<String> menuList = Arrays.asList(mMenuTitles);
		ArrayList<Map.Entry<Integer, String>> menuEntries = new ArrayList<Map.Entry<Integer, String>>();
		// LinkedHashMap keeps insertion order, so the drawer rows appear in the order of the put
		// calls below.
		LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();

		SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this);
		boolean loggedIn = false;
		
		// With a token stored the rows are STAT, TOP, LAST, CITY, LOGOUT (five rows); without one
		// they are ENTER, TOP, LAST, CITY (four rows). The menu is built only here, so a login or
		// logout shows up only once the activity is created again.
		if (pm.contains(VK_HELPER.VK_METHOD.VK_ACCESS_TOKEN)) {
			map.put(MENU_STAT, menuList.get(1));
			loggedIn = true;
		} else {
			map.put(MENU_ENTER, getResources().getString(R.string.wnutter_enter_title));
		}
		
		map.put(MENU_TOP, menuList.get(2));
		map.put(MENU_LAST, menuList.get(3));
		map.put(MENU_CITY, menuList.get(4));
		
		if (loggedIn) {
			map.put(MENU_LOGOUT, menuList.get(5));
		}

		// The entries are copied into an indexed list because the ArrayAdapter looks rows up by
		// position.
		for (Map.Entry<Integer, String> entry : map.entrySet()) {
			menuEntries.add(entry);
		}
		
		mDrawerList.setAdapter(new MenuAdapter(menuEntries));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		ActionBar bar = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bar = getActionBar();
		}

		// The drawer toggle is created only from Honeycomb on and only when an action bar exists;
		// the later toggle calls run only when it was created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setHomeButtonEnabled(true);
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.wnutter_drawer_open, R.string.wnutter_drawer_close) {
				public void onDrawerClosed(View view) {
				}

				public void onDrawerSlide(View drawerView, float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);
				}

				public void onDrawerOpened(View drawerView) {
					
				}
			};

			// Set the drawer toggle as the DrawerListener
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}

		// Fragment stuff.
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the FragmentManager has already restored the fragment, so a
		// new one is created and added only when none is found, which avoids stacking a duplicate.
		Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
		
		if (fragment == null) {
			fragment = createFragment();
			fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		VKUIHelper.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		VKUIHelper.onActivityResult(requestCode, resultCode, data);
		// The drawer is closed for every result, whatever the request code.
		mDrawerLayout.closeDrawer(mDrawerList);
		
		// Clears the login state in the same way as the logout row: the token is removed with a
		// synchronous commit, then the owner is marked inactive in the database.
		if (requestCode == REQUEST_GET_STATISTICS && resultCode == Activity.RESULT_OK) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			Editor editor = sp.edit();
			editor.remove(VK_HELPER.VK_METHOD.VK_ACCESS_TOKEN);
			editor.commit();

			WnutterDatabaseHelper db = new WnutterDatabaseHelper(this);
			db.unactiveOwner();
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the activity state is restored, so the toggle icon matches whether the drawer
		// was left open.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The toggle gets the first chance at the item. If it handles a home tap by opening or
		// closing the drawer, true is returned without going through the switch.
		if (!(mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))) {
			switch (item.getItemId()) {

			case android.R.id.home:
				// Up navigation happens only when a parent activity is declared; the home item
				// still returns true when there is none.
				if (NavUtils.getParentActivityName(this) != null) {
					NavUtils.navigateUpFromSameTask(this);
				}
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ArrayAdapter<Map.Entry<Integer, String>> adapter = (ArrayAdapter<Map.Entry<Integer, String>>) mDrawerList.getAdapter();
			mDrawerLayout.closeDrawer(mDrawerList);
			Map.Entry<Integer, String> c = adapter.getItem(position);

			// Dispatches on the entry's key, not on its position, because positions shift with
			// login state (for example, TOP is row 1 in both menus, but LOGOUT exists only when
			// logged in).
			switch (c.getKey()) {
			case MENU_HOME:
				Intent i = new Intent(SingleFragmentActivity.this, RequestStatisticsActivity.class);
				startActivity(i);
				break;
				
			case MENU_ENTER:
				VKSdk.authorize(LoginActivity.sMyScope, true, false);
				break;
				
			case MENU_STAT:
				i = new Intent(SingleFragmentActivity.this, CounterActivity.class);
				startActivity(i);
				break;

			case MENU_TOP:
				i = new Intent(SingleFragmentActivity.this, BlockWnutterListActivity.class);
				// The code extra selects which list the shared activity shows.
				i.putExtra(BlockWnutterListFragment.ARG_CODE, BlockWnutterListFragment.CODE_TOP);
				startActivity(i);
				break;

			case MENU_LAST:
				i = new Intent(SingleFragmentActivity.this, BlockWnutterListActivity.class);
				i.putExtra(BlockWnutterListFragment.ARG_CODE, BlockWnutterListFragment.CODE_LAST);
				startActivity(i);
				break;
				
			case MENU_CITY:
				i = new Intent(SingleFragmentActivity.this, CitiesActivity.class);
				startActivity(i);
				break;
			
			case MENU_LOGOUT:
				// commit() writes synchronously, so the token is gone before LoginActivity
				// starts.
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SingleFragmentActivity.this);
				Editor editor = sp.edit();
				editor.remove(VK_HELPER.VK_METHOD.VK_ACCESS_TOKEN);
				editor.commit();

				WnutterDatabaseHelper db = new WnutterDatabaseHelper(SingleFragmentActivity.this);
				db.unactiveOwner();
				
				startActivity(new Intent(SingleFragmentActivity.this, LoginActivity.class));
				break;
			}
		}
	}
	
	abstract protected Fragment createFragment();
	/**
	 * Request code compared in onActivityResult; only an OK result with this code clears the
	 * token.
	 */
	public static final int REQUEST_GET_STATISTICS = 1;
	
	private class MenuAdapter extends ArrayAdapter<Map.Entry<Integer, String>> {

		public MenuAdapter(ArrayList<Map.Entry<Integer, String>> arrayList) {
			// A resource id of 0 is passed because getView inflates its own row layout and never
			// uses the adapter's default view.
			super(SingleFragmentActivity.this, 0, arrayList);
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; a new one gets a different layout from Ice Cream
			// Sandwich on than below it.
			if (convertView == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					convertView = getLayoutInflater().inflate(R.layout.list_item_drawable, null);
				} else {
					convertView = getLayoutInflater().inflate(R.layout.list_item_drawable_8, null);
				}
			}

			Map.Entry<Integer, String> c = getItem(position);
			ImageView im = (ImageView) convertView.findViewById(R.id.wnutter_list_image); 
			
			// There is no default case, so a key outside these constants would keep whatever icon
			// the recycled row showed before.
			switch (c.getKey()) {
			case MENU_HOME:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_home));
				break;

			case MENU_ENTER:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_enter));
				break;
				
			case MENU_STAT:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_mail));
				break;
				
			case MENU_TOP:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_star));
				break;

			case MENU_LAST:
				im.setImageDrawable(getResources().getDrawable(R.drawable.people));
				break;

			case MENU_CITY:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_city));
				break;
			
			case MENU_LOGOUT:
				im.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_logout));
				break;
			}

			TextView titleTextView = (TextView) convertView.findViewById(R.id.wnutter_menu_text);
			titleTextView.setText(c.getValue());
			
			return convertView;
		}

	}
	
	/**
	 * Consecutive values 0 to 6 serve as map keys, switch cases and icon selectors, so each one
	 * must stay distinct.
	 */
	public static final int MENU_HOME = 0; 
	public static final int MENU_ENTER = MENU_HOME + 1;
	public static final int MENU_STAT = MENU_HOME + 2;
	public static final int MENU_TOP = MENU_HOME + 3;
	public static final int MENU_LAST = MENU_HOME + 4;
	public static final int MENU_CITY = MENU_HOME + 5;
	public static final int MENU_LOGOUT = MENU_HOME + 6;
}
