package com.talravia.wnutter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Данный класс содержит информацию о пользователе, в котором хранится информация
 * об uid'e польтзователя, его имени, фамилии, фотографии и городе
 */
public class VkUser {
	/**
	 * Keys shared by the JSON constructor and toJSON, so the output of one can be read by the
	 * other.
	 */
	public static final String JSON_UID = "uid";
	public static final String JSON_FNAME = "fname";
	public static final String JSON_LNAME = "lname";
	public static final String JSON_PHOTO = "photo";
	public static final String JSON_CITY = "city";
	
	protected int mUID;
	protected String mFirstName;
	protected String mLastName; 
	protected String mPhoto;
	protected int mCity;
	
	/**
	 * Leaves the ids at 0 and the strings null.
	 */
	public VkUser() {
		
	}
	
	public int getCity() {
		return mCity;
	}

	public void setCity(int city) {
		this.mCity = city;
	}

	/**
	 * JSON-конструктор, помогающий создавать объект, расшифровывая json-обьект из строки
	 * @param json - строка с json-обьектом
	 * @throws JSONException - ошибка плохого валидирования 
	 */
	public VkUser(String json) throws JSONException {
		// All five keys must be present; getInt also fails on values that are not numbers, and any
		// failure throws JSONException.
		JSONObject obj = new JSONObject(json);
		mUID = obj.getInt(JSON_UID);
		mFirstName = obj.getString(JSON_FNAME);
		mLastName = obj.getString(JSON_LNAME);
		mPhoto = obj.getString(JSON_PHOTO);
		mCity = obj.getInt(JSON_CITY);
	}
	
	/**
	 * Функция переоборудования данных из класса в json-обьект
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException {
		// org.json drops a key whose value is null, so a user with a null name or photo cannot be
		// read back by the JSON constructor.
		JSONObject obj = new JSONObject();
		
		obj.put(JSON_UID, mUID);
		obj.put(JSON_FNAME, mFirstName);
		obj.put(JSON_LNAME, mLastName);
		obj.put(JSON_PHOTO, mPhoto);
		obj.put(JSON_CITY, mCity);
		
		return obj;
	}

	public int getUID() {
		return mUID;
	}

	public void setUID(int uID) {
		this.mUID = uID;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	public String getPhoto() {
		return mPhoto;
	}

	public void setPhoto(String photo) {
		this.mPhoto = photo;
	}
}
