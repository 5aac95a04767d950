/*
 * Shows a ranked list of users that is fetched in the background, along with a banner ad and
 * thumbnails loaded through a separate downloader. The list mode comes from the ARG_CODE argument.
 * It is either top, last, or a single city whose id and name are read from the host activity's
 * intent. onCreate starts the fetch and builds an adapter over mList. BlockAsync later appends its
 * results to that same list and notifies the adapter. Tapping a row opens the user's VK profile
 * address in whatever app handles it.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class BlockWnutterListFragment extends ListFragment {

	/**
	 * These are the three list modes that ARG_CODE carries. Any value other than CODE_TOP or
	 * CODE_LAST is fetched as a city list.
	 */
	public static final int CODE_TOP = 0;
	public static final int CODE_LAST = 1;
	public static final int CODE_CITY = 2;	
	public static final String ARG_CODE = "code";
	public static final String ARG_CITY = "city_id";
	public static final String ARG_CITY_NAME = "city_name";
	static final String TAG = "BlockWnutterListFragment";
	/**
	 * This backing list is shared with the adapter. BlockAsync appends to it on the main thread,
	 * so the list and the adapter stay in step.
	 */
	public ArrayList<WnutterUser> mList;
	/**
	 * Started in onCreate, cleared of pending requests in onDestroyView, and quit in onDestroy.
	 */
	private ThumbnailDownloder<ImageView> mThumbnailThread;
	/**
	 * Read from the arguments in onCreate, which runs before onCreateView. It chooses the request,
	 * the row layout and the action bar title.
	 */
	private int mCode;
	private AdView adView;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list_block,container,false);
		adView = (AdView)v.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		if(adView != null){
		    adView.loadAd(adRequest);
		}
		// The action bar API exists from Honeycomb on. On older devices the title is left
		// unchanged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if(mCode == CODE_LAST)
				getActivity().getActionBar().setTitle(R.string.wnutter_last);
			else if(mCode == CODE_TOP)
				getActivity().getActionBar().setTitle(R.string.wnutter_tops);
			else if(mCode == CODE_CITY){
				// CitiesListFragment puts ARG_CITY_NAME when opening a city.
				String name_city = getActivity().getIntent().getStringExtra(ARG_CITY_NAME);
				getActivity().getActionBar().setTitle(name_city);
			}
		}
		return v;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ArrayList<WnutterUser>();
		BlockAsync task = new BlockAsync();
		mCode = getArguments().getInt(ARG_CODE,CODE_TOP);
		// Retaining the instance across configuration changes means the fetch and the thumbnail
		// thread start only once, and mList survives.
		setRetainInstance(true);	
		mThumbnailThread = new ThumbnailDownloder<ImageView>(new Handler());
		mThumbnailThread.setListener(new ThumbnailDownloder.Listener<ImageView>(){
			@Override
			public void onThumbnailDownloaded(ImageView imageView, Bitmap thumbnail, String url) {
				// A thumbnail that arrives after the fragment is no longer visible is dropped
				// rather than set on a stale view.
				if(isVisible())
					imageView.setImageBitmap(thumbnail);
			}	
		});
		mThumbnailThread.start();
		mThumbnailThread.getLooper();
		
		// Without a connection no task runs, so the list stays empty and only a toast is shown.
		if( ((SingleFragmentActivity) getActivity()).checkInternet())
			task.execute(mCode, getActivity().getIntent().getIntExtra(ARG_CITY,1));
		else			
			Toast.makeText(getActivity(), getResources().getString(R.string.wnutter_internet_not_available), Toast.LENGTH_SHORT).show(); 
		
		// Setting the adapter after execute still works, because onPostExecute is posted to the
		// main thread and runs only after onCreate returns.
		BlockAdapter adapter = new BlockAdapter(mList);
		setHasOptionsMenu(true);
		setListAdapter(adapter);
	}

	/**
	 * Selects the first row whose title equals the whole query, ignoring case in the default
	 * locale. For example, "ROME" matches "Rome" but not "Rome North". With no match, or with an
	 * empty list, a not-found toast is shown instead.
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The search item hands off to the activity's search request, and other items get the
			// default handling.
			case R.id.menu_item_search:
			 handled = true;	
			 getActivity().onSearchRequested(); 
			 break;
			 default: handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private class BlockAdapter extends ArrayAdapter<WnutterUser>{
		BlockAdapter(ArrayList<WnutterUser> dialogs){
			super(getActivity(),0,dialogs);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is given. Because mCode is fixed for
			// the fragment's life, every recycled row already has the right layout.
			if( convertView == null){
				if(mCode == CODE_LAST)
					convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_block_last,parent,false);
				else
					convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_block,parent,false);
			}

			WnutterUser wu = getItem(position);

			ImageView iv_wu = (ImageView) convertView.findViewById(R.id.wnutter_list_image);
			// The camera placeholder is set first, so a recycled row does not keep the previous
			// user's photo while the new one downloads.
			iv_wu.setImageDrawable(getResources().getDrawable(R.drawable.camera));
			mThumbnailThread.queueThumbnail(iv_wu,wu.getPhoto());

			TextView tv_name =(TextView) convertView.findViewById(R.id.wnutter_menu_text);
			TextView tv_count =(TextView) convertView.findViewById(R.id.wnutter_menu_count);
			// The place is the 1-based row number, so position 0 reads as place 1. The last-users
			// mode shows no place.
			if(mCode != CODE_LAST){
				TextView tv_place =(TextView) convertView.findViewById(R.id.wnutter_menu_place);
					tv_place.setText(getResources().getString(R.string.wnutter_place)+" "+(position+1));
			}
			// The count goes through groupDigits, so 1234567 becomes "1,234,567" in an English
			// locale.
			tv_count.setText(getResources().getString(R.string.wnutter_message) + " + " + groupDigits(wu.getCount()));
			tv_name.setText(wu.getFirstName()+" "+wu.getLastName());
			return convertView;
		}

	}

	private class BlockAsync extends AsyncTask<Integer, Void, ArrayList<WnutterUser>> {
		@Override
		protected ArrayList<WnutterUser> doInBackground(Integer... params) {
			ArrayList<WnutterUser> users;
			// params[0] is the mode. CODE_CITY and any unknown code fall through to the city
			// request.
			int code = params[0];
			if(code==CODE_TOP)
				users = WnutterApi.getTop("123");
			else if(code==CODE_LAST)
				users = WnutterApi.getLast("wnutter");
			else{
				// The city id comes from the hosting activity's intent, read on the main thread when
				// the task starts. It defaults to 1 when absent.
				int id_city = params[1];
				users = WnutterApi.getCityById("wnutter",id_city);
			}
			return users;
		}
		@Override
		protected void onPostExecute(ArrayList<WnutterUser> result) {
			super.onPostExecute(result);
				// Results are appended into the list the adapter wraps, and do not replace earlier
				// entries. notifyDataSetChanged then redraws the rows.
				for(int i = 0;i< result.size();i++){
					mList.add(result.get(i));
				}
			ArrayAdapter<WnutterUser> adapter = (ArrayAdapter<WnutterUser>) getListAdapter();	
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		BlockAdapter adapter = (BlockAdapter)getListAdapter();
		// The address is the VK profile path with the tapped user's UID appended, and it is opened
		// through ACTION_VIEW.
		Uri address = Uri.parse("https://vk.com/id" + adapter.getItem(position).getUID());
		Intent i = new Intent(Intent.ACTION_VIEW, address);
		startActivity(i);
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}	
	@Override
	public void onResume() {
		super.onResume();
		adView.resume();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mThumbnailThread.quit();
	}
	@Override
	public void onPause() {
		// The ad is paused before the fragment's own pause and resumed after super.onResume.
		adView.pause();
		super.onPause();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views are gone but the retained fragment lives on. Queued requests for the old
		// ImageViews are dropped, and the old view's ad is destroyed.
		mThumbnailThread.clearQueue();
		adView.destroy();
	}
	/**
	 * Formats with the default locale's grouping separators, for example 1234567 as "1,234,567" in
	 * English or "1.234.567" in German.
	 */
	public String groupDigits(int i){
		Locale loc = Locale.getDefault();
		NumberFormat formatter = NumberFormat.getInstance(loc);
		return formatter.format(i);
	}

	/**
	 * The mode is stored in the arguments bundle, which onCreate reads back and which is kept when
	 * the fragment is recreated.
	 */
	public static BlockWnutterListFragment newInstance(int code){
		BlockWnutterListFragment fragment = new BlockWnutterListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(ARG_CODE,code);
		fragment.setArguments(bundle);	
		return fragment;
	}

}
