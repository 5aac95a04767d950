/*
 * Exercises WnutterDatabaseHelper directly. Storing an owner and then its message counts must
 * leave one owner row holding the uid, the code and amount_out. insertMessage must keep a chat
 * message's direction, members and size in the messages table's columns.
 */
package com.talravia.wnutter;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;

public class DatabaseTest extends WnutterTestCase {

	@Test
	public void anOwnerIsStoredOnceAndItsCountersKeepItActive() {
		WnutterDatabaseHelper db = new WnutterDatabaseHelper(app);
		VkUser user = new VkUser();
		user.setUID(100);
		long owner = db.insertOwner(user, "code");
		// The third argument is the outgoing count, as the amount_out of 4 read below shows.
		db.insertOwnerAmountMessage(owner, 3, 4);
		Cursor c = db.getOwner();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(100, c.getLong(c.getColumnIndex("user_id")));
		assertEquals("code", c.getString(c.getColumnIndex("code")));
		assertEquals(4, c.getInt(c.getColumnIndex("amount_out")));
		c.close();
	}

	@Test
	public void aChatMessageKeepsItsDirectionMembersAndSize() throws Exception {
		VkMessageItem chat = new VkMessageItem();
		chat.setId("5");
		chat.setUserId("400");
		chat.setDate(1400000005);
		chat.setIsOut("1");
		chat.setIsChat(true);
		chat.setChatId("7");
		chat.setChatActive("400,500");
		chat.setUsersCount("3");
		chat.setAdminId("400");
		WnutterDatabaseHelper db = new WnutterDatabaseHelper(app);
		db.insertMessage(chat, 1);
		// Reads the stored columns with raw SQL, so the check covers column types. The strings "1"
		// and "3" must come back as the integers 1 and 3.
		Cursor c = db.getReadableDatabase().rawQuery("SELECT is_out, chat_active, users_count FROM messages", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		assertEquals("400,500", c.getString(1));
		assertEquals(3, c.getInt(2));
		c.close();
	}
}
