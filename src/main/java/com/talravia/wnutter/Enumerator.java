/*
 * Mutable model of one statistics record: id, title, start and end times, a message count and a
 * list of Dialog entries.
 */
package com.talravia.wnutter;

import java.util.ArrayList;
import java.util.List;

public class Enumerator
{
	private long mUID;
	private String mTitle;
	private long mDateStart;
	private long mDateEnd;
	private int mAmountMessage;
	private List<Dialog> mDialogs;

	/**
	 * Starts with an empty list, so getDialogs returns a list until setDialogs replaces it.
	 */
	public Enumerator()
	{
		mDialogs = new ArrayList<Dialog>();
	}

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

	public List<Dialog> getDialogs()
	{
		return mDialogs;
	}

	/**
	 * Keeps the given list object itself, so later changes to it show through getDialogs.
	 */
	public void setDialogs(List<Dialog> mDialogs)
	{
		this.mDialogs = mDialogs;
	}
}
