/*
 * Started service that takes an access token from its start intent and runs one AsyncTask, which
 * sends a messages.get request with out=1 to the VK API and parses the reply as JSON without
 * keeping it. The task then holds its worker thread for five seconds and stops the service. JSON
 * and IO failures are swallowed, so they still lead to the wait and the stop. Without a token the
 * service stops at once.
 */
package com.talravia.wnutter;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CounterService extends Service
{

	public static final String TAG = "ServiceWnutter";

	private static final String VK_API_URL = "https://api.vk.com/method/";
	private static final String VK_ACCESS_TOKEN = "access_token";
	private static final String VK_METHOD_MESSAGES = "messages.get";
	private static final String VK_METHOD_PROFILES = "getProfiles";

	private static final String VK_PARAM_OUT = "out";
	private static final String VK_VALUE_OUT_YES = "1";
	private static final String VK_VALUE_OUT_NO = "0";

	PendingIntent pIntent;

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		BackgroundTaskCounter task = new BackgroundTaskCounter();
		// The pending intent is stored on each start; the token is read under the same key name
		// the API URL uses.
		pIntent = intent.getParcelableExtra("pendingIntent");
		String token = intent.getStringExtra(VK_ACCESS_TOKEN);
		if (token != null)
		{
			task.execute(token);
		}
		else
		{
			stopSelf();
		}
		// After being killed the system does not recreate this service unless new start requests
		// arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private class BackgroundTaskCounter extends AsyncTask<String, Void, ArrayList<DialogItem>>
	{
		@Override
		protected ArrayList<DialogItem> doInBackground(String... params)
		{

			String token = params[0];

			try
			{
				// The parsed object is dropped, so a reply only matters through the exceptions it
				// can raise.
				new JSONObject(getVkJSONResponse(VK_METHOD_MESSAGES, token, "&" + VK_PARAM_OUT + "=" + VK_VALUE_OUT_YES));
			}
			catch (JSONException e)
			{
				//JSON Error
			}
			catch (IOException e)
			{
				//IO Error
			}

			// Holds the service for 5 s (5 * 1000 ms). The loop waits again for the remaining time
			// after any early wake-up; at least 1 ms, since wait(0) would wait for a notify that
			// never comes.
			long endTime = System.currentTimeMillis() + 5 * 1000;


			while (System.currentTimeMillis() < endTime)
			{
				// wait must hold the monitor of the object it is called on, here the task itself.
				synchronized (this)
				{
					try
					{
						wait(Math.max(1, endTime - System.currentTimeMillis()));
					}
					catch (Exception e)
					{

					}
				}
			}
			stopSelf();
			// Returning null means onPostExecute always receives null.
			return null;
		}

		private String getVkJSONResponse(String method, String token, String param) throws IOException
		{
			// Joins base, method, token and extra parameters, e.g. method messages.get with
			// "&out=1" gives ".../method/messages.get?access_token=T&out=1".
			String url = VK_API_URL + method + "?" + VK_ACCESS_TOKEN + "=" + token + param;
			WnutterFetch fetch = new WnutterFetch();
			return fetch.getUrlData(url);
		}


		@Override
		protected void onPostExecute(ArrayList<DialogItem> result)
		{

		}
	}

}
