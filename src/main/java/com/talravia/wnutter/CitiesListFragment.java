/*
 * Shows every city fetched in the background as a ranked list with message totals, plus a banner
 * ad. onCreate builds the adapter over mList and starts CitiesAsync, which appends its results to
 * that list and notifies the adapter. The search menu item asks the activity for a search. The
 * query comes back through CitiesActivity.onNewIntent, and searchItem then scrolls to the matching
 * city. Tapping a city opens the city-mode user list.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class CitiesListFragment extends ListFragment {
	
	/**
	 * This backing list is wrapped by the adapter. Only CitiesAsync fills it, on the main thread.
	 */
	ArrayList<WnutterCity> mList;
	private AdView adView;
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		WnutterAdapter adapter = (WnutterAdapter)getListAdapter();
		Intent i = new Intent(getActivity(),BlockWnutterListActivity.class);
		// These extras are read back by BlockWnutterListFragment.
		i.putExtra(BlockWnutterListFragment.ARG_CODE, BlockWnutterListFragment.CODE_CITY);
		// The new activity uses the city's id for its fetch and the city's title for its action
		// bar.
		i.putExtra(BlockWnutterListFragment.ARG_CITY, adapter.getItem(position).getId());
		i.putExtra(BlockWnutterListFragment.ARG_CITY_NAME, adapter.getItem(position).getTitle());
		startActivity(i);
		super.onListItemClick(l, v, position, id);
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// This adds the search item that onOptionsItemSelected handles.
		inflater.inflate(R.menu.menu_search, menu);			
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_item_search:
			 handled = true;	
			 getActivity().onSearchRequested(); 
			 break;
			 default: handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * Scrolls to the first city whose title equals the whole query, ignoring case in the default
	 * locale. For example, "ROME" matches "Rome" but not "Rome North". No match, or an empty list
	 * before loading ends, gives a not-found toast.
	 */
	public void searchItem(String query) {
		query = query.toLowerCase(Locale.getDefault());
		boolean notFound = true;
		ArrayAdapter<WnutterCity> adapter = (ArrayAdapter<WnutterCity>)getListAdapter();
		for (int position = 0; position < adapter.getCount(); position++) {
			WnutterCity wCity = adapter.getItem(position);
			if(wCity.getTitle().toLowerCase(Locale.getDefault()).equals(query)) {
			
				getListView().setSelection(position);
				getListView().clearFocus();
				notFound = false;
				break;
				}
		}
		if (notFound)
			Toast.makeText(getActivity(), getString(R.string.wnutter_not_found), Toast.LENGTH_SHORT).show();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cities,container,false);
		adView = (AdView)v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		if(adView != null){
		    adView.loadAd(adRequest);
		}
		return v;
	}
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}
	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}
	@Override
	public void onDestroyView() {
		// The ad is destroyed with each view, since the retained fragment outlives its views.
		adView.destroy();
		super.onDestroyView();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mList and avoids a second fetch across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mList = new ArrayList<WnutterCity>();
		WnutterAdapter adapter = new WnutterAdapter(mList);
		setListAdapter(adapter);
		// When offline, nothing is fetched and the list stays empty apart from the toast.
		if( ((SingleFragmentActivity) getActivity()).checkInternet()){
		CitiesAsync task = new CitiesAsync();
		task.execute();
		}else{
			Toast.makeText(getActivity(), getResources().getString(R.string.wnutter_internet_not_available), Toast.LENGTH_SHORT).show();
			}
	}
	private class WnutterAdapter extends ArrayAdapter<WnutterCity>{
		public WnutterAdapter(ArrayList<WnutterCity> cities){
			super(getActivity(),0,cities);
		}
			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			if( convertView == null){
				// The row is inflated without a parent, so the root layout parameters of
				// list_item_city are not applied. The matching lint warning is suppressed above.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_city,null);
			}
			WnutterCity c = getItem(position);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.list_item_title);
			// Titles carry a 1-based rank, so the city at position 0 shows as "Rome #1".
			titleTextView.setText(c.getTitle() + " #"+(position+1));
			TextView countTextView = (TextView) convertView.findViewById(R.id.list_item_count);
			countTextView.setText(getString(R.string.wnutter_message_all) + " +"+WnutterApi.groupDigits(c.getCount()));
			return convertView;
		}
	
	}
	private class CitiesAsync extends AsyncTask<Integer, Void, ArrayList<WnutterCity>> {
		@Override
		protected ArrayList<WnutterCity> doInBackground(Integer... params) {
			// Fetches the whole city list in one request, with no paging or filtering here.
			return WnutterApi.getCities("wnutter");
		}
		@Override
		protected void onPostExecute(ArrayList<WnutterCity> result) {
			super.onPostExecute(result);
			// Appends into the adapter's own list and then redraws the rows.
			for(int i = 0;i< result.size();i++){
				mList.add(result.get(i));
			}
			ArrayAdapter<WnutterCity> adapter = (ArrayAdapter<WnutterCity>) getListAdapter();	
			adapter.notifyDataSetChanged();
			
		}

		}	
	}
