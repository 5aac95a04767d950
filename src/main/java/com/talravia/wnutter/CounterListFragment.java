/*
 * Shows the stored statistics records of the locally saved owner as a list, with a banner ad,
 * swipe-to-refresh and entry points into RequestStatisticsActivity. onCreate reads the owner row
 * into mOwner, mUser and mCode, loads the records for mUser from WnutterDatabaseHelper into
 * mEnumerators, and binds that list to an EnumeratorAdapter. Later reloads (onResume, a swipe, any
 * activity result) refill that same list in place and notify the adapter. Item taps, the menu item
 * and the button each re-read the owner first, so the launched activity gets the current ids.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.vk.sdk.VKAccessToken;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CounterListFragment extends ListFragment implements WnutterSwipeRefreshLayout.WnutterSwipeRefreshListener
{
	private ArrayList<EnumeratorItem> mEnumerators;
	private WnutterSwipeRefreshLayout mSwipeRefreshLayout;
	private WnutterDatabaseHelper mDatabaseHelper;
	/**
	 * mOwner stays -1 while no owner row exists; mUser starts at 0 and only an owner row changes
	 * it, so with no owner the record query runs for user 0.
	 */
	protected long mOwner = -1, mUser = 0;
	protected String mCode;
	VKAccessToken mToken;

	private AdView adView;

	final static String EXTRA_OWNER_ID = "owner_id";
	final static String EXTRA_ENUM_ID  = "enumerator_id";
	final static String EXTRA_USER_ID  = "user_id";
	final static String EXTRA_CODE     = "code";

	private static final String TAG = "RSA";

	/**
	 * Reads only the first row of getOwner. On an empty table only mOwner is reset to -1, while
	 * mUser and mCode keep earlier values; the internet check decides nothing but whether a log
	 * line is written. Does nothing while mDatabaseHelper is still null.
	 */
	private void checkOwner()
	{
		if (mDatabaseHelper != null)
		{
			Cursor owner_cursor = mDatabaseHelper.getOwner();
			owner_cursor.moveToFirst();
			if (owner_cursor.getCount() == 0)
			{
				if (((SingleFragmentActivity)getActivity()).checkInternet())
				{
					Log.i(TAG, "cursor 0");
				}
				mOwner = -1;
			}
			else
			{
				Log.i(TAG, "cursor 1 - uid" + owner_cursor.getLong(owner_cursor.getColumnIndex("user_id")));
				mOwner = owner_cursor.getLong(owner_cursor.getColumnIndex("_owner_id"));
				mUser = owner_cursor.getLong(owner_cursor.getColumnIndex("user_id"));
				mCode = owner_cursor.getString(owner_cursor.getColumnIndex("code"));
			}
			owner_cursor.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeps this instance across configuration changes, so onCreate and its database load run
		// once, while onCreateView runs again for each new view.
		setRetainInstance(true);

		mToken = VKAccessToken.tokenFromSharedPreferences(getActivity(), "access_token");

		mDatabaseHelper = new WnutterDatabaseHelper(getActivity());

		checkOwner();

		Cursor cursor = mDatabaseHelper.getEnumsByOwner(mUser);
		// logCursor leaves the cursor past its last row; getEnumItems starts with moveToFirst, so
		// it still sees every row.
		logCursor(cursor);
		mEnumerators = getEnumItems(cursor);
		cursor.close();
		sortEnumeratorsWnutter();

		EnumeratorAdapter adapter = new EnumeratorAdapter(mEnumerators);
		this.setListAdapter(adapter);
	}

	/**
	 * Orders by UID, largest first: UIDs 4, 9, 2 become 9, 4, 2.
	 */
	private void sortEnumeratorsWnutter()
	{
		Collections.sort(mEnumerators, new Comparator<EnumeratorItem>()
		{
			@Override
			public int compare(EnumeratorItem lhs, EnumeratorItem rhs)
			{
				return lhs.getUID() > rhs.getUID() ? -1 : 1;
			}
		});
	}

	/**
	 * Builds one item per row whose amount_in plus amount_out is above 0, and yields an empty list
	 * for a null or empty cursor. i counts every row, skipped ones too, so titles follow row
	 * positions: amounts 3, 0, 5 give items titled №1 and №3.
	 */
	private ArrayList<EnumeratorItem> getEnumItems(Cursor c)
	{
		ArrayList<EnumeratorItem> items = new ArrayList<EnumeratorItem>();
		if (c != null)
		{
			if (c.moveToFirst())
			{
				int i = 1;
				do
				{
					int amount = c.getInt(c.getColumnIndex("amount_in")) + c.getInt(c.getColumnIndex("amount_out"));
					if (amount > 0)
					{
						EnumeratorItem enumerator = new EnumeratorItem();
						enumerator.setAmountMessage(amount);
						enumerator.setDateEnd(c.getLong(c.getColumnIndex("start_date")));
						enumerator.setDateStart(c.getLong(c.getColumnIndex("start_date")));
						enumerator.setUID(c.getLong(c.getColumnIndex("_enum_id")));
						enumerator.setTitle(getResources().getString(R.string.wnutter_statistics) + " №" + i);
						items.add(enumerator);
					}
					i++;
				} while (c.moveToNext());
			}
		}
		else
		{
			Log.d(TAG, "Cursor is null");
		}
		return items;
	}

	/**
	 * Writes one debug line per row, made of "name = value; " for each column, and moves the
	 * cursor while doing so.
	 */
	void logCursor(Cursor c)
	{
		String str;
		if (c != null)
		{
			if (c.moveToFirst())
			{
				do
				{
					str = "";
					for (String cn : c.getColumnNames())
					{
						str = str.concat(cn + " = " + c.getString(c.getColumnIndex(cn)) + "; ");
					}
					Log.d(TAG, str);
				} while (c.moveToNext());
			}
		}
		else
		{
			Log.d(TAG, "Cursor is null");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloading here picks up records written while another activity was in front.
		getEnums();
		adView.resume();
	}

	@Override
	public void onPause()
	{
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		adView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.wnutter_menu_counter, menu);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request or result code, triggers a refresh.
		onRefresh();
	}

	@Override
	public void onListItemClick(ListView list, View v, int position, long id)
	{
		// An item tap sends the record's UID, owner and code with request code 0; goStatistics
		// sends owner, user and code but no record id, with REQUEST_GET_STATISTICS.
		checkOwner();
		EnumeratorAdapter adapter = (EnumeratorAdapter) getListAdapter();
		EnumeratorItem c = adapter.getItem(position);
		Intent i = new Intent(getActivity(), RequestStatisticsActivity.class);
		i.putExtra(EXTRA_ENUM_ID, c.getUID());
		i.putExtra(EXTRA_OWNER_ID, mOwner);
		i.putExtra(EXTRA_CODE, mCode);
		startActivityForResult(i, 0);
	}

	private void goStatistics()
	{
		checkOwner();
		Intent i = new Intent(getActivity(), RequestStatisticsActivity.class);
		i.putExtra(EXTRA_OWNER_ID, mOwner);
		i.putExtra(EXTRA_USER_ID, mUser);
		i.putExtra(EXTRA_CODE, mCode);
		startActivityForResult(i, SingleFragmentActivity.REQUEST_GET_STATISTICS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.wnutter_new_enum:
				goStatistics();
				break;
			case R.id.logout:
				// Logout hands RESULT_OK to whatever started the host activity and finishes it;
				// this fragment clears no stored data.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@TargetApi(14)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The ad view and refresh layout are null-checked, but the button is used directly, so the
		// layout must contain wnutter_go.
		View v = inflater.inflate(R.layout.fragment_counter, container, false);

		adView = (AdView)v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		if (adView != null)
		{
			adView.loadAd(adRequest);
		}

		mSwipeRefreshLayout = (WnutterSwipeRefreshLayout) v.findViewById(R.id.refresh);
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setOnRefreshListener(this);
			mSwipeRefreshLayout.setColorScheme(android.R.color.holo_blue_dark,
					android.R.color.holo_green_light,
					android.R.color.holo_orange_dark,
					android.R.color.holo_red_light);
			// Asks the refresh layout's ancestors not to intercept the current touch events.
			mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(true);
		}

		Button btnGo = (Button) v.findViewById(R.id.wnutter_go);
		btnGo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goStatistics();
			}
		});
		return v;
	}

	@SuppressLint("TrulyRandom") private void cryptWnutter(String text) throws NoSuchAlgorithmException, NoSuchPaddingException,
                                                                       UnsupportedEncodingException, InvalidKeySpecException,
																	   InvalidKeyException, IllegalBlockSizeException, BadPaddingException
	{
		Log.d(TAG, "rsa");
	}

	/**
	 * Passes 0 as the row resource because getView inflates its own layout; the list it is given,
	 * mEnumerators, stays its backing data.
	 */
	private class EnumeratorAdapter extends ArrayAdapter<EnumeratorItem>
	{
		public EnumeratorAdapter(ArrayList<EnumeratorItem> enumerators)
		{
			super(getActivity(), 0, enumerators);
		}

		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				// A new row view is inflated only when no recycled one is handed in; it has no
				// parent here, which the lint suppression covers.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_crime, null);
			}
			DateFormat format = DateFormat.getDateInstance();
			EnumeratorItem c = getItem(position);

			TextView titleTextView = (TextView)convertView.findViewById(R.id.list_item_crime_title);
			titleTextView.setText(c.getTitle());
			TextView dateTextView = (TextView)convertView.findViewById(R.id.list_item_crime_date);
			// Shows the message label, " +", the amount and the start date in the locale's default
			// date style; the long start value is taken by DateFormat as epoch milliseconds, e.g.
			// "… +12 (date) ".
			dateTextView.setText(getString(R.string.wnutter_message) + " +" + c.getAmountMessage() + " (" + format.format(c.getDateStart()) + ") ");

			return convertView;
		}
	}

	@Override
	public void onRefresh()
	{
		// Turns the indicator on, then posts the reload to the layout's queue so it runs on the UI
		// thread after the current message, and turns the indicator off once the reload is done.
		mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.post(new Runnable()
        {
			@Override
			public void run()
			{
				getEnums();
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onStartDragDown()
	{}
	@Override
	public void onEndDragDown()
	{}

	/**
	 * mEnumerators is the adapter's backing list, so it is cleared and refilled rather than
	 * replaced; a new list object would leave the adapter showing the old rows.
	 */
	private void getEnums()
	{
		Cursor c = mDatabaseHelper.getEnumsByOwner(mUser);
		ArrayList<EnumeratorItem> enums = getEnumItems(c);
		c.close();
		EnumeratorAdapter adapter = (EnumeratorAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
		mEnumerators.clear();
		for (EnumeratorItem enumer : enums)
		{
			mEnumerators.add(enumer);
		}
		sortEnumeratorsWnutter();
		adapter.notifyDataSetChanged();
	}
}
