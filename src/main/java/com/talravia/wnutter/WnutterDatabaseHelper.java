/*
 * Keeps a local SQLite store of users, owner accounts, enumerators, per-user dialog counts and
 * messages; onCreate builds the schema when wnutter.sqlite is first opened. Reads return raw
 * cursors over SELECT *, which the caller owns and must close. Writes use either replace, which
 * inserts a row or overwrites one with the same primary key, or UPDATE statements. Owner rows
 * point at a users row, and dialogs are keyed by an enumerator and a user together. insertOwner
 * writes its user row itself before the owner row, and insertEnum returns the id that insertDialog
 * and insertAmountEnum take.
 */
package com.talravia.wnutter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WnutterDatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "wnutter.sqlite";
	private static final int VERSION = 3;
	private static final String TABLE_USERS = "users";
	private static final String TABLE_DIALOGS = "dialogs";
	private static final String TABLE_ENUM = "enumerators";
	private static final String TABLE_OWNER = "owner";
	private static final String TABLE_MESSAGES = "messages";
	
	private static final String TAG = "WnutterDB";

	public WnutterDatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Users are keyed by their UID in _user_id, an integer primary key, so that value is also
		// the SQLite rowid.
		db.execSQL("create table " + TABLE_USERS
				+ "(_user_id integer primary key, fname TEXT, lname TEXT, img TEXT, city integer)");
		// The two counters start at 0 because insertOwner never sets them, and is_active marks the
		// rows that getOwner() returns.
		db.execSQL("create table " + TABLE_OWNER
				+ "(_owner_id integer primary key autoincrement, is_active integer, user_id references " + TABLE_USERS + "(_user_id), amount_in integer default 0, amount_out integer default 0, status_enum integer default 0"
				+ ", send_notify integer default 0, code TEXT)");
		db.execSQL("create table " + TABLE_ENUM
					+ "(_enum_id integer primary key autoincrement, owner_id references " + TABLE_USERS + "(_user_id), amount_in integer,amount_out integer, start_date integer)");
		// The composite key allows one row per user within an enumerator, which is what lets
		// insertDialog overwrite rather than add.
		db.execSQL("create table " + TABLE_DIALOGS
				+ "(enum_id references " + TABLE_ENUM + "(_enum_id), "
				+ "user_id references " + TABLE_USERS + "(_user_id), amount_in integer, amount_out integer, date_start integer, date_end integer"
						+ ", primary key (enum_id, user_id))");
		db.execSQL("create table " + TABLE_MESSAGES
				+ "(message_id integer, owner_id references " + TABLE_OWNER + "(_ower_id), "
				+ "user_id references " + TABLE_USERS + "(_user_id), date_message integer, is_out integer, is_chat integer, chat_id integer, "
				+ "chat_active TEXT, users_count integer, admin_in references "+ TABLE_USERS + "(user_id), primary key(owner_id, message_id, user_id))");

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Holds zero or one row, since _owner_id is the primary key.
	 */
	public Cursor getOwner(long owner_id){
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_OWNER 
				+ " WHERE " + "_owner_id" + " = ?",
				new String[] { String.valueOf(owner_id)});
		
		return cursor;
	}
	
	public Cursor getDialogsByEnum(long enum_id){
		Log.i("RSA", String.valueOf(enum_id) + "get dialogs");
		// The LEFT JOIN keeps dialog rows whose user is missing from users, with null user
		// columns; enum_id is concatenated into the SQL as a number rather than bound.
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_DIALOGS 
				+ " LEFT JOIN " + TABLE_USERS + " ON " + "_user_id" + " = " + "user_id"
				+ " WHERE " + " enum_id " + " = " + enum_id, null);
		
		return cursor;
	}
	
	public Cursor getEnumsByOwner(long owner){
		Log.i("RSA", String.valueOf(owner) + " - owenr");
		
		// The correlated EXISTS keeps only enumerators with at least one dialog row, so one just
		// made by insertEnum is left out until insertDialog adds to it.
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_ENUM 
				+ " WHERE EXISTS(SELECT * FROM " + TABLE_DIALOGS  + " WHERE " + "_enum_id" + " " + " = " + "enum_id" + ") AND "
				+ "owner_id" + " = " + owner, null);
		
		return cursor;
	}
	
	public Cursor getDialogs(){
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_DIALOGS 
				+ " ", null);
		
		return cursor;
	}
	
	public Cursor getEnum(long enum_id){
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_ENUM 
				+ " WHERE " + "_enum_id" + "=" + enum_id, null);
		
		return cursor;
	}
	
	public Cursor getEnums(){
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_ENUM, null);
		
		return cursor;
	}
	/**
	 * Returns every owner row with is_active = 1, or null only when no database is obtained.
	 */
	public Cursor getOwner(){
		Cursor cursor = null;
		final SQLiteDatabase db = getReadableDatabase();
		if(db != null)
				cursor = db.rawQuery("SELECT "
						+ "* "
				+ "FROM " + TABLE_OWNER + " "
				+ "WHERE is_active = 1", null);
		
		return cursor;
	}
	public void unactiveOwner(){
		Log.e("RSA", "unactive");
		final SQLiteDatabase db = getReadableDatabase();
		if(db != null)
				db.execSQL("UPDATE " + TABLE_OWNER + " "
				+ "SET is_active = 0");
	}
	
	public void deleteEnum(long enum_id){
		
		final SQLiteDatabase db = getReadableDatabase();
		if(db != null)
				db.execSQL("UPDATE " + TABLE_ENUM + " "
				+ "SET amount_in = 0, amount_out = 0 "
				+ "WHERE " + "_enum_id" + "=" + enum_id);
	}
	
	public Cursor getUsers(){
		final Cursor cursor = getReadableDatabase().rawQuery("SELECT "
				+ "* "
				+ "FROM " + TABLE_USERS, null);
		
		return cursor;
	}
	
	public long insertOwner(VkUser owner, String code){
		long status;
		
		final ContentValues cv = new ContentValues();
		cv.put("_user_id", owner.getUID());
		cv.put("fname", owner.getFirstName());
		cv.put("lname", owner.getLastName());
		cv.put("img", owner.getPhoto());
		cv.put("city", owner.getCity());
		// On success replace returns the new rowid, which equals the UID because _user_id is the
		// rowid alias; on failure it returns -1.
		status = getWritableDatabase().replace(TABLE_USERS, null, cv);
		
		// The owner row is written only if the user row succeeded. No _owner_id is supplied and no
		// other column is unique, so each successful call adds a new owner row, and the method
		// returns its _owner_id, or -1 if either write fails.
		if(status != -1) {
			ContentValues ocv = new ContentValues();
			ocv.put("is_active", 1);
			ocv.put("code", code);
			ocv.put("user_id", status);
			status = getWritableDatabase().replace(TABLE_OWNER, null, ocv);
		}
		
		return status;

}
	
	public long insertEnum(long owner_id){
		final ContentValues cv = new ContentValues();
		cv.put("owner_id", owner_id);
		// start_date is epoch milliseconds, and amount_in and amount_out stay null until
		// insertAmountEnum sets them.
		cv.put("start_date", new Date().getTime());
		
		// Returns the new _enum_id, or -1 on failure.
		long status = getWritableDatabase().replace(TABLE_ENUM, null, cv);
		return status;

}
	public void insertAmountEnum(long amount_in, long amount_out, long enum_id){
		
		final SQLiteDatabase db = getReadableDatabase();
		if(db != null)
				db.execSQL("UPDATE " + TABLE_ENUM + " "
				+ "SET amount_in=" + amount_in + ", amount_out =" + amount_out +   " WHERE _enum_id = "+ enum_id);
	

}

public long insertDialog(DialogItem dialog, long enum_id){
	
	final ContentValues cv = new ContentValues();
	cv.put("enum_id", enum_id);
	cv.put("user_id", dialog.getmUser().getUID());
	cv.put("amount_in", dialog.getmAmountMessagesIn());
	cv.put("amount_out", dialog.getmAmountMessagesOut());
	cv.put("date_start", dialog.getmStartDate());
	cv.put("date_end", dialog.getmEndDate());
	// A row with the same enum_id and user_id replaces the earlier one, so storing a dialog again
	// refreshes its counts instead of adding a row.
	long status = getWritableDatabase().replace(TABLE_DIALOGS, null, cv);
	
			return status;
	}


/**
 * Updates only the two counters; is_active, user_id and code stay. Returns the number of rows
 * changed.
 */
public long insertOwnerAmountMessage(long owner, int amount_in, int amount_out){
	
	final ContentValues cv = new ContentValues();
	cv.put("amount_in", amount_in);
	cv.put("amount_out", amount_out);
	long status = getWritableDatabase().update(TABLE_OWNER, cv, "_owner_id = ?", new String[] { String.valueOf(owner) });
	Log.i(TAG, "insert into owner amount =" + status);
	return status;
}

public void insertOwnerCode(long owner, String code){
	
	final SQLiteDatabase db = getReadableDatabase();
	if(db != null)
			db.execSQL("UPDATE " + TABLE_OWNER + " "
			+ "SET code = ? WHERE _owner_id = ?", new Object[] { code, owner });


}


	public long insertUser(VkUser user){
		
		final ContentValues cv = new ContentValues();
		cv.put("_user_id", user.getUID());
		cv.put("fname", user.getFirstName());
		cv.put("lname", user.getLastName());
		cv.put("img", user.getPhoto());
		cv.put("city", user.getCity());
		// An existing user with the same UID is overwritten with the new name, photo and city.
		long status = getWritableDatabase().replace(TABLE_USERS, null, cv);
		
		return status;
	}
	
	public long insertMessage(VkMessageItem messageItem, long owner_id) throws Exception{
		
		final ContentValues cv = new ContentValues();
		cv.put("message_id", messageItem.getId());
		cv.put("owner_id", owner_id);
		cv.put("user_id", messageItem.getUserId());
		cv.put("date_message", messageItem.getDate());
		cv.put("is_out", messageItem.getIsOut());
		cv.put("is_chat", messageItem.getIsChat());
		// Chat columns are filled only for chat messages and stay null otherwise; chat_active is
		// stored as one comma-joined string, so members 5, 7 and 9 become "5,7,9".
		if(messageItem.getIsChat()){
			cv.put("chat_id", messageItem.getChatId());
			cv.put("chat_active", TextUtils.join(",", messageItem.getChatActive()));
			cv.put("users_count", messageItem.getUsersCount());
			cv.put("admin_in", messageItem.getAdminId());
			
		}
		// owner_id, message_id and user_id together identify a message, so storing the same
		// message again overwrites its row.
		long status = getWritableDatabase().replace(TABLE_MESSAGES, null, cv);
		
		return status;
	}
	
	
	
	public long insertUsers(ArrayList<VkUser> users){	
		if(users != null){
			// Returns -1 at the first failed insert, and users written before it stay stored
			// because no transaction wraps the loop; an empty list returns 1.
			for(int i = 0; i<users.size(); i++){
				long status = insertUser(users.get(i));
				if(status == -1)
					return status;
			}
			return 1;
		}
		return -1;
	}
	
	public long insertUsers(HashMap<Integer, VkUser> users){
		if(users != null){
			long status;
			// Same results as the list version, but HashMap gives no order, so which users were
			// written before a failure can vary. The map keys are not read.
			for(Map.Entry<Integer, VkUser> entry : users.entrySet()) {
			    status = insertUser(entry.getValue());
			    if(status == -1)
			  		return status;
			}
			return 1;
		}
		return -1;
	}
}
