package com.talravia.wnutter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Класс, содержащий информацию о сообщении 
 */
public class VkMessageItem {
	/**
	 * Message fields; the chat fields can be read only after setIsChat(true).
	 */
	private String mId;
	private String mUserId;
	private long mDate;
	private String mIsOut;
	
	private boolean mIsChat;
	private String mChatId;
	private ArrayList<String> mChatActive = new ArrayList<String>();
	private String mUsersCount;
	private String mAdminId;
	
	/**
	 * Геттер для ID сообщения
	 */
	public String getId() {
		return mId;
	}
	
	/**
	 * Сеттер для ID сообщения
	 */
	public void setId(String id) {
		mId = id;
	}

	/**
	 * Геттер для ID пользователя, пославшего нам сообщение
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * Сеттер для ID пользователя, пославшего нам сообщение
	 */
	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * Геттер для даты посланного сообщения
	 */
	public long getDate() {
		return mDate;
	}

	/**
	 * Сеттер для даты посланного сообщения
	 */
	public void setDate(long date) {
		mDate = date;
	}

	/**
	 * Геттер для проверки получено ли сообщение или отправлено
	 */
	public String getIsOut() {
		return mIsOut;
	}

	/**
	 * Сеттер для проверки получено ли сообщение или отправлено
	 */
	public void setIsOut(String isOut) {
		this.mIsOut = isOut;
	}

	/**
	 * Геттер для проверки сообщения из чата или обычного
	 */
	public boolean getIsChat() {
		return mIsChat;
	}

	/**
	 * Сеттер для проверки сообщения из чата или обычного
	 */
	public void setIsChat(boolean isChat) {
		this.mIsChat = isChat;
	}

	/**
	 * Геттер для Id чатового сообщения
	 * @throws Exception - если нет чата, то чат Id взять нельзя (ошибка)
	 */
	public String getChatId() throws Exception {
		// Every chat getter throws when the item is not a chat, while the setters store values
		// whatever the flag is.
		if (!mIsChat) {
			throw new Exception("No chat");
		}
		
		return mChatId;
	}

	/**
	 * Сеттер для Id чатового сообщения
	 */
	public void setChatId(String chatId) {
		this.mChatId = chatId;
	}

	/**
	 * Геттер для активных чатов
	 * @throws Exception - если нет чата, то чат нельзя получить
	 */
	public ArrayList<String> getChatActive() throws Exception {
		if (!mIsChat) {
			throw new Exception("No chat");
		}
		
		// The internal list is returned, so changes made by the caller change this item.
		return mChatActive;
	}

	/**
	 * Сеттер для заполнения массива strings для активных чатов
	 */
	public void setChatActive(String chatActive) {
		// Entries are appended, never replaced: "12,34" adds "12" and "34", a second call adds
		// more, an empty string adds one empty entry, and null throws.
		String [] array = chatActive.split(",");
		Collections.addAll(mChatActive, array);
	}

	/**
	 * Геттер для количества пользователей чата (колон-во человечков)
	 * @throws Exception - если нет чата, то кол-во пользователей его взять нельзя
	 */
	public String getUsersCount() throws Exception {
		if (!mIsChat) {
			throw new Exception("No chat");
		}
		
		return mUsersCount;
	}

	/**
	 * Сеттер для количества пользователей чата
	 */
	public void setUsersCount(String usersCount) {
		this.mUsersCount = usersCount;
	}

	/**
	 * Геттер для айди админа чата
	 * @throws Exception - если нет чата, то брать нечего
	 */
	public String getAdminId() throws Exception {
		if (!mIsChat) {
			throw new Exception("No chat");
		}
		
		return mAdminId;
	}

	/**
	 * Сеттер для айди админа чата
	 */
	public void setAdminId(String adminId) {
		this.mAdminId = adminId;
	}
}
