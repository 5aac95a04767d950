/*
 * Adds a settable integer count to a VkUser.
 */
package com.talravia.wnutter;

public class WnutterUser extends VkUser {

	protected int mCount;

	public int getCount(){
		return mCount;
	}
	
	public void setCount(int count){
		mCount = count;
	}

}
