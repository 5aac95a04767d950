/*
 * Shows how many messages the user exchanged in each VK conversation during one counting run (an
 * "enumerator"). onCreate reads the launching intent: a nonzero enumerator id loads the saved rows
 * from WnutterDatabaseHelper, and zero starts an empty list. The start and repeat buttons insert a
 * new enumerator row and hand the job to WnutterService through WakefulIntentService. While the
 * fragment is resumed, a broadcast receiver turns ACTION_COUNT intents into progress text, the
 * final result list or an error dialog. mListDialog is the single list behind RqAdapter and is
 * kept sorted by total messages, largest first. The options menu shares a stitched screenshot of
 * the top rows or deletes the run.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKUIHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept across rotation by setRetainInstance, so the fields below outlive the views that
 * onCreateView rebuilds.
 */
public class RequestStatisticListFragment extends ListFragment {
	
	// константы для обработки сообщений о статусе подсчёта
	public static final String ACTION_COUNT = "wnutter_count";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_STATUS_COUNTING_MESSAGE = "c_message";
	public static final String EXTRA_STATUS_ERROR = "error_wnutter_service";
	public static final String EXTRA_STATUS_ERROR_CODE = "error_wnutter_code";
	public static final String EXTRA_STATUS_REPORT = "error_wnutter_report";
	public static final String EXTRA_STATUS_START_MESSAGE = "start_message";
	public static final String EXTRA_STATUS_END_MESSAGE = "end_message";

	/**
	 * With the report status it holds one line of progress text; with the end status it holds a
	 * JSON array of dialogs for executeWnutterReceive.
	 */
	public static final String EXTRA_MESSAGE = "hashmessage";
	public static final String EXTRA_AMOUNT_MESSAGE = "amount_message";
	public static final String EXTRA_REMAIN_MESSAGE = "remain_message";
	/**
	 * Used both as the shared-preferences key for loading the VK token and as the extra name that
	 * carries it to the service.
	 */
	public static final String EXTRA_TOKEN = "access_token";
	public static final String PARAM_PINTENT = "pendingIntent";
	public static final String DIALOG_ERROR = "dialog_error";
	
	/**
	 * Resumed, paused and destroyed in step with the fragment lifecycle.
	 */
	AdView adView;
	
	// кнопка старту підрахуб повідомлень
	private Button mStartButton;
	// кнопка повторного запуску підрахунку
	private Button mRepeatButton;
	// кількість повідомлень у користувача
	private TextView mTextAmountRemain;
	// статус підрахует
	private TextView mTextStatus;
	// звіт про повідомлення
	private TextView mTextStatusArr;
	// контейнер для помилок
	private LinearLayout mErrorContainer;
	// змінна для збіру статусного повідомлення сервісу
	private String mReportString = "";
	
	/**
	 * Loaded again in every onCreateView; only its accessToken string goes to the service.
	 */
	private VKAccessToken token;
	// управління кнопкою старту
	private boolean visibleStartButton = true;
	
	// службова бд
	private WnutterDatabaseHelper mDatabaseHelper;
	// поточний id
	private long mCurrentEnumeratorId;
	private long mAmount;
	// власник дадних
	private long mOwner;
	// код, що передається сервісу підрахунку
	private String mCode;
	// ід користувача 
	private long mUser;
	
	/**
	 * The same list object that RqAdapter wraps, so adding to it and calling notifyDataSetChanged
	 * refreshes the screen. An empty list is the test for "results not yet loaded" in onResume and
	 * in the end broadcast.
	 */
	ArrayList<DialogItem> mListDialog;
	// потоки для беки картіночкі
	private ThumbnailDownloder<ImageView> mThumbnailThread;
	// ресивер бродкастів
	private BroadcastReceiver receiver;
	/**
	 * Composite share image; onAddShare and onPause recycle it.
	 */
	private Bitmap mShareScreen;
	ShareReprotingDialog dialog;
	/**
	 * Becomes true once, when results first exist; isNewStat false makes onCreateOptionsMenu
	 * inflate the share/delete menu.
	 */
	private boolean mShowShare = false;
	private boolean isNewStat = true;

	
	/**
	 * Debug dump: each row is logged under tag RSA as "column = value; " pairs. The cursor is left
	 * past its last row, and the caller still owns and closes it.
	 */
	void logCursor(Cursor c) {
	    if (c != null) {
	        if (c.moveToFirst()) {
	            String str;
	            do {
	                str = "";
	                for (String cn : c.getColumnNames()) {
	                    str = str.concat(cn + " = "
	                            + c.getString(c.getColumnIndex(cn)) + "; ");
	                }
	                Log.d("RSA", str);
	            } while (c.moveToNext());
	        }
	    }
	}
	
	/**
	 * Order matters: a leftover error file is handled first because it can set
	 * mCurrentEnumeratorId, then saved rows are loaded, then the receiver is registered for live
	 * broadcasts.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		// если блядь вылетела ошибка 
		BufferedReader br = null;
		// The service writes this file into app-private storage when a run fails. Its presence
		// means the failure happened while no receiver was listening.
		File errorFile = getActivity().getFileStreamPath(WnutterService.FILE_JSON_ERROR);
		if (errorFile.exists()) {
			
			try {
				InputStream inputStream = getActivity().openFileInput(WnutterService.FILE_JSON_ERROR);
				br = new BufferedReader(new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line;
				try {
					while((line = br.readLine()) != null) {
						sb.append(line);
					}
					JSONObject errorObject = new JSONObject(sb.toString());
					// The "enum" key holds the failed run's enumerator id, so the database load
					// below shows whatever that run saved.
					mCurrentEnumeratorId = errorObject.getLong("enum");
					
					// An expired token starts VK authorization again with friends, messages, wall
					// and photos scopes.
					if (errorObject.getInt("error") == WnutterService.EXTRA_ERROR_CODE_TOKEN_EXPIRED)  {
						VKSdk.authorize(new String[]{"friends", "messages",
			                    "wall", "photos"}, true, false);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Runs whether parsing succeeded or not, so the user sees the dialog once and the
				// file is removed and not reported again.
				reportUserAboutError(0);
				errorFile.delete();
			}
		}
		if (mListDialog.size() == 0 && mCurrentEnumeratorId != 0) {
			Cursor dialogCursor = mDatabaseHelper.getDialogsByEnum(mCurrentEnumeratorId);
			// Saved rows for this run enable the share menu the first time; invalidateOptionsMenu
			// is only called from Honeycomb on.
			if (dialogCursor.getCount() != 0 && mShowShare == false) {
				mShowShare = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					isNewStat = false;
					getActivity().invalidateOptionsMenu();
				}
			}
			ArrayList<DialogItem> dialogItem = getDialogItems(dialogCursor);
			dialogCursor.close();
			// Sorts by in+out total, descending: totals 5 and 12 give compare(5-item, 12-item) =
			// 1, so the 12-item comes first. Ties return 0 and keep their order, because
			// Collections.sort is stable.
			Collections.sort(dialogItem, new Comparator<DialogItem>() {
				@Override
				public int compare(DialogItem lhs, DialogItem rhs) {
					int first = lhs.getmAmountMessagesIn() + lhs.getmAmountMessagesOut();
					int scnd = rhs.getmAmountMessagesIn() + rhs.getmAmountMessagesOut(); 
					return (scnd > first) ? 1: (scnd < first) ? -1 : 0;
				}
			});
			for (DialogItem i: dialogItem)  {
				mListDialog.add(i);
			}
			// The adapter wraps mListDialog, so notifying it is enough to redraw with the added
			// rows.
			RqAdapter adapter = ((RqAdapter)getListAdapter());
			adapter.notifyDataSetChanged();
		}
		
		// A fresh receiver is created on every resume; onPause unregisters this same instance.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getStringExtra(EXTRA_STATUS).equals(EXTRA_STATUS_REPORT)) {
					// The first report line replaces the remaining-count text with the wait
					// message.
					if (mReportString.equals("")) {
						mTextAmountRemain.setText(getString(R.string.wnutter_wait));
					}
					// Report lines accumulate with a leading newline. The string lives in the
					// retained fragment, and onCreateView puts it back into a recreated view.
					mReportString += "\n" + intent.getStringExtra(EXTRA_MESSAGE);
					if (mTextStatusArr != null) {
						mTextStatusArr.setText(mReportString);
					}
				}
				if (intent.getStringExtra(EXTRA_STATUS).equals(EXTRA_STATUS_COUNTING_MESSAGE)) {
					// A missing remaining count shows as 0.
					int remain = intent.getIntExtra(EXTRA_REMAIN_MESSAGE, 0);
					if (mTextAmountRemain != null) {
						mTextStatus.setText(getResources().getString(R.string.wnutter_counting_has_been_started) + "");
						mTextAmountRemain.setText(String.valueOf(remain));
						mStartButton.setVisibility(View.INVISIBLE);
					}
				}
				// The finished run carries its dialogs as JSON. They are parsed only when the list
				// is empty, so rows already loaded from the database are not duplicated.
				if (intent.getStringExtra(EXTRA_STATUS).equals(EXTRA_STATUS_END_MESSAGE)) {
					String hashMessage = intent.getStringExtra(EXTRA_MESSAGE);
					if (mShowShare == false) {
						mShowShare = true;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							isNewStat = false;
							getActivity().invalidateOptionsMenu();
						}
					}
					if (mListDialog.size() == 0) {
						executeWnutterReceive(hashMessage);
						
					}
				}
				// On failure the partial messages file is deleted and a token-expired code
				// triggers reauthorization. The dialog then shows the actual code, defaulting to
				// unknown.
				if (intent.getStringExtra(EXTRA_STATUS).equals(EXTRA_STATUS_ERROR)) {
					// код ошибки
					int status = intent.getIntExtra(EXTRA_STATUS_ERROR_CODE, WnutterService.EXTRA_ERROR_CODE_UNKNOWN);
					File messagesFile = getActivity().getFileStreamPath(WnutterService.FILE_JSON_NAME);
					if (messagesFile.exists()) {
						messagesFile.delete();
					} 
					if (status == WnutterService.EXTRA_ERROR_CODE_TOKEN_EXPIRED) {
						VKSdk.authorize(new String[]{"friends", "messages",
			                    "wall", "photos"}, true, false);
					} 
					reportUserAboutError(status);
				}
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_COUNT);
		getActivity().registerReceiver(receiver, filter);
		adView.resume();
		super.onResume();
	}
	

	/**
	 * Share and delete only make sense for an existing run, so the menu is inflated only once
	 * isNewStat is false.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (!isNewStat) {
			getActivity().getMenuInflater().inflate(R.menu.wnutter_menu_request, menu);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	
	/**
	 * Stacks bitmap under mShareScreen on a new canvas as wide as mShareScreen and as tall as
	 * both. For example, 720x100 plus 720x120 gives 720x220. The old composite is recycled and
	 * replaced.
	 */
	private void onAddShare(Bitmap bitmap) {
		Bitmap bmOverlay = Bitmap.createBitmap(mShareScreen.getWidth(), mShareScreen.getHeight() + bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(mShareScreen, 0, 0, new Paint());
		canvas.drawBitmap(bitmap, 0, mShareScreen.getHeight(), new Paint());
		mShareScreen.recycle();
		mShareScreen = bmOverlay;
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Builds the share image from the first visible row plus up to nine more below it.
			case R.id.wnutter_screenshot:
				ListView list = (ListView) getActivity().findViewById(android.R.id.list);
				View view = list.getChildAt(0);
				view.setDrawingCacheEnabled(true);
				// A copy, since onAddShare and onPause recycle mShareScreen and the cache stays the row's.
				mShareScreen = view.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
				// getChildAt only returns on-screen rows, so any index without a visible view is
				// null and skipped.
				for (int i = 1; i < 10 && i < list.getCount(); i++) {
					View v = list.getChildAt(i);
					if (v != null) {
						v.setDrawingCacheEnabled(true);
						onAddShare(v.getDrawingCache());
					}
				} 
				if (mShareScreen != null) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					
					// Total messages for the share dialog come from the enumerator row, amount_in
					// + amount_out; no dialog opens if that row is gone.
					Cursor amount = mDatabaseHelper.getEnum(mCurrentEnumeratorId);
					amount.moveToFirst();
					if (amount.getCount() != 0) {
						long allMessages = amount.getLong(amount.getColumnIndex("amount_in"))
										 + amount.getLong(amount.getColumnIndex("amount_out")); 
						dialog = ShareReprotingDialog.newInstance(mShareScreen, allMessages, getActivity());
						dialog.show(fm, "share");
					}
					amount.close();
				}
				break;		
			// After confirmation the run is deleted from the database and CounterActivity is
			// started.
			case R.id.wnutter_delete:
				new AlertDialog.Builder(VKUIHelper.getTopActivity())
				.setMessage(R.string.wnutter_confirm_delete)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDatabaseHelper.deleteEnum(mCurrentEnumeratorId);
						startActivity(new Intent(getActivity(), CounterActivity.class));
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	 public void onListItemClick(ListView l, View v, int position, long id) {
		RqAdapter adapter = ((RqAdapter)getListAdapter());
		String url = "https://vk.com/id" + adapter.getItem(position).getmUser().getUID();
		Uri uri = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}
	
	/**
	 * Hides the progress views and start button, shows the error container, and opens
	 * ErrorReprotingDialog under the DIALOG_ERROR tag.
	 */
	private void reportUserAboutError(int error_code) {
		mErrorContainer.setVisibility(View.VISIBLE);
		mStartButton.setVisibility(View.INVISIBLE);
		mTextAmountRemain.setVisibility(View.INVISIBLE);
		mTextStatus.setVisibility(View.INVISIBLE);
		mTextStatusArr.setVisibility(View.INVISIBLE);
		ErrorReprotingDialog.newInstance(error_code).show(getActivity().getSupportFragmentManager(), DIALOG_ERROR);
	}
	
	/**
	 * Each array element becomes a DialogItem added to mListDialog. An empty array returns before
	 * sorting. A JSON error keeps the items parsed so far and still sorts and refreshes.
	 */
	protected void executeWnutterReceive(String hashMessage) {
			try {
				JSONArray itemArr = new JSONArray(hashMessage);
				if (itemArr.length() == 0) return;
				for (int i = 0; i < itemArr.length(); i++) {
				    DialogItem d = DialogItem.fromJSON(new JSONObject(itemArr.get(i).toString()));
				    mListDialog.add(d);
				}
			} catch (JSONException e) {
			e.printStackTrace();
		}
		Collections.sort(mListDialog, new Comparator<DialogItem>() {

			@Override
			public int compare(DialogItem lhs, DialogItem rhs) {
				int first = lhs.getmAmountMessagesIn() + lhs.getmAmountMessagesOut();
				int scnd = rhs.getmAmountMessagesIn() + rhs.getmAmountMessagesOut(); 
				return (scnd > first) ? 1: (scnd < first) ? -1 : 0;
			}
		});
		RqAdapter adapter = ((RqAdapter)getListAdapter());
		adapter.notifyDataSetChanged();
	}

	/**
	 * Dismisses the share dialog, frees the composite bitmap, and stops broadcasts until the next
	 * onResume.
	 */
	@Override
	public void onPause() {
		if (dialog != null)
			dialog.dismiss();
		if (mShareScreen != null)
			mShareScreen.recycle();
		getActivity().unregisterReceiver(receiver);
		adView.pause();
		super.onPause();

	}

	/**
	 * Maps each joined row (user fields plus counts and dates) into a DialogItem with a VkUser. A
	 * null cursor is logged and yields an empty list.
	 */
	private ArrayList<DialogItem> getDialogItems(Cursor items) {
		ArrayList<DialogItem> dis = new ArrayList<DialogItem>();
		if (items != null) {
			if (items.moveToFirst()) {
				do {
					DialogItem d = new DialogItem();
					VkUser u = new VkUser();
					u.setUID(items.getInt(items.getColumnIndex("_user_id")));
					u.setFirstName(items.getString(items.getColumnIndex("fname")));
					u.setLastName(items.getString(items.getColumnIndex("lname")));
					u.setPhoto(items.getString(items.getColumnIndex("img")));
					u.setCity(items.getInt(items.getColumnIndex("city")));
					
					d.setmUser(u);
					// Dates are stored in seconds; getView multiplies by 1000 for Date.
					d.setmEndDate(items.getInt(items.getColumnIndex("date_end")));
					d.setmStartDate(items.getInt(items.getColumnIndex("date_start")));
					d.setmAmountMessagesIn(items.getInt(items.getColumnIndex("amount_in")));
					d.setmAmountMessagesOut(items.getInt(items.getColumnIndex("amount_out")));
					dis.add(d);
					Log.d("RSA", u.getUID() + " " + u.getFirstName() );
				} while (items.moveToNext());
			}
		} else {
			Log.d("RSA", "Cursor is null");
		}
		return dis;
	}

	/**
	 * With a retained instance this runs once, not on every rotation, so the list and downloader
	 * thread survive.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// сохранение фрагмента при повороте
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mDatabaseHelper = new WnutterDatabaseHelper(getActivity());
		
		// The downloader is built with a Handler on the calling (UI) thread for its callbacks; a
		// bitmap is applied only while the fragment is visible.
		mThumbnailThread = new ThumbnailDownloder<ImageView>(new Handler());
		mThumbnailThread.setListener(new ThumbnailDownloder.Listener<ImageView>() {
			
			@Override
			public void onThumbnailDownloaded(ImageView imageView, Bitmap thumbnail, String url) {
				if (isVisible()) {
					imageView.setImageBitmap(thumbnail);
				}
			}
		});
		mThumbnailThread.start();
		mThumbnailThread.getLooper();
		
		Intent intent = getActivity().getIntent();
		// An enumerator id of 0 means no earlier run, so the screen starts as a new count.
		mCurrentEnumeratorId = intent.getLongExtra("enumerator_id", 0);
		mOwner = intent.getLongExtra("owner_id", -1);
		mUser = intent.getLongExtra("user_id", 0);
		mCode = intent.getStringExtra("code");
		if (mCurrentEnumeratorId != 0) {
			isNewStat = false;
			if (mShowShare == false) {
				mShowShare = true;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					getActivity().invalidateOptionsMenu();
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				getActivity().invalidateOptionsMenu();
			Cursor dialogCursor = mDatabaseHelper.getDialogsByEnum(mCurrentEnumeratorId);
			// A run with no saved rows finishes the activity; the list is still built and attached
			// below.
			if (dialogCursor.getCount() == 0) {
				getActivity().finish();
			}
			mListDialog = getDialogItems(dialogCursor);
			// The users table is only dumped to the log.
			Cursor users = mDatabaseHelper.getUsers();
			logCursor(users);
			users.close();
			dialogCursor.close();
			Collections.sort(mListDialog, new Comparator<DialogItem>() {

				@Override
				public int compare(DialogItem lhs, DialogItem rhs) {
					int first = lhs.getmAmountMessagesIn() + lhs.getmAmountMessagesOut();
					int scnd = rhs.getmAmountMessagesIn() + rhs.getmAmountMessagesOut(); 
					return (scnd > first) ? 1: (scnd < first) ? -1 : 0;
				}
			});
		} else {
			mListDialog = new ArrayList<DialogItem>(); 
			isNewStat = true;
		}
		
		// The adapter receives mListDialog itself, which is why later additions to that list
		// appear after notifyDataSetChanged.
		RqAdapter adapter = new RqAdapter(mListDialog);
		setListAdapter(adapter);
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		//получение токена из памяти
		token = VKAccessToken.tokenFromSharedPreferences(getActivity(), EXTRA_TOKEN);
		
		View viewContent = inflater.inflate(R.layout.fragment_request_statistic, parent, false);
		
		mStartButton = (Button) viewContent.findViewById(R.id.wnutter_start_button);
		mRepeatButton = (Button) viewContent.findViewById(R.id.wnutter_repeat_button);
		mTextAmountRemain = (TextView) viewContent.findViewById(R.id.wnutter_amont_messages);
		mTextStatus = (TextView) viewContent.findViewById(R.id.wnutter_status_counting);
		mTextStatusArr = (TextView) viewContent.findViewById(R.id.wnutter_status_arr);
		// Restores accumulated report text into the rebuilt view.
		mTextStatusArr.setText(mReportString);
		mErrorContainer = (LinearLayout) viewContent.findViewById(R.id.error_container);
		
		adView = (AdView) viewContent.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		if (adView != null) {
			adView.loadAd(adRequest);
		}
		if (!visibleStartButton) {
			mStartButton.setVisibility(View.INVISIBLE);
		}
		// Shared by the start and repeat buttons. It needs a connection, checked through the host
		// SingleFragmentActivity. It resets the status views, inserts a new enumerator row for
		// mUser, and makes that id current so later loads and deletes target it. It then sends the
		// token, ids and code to WnutterService under a wake lock.
		View.OnClickListener startCounting = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (((SingleFragmentActivity) getActivity()).checkInternet()) {
					mReportString = "";
					mTextAmountRemain.setText("");
					mTextStatus.setText("");
					mTextStatusArr.setText("");
					mErrorContainer.setVisibility(View.INVISIBLE);
					mStartButton.setVisibility(View.VISIBLE);
					mTextAmountRemain.setVisibility(View.VISIBLE);
					mTextStatus.setVisibility(View.VISIBLE);
					mTextStatusArr.setVisibility(View.VISIBLE);
					Intent intent = new Intent(getActivity(), WnutterService.class);
					intent.putExtra(EXTRA_TOKEN, token.accessToken);
					long id = mDatabaseHelper.insertEnum(mUser);
					mCurrentEnumeratorId = id;
					intent.putExtra("enumerator_id", id);
					intent.putExtra("user_id", mUser);
					intent.putExtra("code", mCode);
					mTextStatus.setText(getString(R.string.wnutter_counting_has_been_started));
					WakefulIntentService.sendWakefulWork(getActivity(), intent);
					mStartButton.setVisibility(View.INVISIBLE);
					// Remembered so a recreated view keeps the start button hidden.
					visibleStartButton = false;
				} else {
					Toast.makeText(getActivity(), getString(R.string.wnutter_internet_not_available), Toast.LENGTH_SHORT).show();
				}
			}
		};
		mRepeatButton.setOnClickListener(startCounting);
		mStartButton.setOnClickListener(startCounting);
		
		return viewContent;
	}
	
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the downloader thread, which lives as long as the retained fragment.
		mThumbnailThread.quit();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pending requests point at ImageViews of the destroyed view, so the queue is emptied
		// here.
		mThumbnailThread.clearQueue();
		adView.destroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any successful result is taken as a finished wall post.
		if (resultCode == Activity.RESULT_OK) {
			Toast.makeText(getActivity(), getString(R.string.wnutter_wall_post_completed),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The layout resource is 0 because getView inflates list_item_rs itself.
	 */
	private class RqAdapter extends ArrayAdapter<DialogItem> {

		public RqAdapter(ArrayList<DialogItem> dialogItems) {
			super(getActivity(), 0, dialogItems);
		}
		
		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_rs, null);
			}
			
			DialogItem d = getItem(position);
			TextView nameUser = (TextView) convertView.findViewById(R.id.wnutter_list_name);
			TextView messageIn = (TextView) convertView.findViewById(R.id.wnutter_list_in);
			TextView messageOut = (TextView) convertView.findViewById(R.id.wnutter_list_out);
			TextView allMessage = (TextView) convertView.findViewById(R.id.wnutter_list_share);
			ImageView imageUser = (ImageView) convertView.findViewById(R.id.wnutter_list_image);
			// The placeholder is set before queueing so a recycled row does not show the previous
			// user's photo while the new one loads.
			imageUser.setImageDrawable(getResources().getDrawable(R.drawable.camera));
			mThumbnailThread.queueThumbnail(imageUser, d.getmUser().getPhoto());
			
			
			// The rank is the position in the list sorted by total, starting at 1.
			nameUser.setText("#" + (position + 1) + " " + d.getmUser().getFirstName() + " " + d.getmUser().getLastName());
			messageOut.setText(getResources().getString(R.string.wnutter_message_post) + " " + WnutterApi.groupDigits(d.getmAmountMessagesOut()));
			messageIn.setText(getResources().getString(R.string.wnutter_message_recive) + " " + WnutterApi.groupDigits(d.getmAmountMessagesIn()));
			allMessage.setText(getResources().getString(R.string.wnutter_message_all) + " " + WnutterApi.groupDigits(d.getmAmountMessagesIn() + d.getmAmountMessagesOut()));
			TextView dateStart = (TextView) convertView.findViewById(R.id.wnutter_list_date_start);
			// Date rows appear only when the inflated layout has them; the end-date view is looked
			// up only after the start-date view is found.
			if (dateStart != null) {
				DateFormat dateFormat = DateFormat.getDateTimeInstance();
				dateStart.setText(getResources().getString(R.string.wnutter_message_start_date)+ " " + dateFormat.format(new Date(d.getmStartDate() * 1000L)));
				TextView dateEnd = (TextView)convertView.findViewById(R.id.wnutter_list_date_end);
				dateEnd.setText(getResources().getString(R.string.wnutter_message_end_date) + " " + dateFormat.format(new Date(d.getmEndDate() * 1000L)));
			}
			return convertView;
		}
		
	}	
}
