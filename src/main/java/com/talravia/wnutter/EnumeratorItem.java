/*
 * Row model for the statistics list; CounterListFragment fills one per cursor row and sorts them
 * by UID.
 */
package com.talravia.wnutter;

public class EnumeratorItem
{
	private long mUID;
	private String mTitle;
	private long mDateStart;
	private long mDateEnd;
	/**
	 * Set by CounterListFragment to incoming plus outgoing counts, above 0 there.
	 */
	private int mAmountMessage;

	public void setUID(long UID)
	{
		this.mUID = UID;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setTitle(String mTitle)
	{
		this.mTitle = mTitle;
	}

	public long getDateStart()
	{
		return mDateStart;
	}

	public void setDateStart(long mDateStart)
	{
		this.mDateStart = mDateStart;
	}

	public long getDateEnd()
	{
		return mDateEnd;
	}

	public long getUID()
	{
		return mUID;
	}

	public void setDateEnd(long mDateEnd)
	{
		this.mDateEnd = mDateEnd;
	}

	public int getAmountMessage()
	{
		return mAmountMessage;
	}

	public void setAmountMessage(int mAmountMessage)
	{
		this.mAmountMessage = mAmountMessage;
	}
}
