package com.talravia.wnutter;

/**
 * A city and its users' total of messages, as the app's server ranks them.
 */
public class WnutterCity {
	private int mId;
	private String mTitle;
	private long mCount;

	public WnutterCity(int id, String title, long count) {
		mId = id;
		mTitle = title;
		mCount = count;
	}

	public int getId() {
		return mId;
	}

	public String getTitle() {
		return mTitle;
	}

	public long getCount() {
		return mCount;
	}
}
