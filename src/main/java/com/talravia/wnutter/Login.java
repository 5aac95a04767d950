/*
 * Holds a user id and token pair and keeps it as a one-line JSON object in an app-private file.
 * saveLogin serializes through toJSON and overwrites the file, and the static loadLogin reads it
 * back through the JSONObject constructor. Neither throws: loadLogin returns null and saveLogin
 * returns false when something fails.
 */
package com.talravia.wnutter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {

	private final static String LOGIN_FILENAME = "com_talravia_wnutter_login.json";
	private final static String JSON_UID = "uid";
	private final static String JSON_TOKEN = "token";
	
	private String mUid;
    private String mToken;

    public Login(String uid, String token) {
        mUid = uid;
        mToken = token;
    }
    
    /**
     * Throws JSONException when either key is absent, and loadLogin turns that into a null result.
     */
    public Login(JSONObject json) throws JSONException {
    	mUid = json.getString(JSON_UID);
    	mToken = json.getString(JSON_TOKEN);
    }
    
    public String getUid() {
		return mUid;
	}

	public void setUid(String uid) {
		mUid = uid;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}
	
	/**
	 * If uid or token is null, put drops that key, so such a login saves but loads back as null.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject object = new JSONObject();
		object.put(JSON_UID, mUid);
		object.put(JSON_TOKEN, mToken);
		return object;
	}
	
	/**
	 * Returns null when the file is missing, cannot be read, is not a JSON object, or lacks uid or
	 * token. Only the first line is read, and that line holds everything saveLogin writes.
	 */
	public static Login loadLogin(Context applicationContext ) {
		BufferedReader reader = null;
		JSONObject json = null;
		try {
			InputStream in = applicationContext.openFileInput(LOGIN_FILENAME);
			reader = new BufferedReader(new InputStreamReader(in));
			try {
				String jsonString = reader.readLine();
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// stored data could not be parsed
		if (json == null) {
			return null;
		}
		try {
			return new Login(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns false if opening, serializing, writing or closing fails. Closing in finally flushes
	 * the writer, so a close failure also counts as not saved.
	 */
	public boolean saveLogin(Context applicationContext) {
		OutputStreamWriter stream = null;
		boolean saved = true;
		try {
			// MODE_PRIVATE replaces any earlier login file and keeps it readable by this app only.
			OutputStream ustream = applicationContext.openFileOutput(LOGIN_FILENAME, Context.MODE_PRIVATE);
			stream = new OutputStreamWriter(ustream);
			final String jsonString = toJSON().toString();
			stream.write(jsonString);
		} catch (Exception e) {
			e.printStackTrace();
			saved = false;
		} finally {
			if (stream != null) {
				try {
					stream.close();		
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}
		return saved;
	}
}
