/*
 * Builds GET requests to the app's server, fetches them with WnutterFetch, and parses the JSON
 * arrays that come back into WnutterUser or WnutterCity lists. Each request is the base URL plus a
 * method name, with a "code" parameter added by request(). The list readers catch fetch and JSON
 * errors and log them. If parsing fails part way through an array, the list keeps the entries read
 * before the failure. postAmountMessage instead lets IOException reach its caller.
 */
package com.talravia.wnutter;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's own server. The lists are never null: a failed call gives an empty list.
 */
public class WnutterApi {
	private static final String TAG = "WnutterApi";
	/**
	 * Ends with "/" so that request() can append the method name directly, as in base + "top".
	 */
	private static final String API_URL = "http://message-stats.example/api/";
	public static final String JSON_COUNT = "count";
	public static final String JSON_CITY_ID = "id";
	public static final String JSON_CITY_TITLE = "title";

	/**
	 * Groups digits for the default locale, as BlockWnutterListFragment.groupDigits does.
	 */
	public static String groupDigits(long i) {
		// A new NumberFormat is taken on each call. For example 1234567 gives "1,234,567" in an
		// English locale.
		return NumberFormat.getInstance(Locale.getDefault()).format(i);
	}

	public static ArrayList<WnutterUser> getTop(String code) {
		return getUsers(request("top", code));
	}

	public static ArrayList<WnutterUser> getLast(String code) {
		return getUsers(request("last", code));
	}

	public static ArrayList<WnutterUser> getCityById(String code, int cityId) {
		// The city id follows the code parameter, so the query reads code=...&city_id=5 for city
		// 5.
		return getUsers(request("city", code).appendQueryParameter("city_id", String.valueOf(cityId)));
	}

	public static ArrayList<WnutterCity> getCities(String code) {
		ArrayList<WnutterCity> cities = new ArrayList<WnutterCity>();
		try {
			// The body is decoded as UTF-8 by getUrlData and must be a top-level JSON array. An
			// object or an empty body throws JSONException, and the method returns an empty list.
			JSONArray array = new JSONArray(new WnutterFetch().getUrlData(request("cities", code).toString()));
			for (int i = 0; i < array.length(); i++) {
				JSONObject city = array.getJSONObject(i);
				// Every key is required, because getInt, getString and getLong throw JSONException
				// on a missing key. That ends the loop at that city. Cities read their count as a
				// long, while users read theirs as an int.
				cities.add(new WnutterCity(city.getInt(JSON_CITY_ID), city.getString(JSON_CITY_TITLE), city.getLong(JSON_COUNT)));
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to fetch cities", e);
		} catch (JSONException e) {
			Log.e(TAG, "failed to read cities", e);
		}
		return cities;
	}

	/**
	 * Sends the user's total after a count and gives back the server's answer.
	 */
	public static byte[] postAmountMessage(String code, int uid, String accessToken, int amount) throws IOException {
		// The access token travels as a query parameter next to uid and amount. Any failure
		// reaches the caller as IOException instead of being logged here.
		Uri.Builder uri = request("amount", code)
				.appendQueryParameter("uid", String.valueOf(uid))
				.appendQueryParameter("access_token", accessToken)
				.appendQueryParameter("amount", String.valueOf(amount));
		return new WnutterFetch().getUrlByte(uri.toString());
	}

	private static Uri.Builder request(String method, String code) {
		// appendQueryParameter encodes the code value, so reserved characters in it cannot break
		// the query.
		return Uri.parse(API_URL + method).buildUpon().appendQueryParameter("code", code);
	}

	/**
	 * Users come as VkUser's JSON keys plus their count.
	 */
	private static ArrayList<WnutterUser> getUsers(Uri.Builder uri) {
		ArrayList<WnutterUser> users = new ArrayList<WnutterUser>();
		try {
			JSONArray array = new JSONArray(new WnutterFetch().getUrlData(uri.toString()));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				WnutterUser user = new WnutterUser();
				// A user object missing any of these keys, city included, throws JSONException and
				// stops the loop there.
				user.setUID(json.getInt(VkUser.JSON_UID));
				user.setFirstName(json.getString(VkUser.JSON_FNAME));
				user.setLastName(json.getString(VkUser.JSON_LNAME));
				user.setPhoto(json.getString(VkUser.JSON_PHOTO));
				user.setCity(json.getInt(VkUser.JSON_CITY));
				// The count shares the JSON object with VkUser's keys, under the same "count" key
				// that cities use.
				user.setCount(json.getInt(JSON_COUNT));
				users.add(user);
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to fetch users", e);
		} catch (JSONException e) {
			Log.e(TAG, "failed to read users", e);
		}
		return users;
	}
}
