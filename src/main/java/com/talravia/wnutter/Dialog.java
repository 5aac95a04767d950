/*
 * Plain data holder for one conversation's user, dates and counts.
 */
package com.talravia.wnutter;

import java.util.Date;
import java.util.UUID;

public class Dialog
{
	UUID mUID;
	VkUser mUser;
	Date mStartDate;
	Date mEndDate;
	int mAmountMessagesIn;
	int mAmountMessagesOut;
	int mAmountChars;
}
