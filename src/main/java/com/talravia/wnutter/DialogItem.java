/*
 * Holds one conversation's user, start and end times and message counts, and converts them to and
 * from a flat JSONObject. toJSON writes five keys and fromJSON reads the same five back; the user
 * goes in as its own JSON text, so it round-trips through VkUser.toJSON and the VkUser string
 * constructor.
 */
package com.talravia.wnutter;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogItem
{
	private String mImageURL;
	private VkUser mUser;
	private long mStartDate;
	private long mEndDate;
	private int mAmountMessagesIn;
	private int mAmountMessagesOut;
	private int mAmountChars;

	public static final String JSON_USER = "user";
	public static final String JSON_START_DATE = "start_d";
	public static final String JSON_END_DATE = "end_d";
	public static final String JSON_AMOUNT_MES_IN = "amount_mes_in";
	public static final String JSON_AMOUNT_MES_OUT = "amount_mes_out";

	/**
	 * mUser must be set, or this throws. mImageURL and mAmountChars are not written.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject obj = new JSONObject();
		// The user is stored as a string of JSON, not a nested object, which is why fromJSON reads
		// it with getString.
		obj.put(JSON_USER, mUser.toJSON().toString());
		obj.put(JSON_START_DATE, mStartDate);
		obj.put(JSON_END_DATE, mEndDate);
		obj.put(JSON_AMOUNT_MES_IN, mAmountMessagesIn);
		obj.put(JSON_AMOUNT_MES_OUT, mAmountMessagesOut);
		return obj;
	}

	/**
	 * Throws JSONException when any of the five keys is missing or of the wrong type; image URL
	 * and char count stay null and 0.
	 */
	public static DialogItem fromJSON(JSONObject json) throws JSONException
	{
		DialogItem di = new DialogItem();
		di.setmUser(new VkUser(json.getString(JSON_USER)));
		di.setmStartDate(json.getLong(JSON_START_DATE));
		di.setmEndDate(json.getLong(JSON_END_DATE));
		di.setmAmountMessagesIn(json.getInt(JSON_AMOUNT_MES_IN));
		di.setmAmountMessagesOut(json.getInt(JSON_AMOUNT_MES_OUT));
		return di;
	}

	public String getmImageURL()
	{
		return mImageURL;
	}
	public void setmImageURL(String mImageURL)
	{
		this.mImageURL = mImageURL;
	}
	public VkUser getmUser()
	{
		return mUser;
	}
	public void setmUser(VkUser mUser)
	{
		this.mUser = mUser;
	}
	public long getmStartDate()
	{
		return mStartDate;
	}
	public void setmStartDate(long mStartDate)
	{
		this.mStartDate = mStartDate;
	}
	public long getmEndDate()
	{
		return mEndDate;
	}
	public void setmEndDate(long mEndDate)
	{
		this.mEndDate = mEndDate;
	}
	public int getmAmountMessagesIn()
	{
		return mAmountMessagesIn;
	}
	public void setmAmountMessagesIn(int mAmountMessagesIn)
	{
		this.mAmountMessagesIn = mAmountMessagesIn;
	}
	public int getmAmountMessagesOut()
	{
		return mAmountMessagesOut;
	}
	public void setmAmountMessagesOut(int mAmountMessagesOut)
	{
		this.mAmountMessagesOut = mAmountMessagesOut;
	}
	public int getmAmountChars()
	{
		return mAmountChars;
	}
	public void setmAmountChars(int mAmountChars)
	{
		this.mAmountChars = mAmountChars;
	}
}
