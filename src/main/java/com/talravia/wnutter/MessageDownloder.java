/*
 * Downloads text for keyed requests on a background looper thread and gives each result to a
 * listener through the caller's response handler. queueMessage records the latest url per token
 * and posts a message to this thread. handleRequest fetches that url, and the response handler
 * checks the map again before it delivers. clearQueue drops both pending messages and entries.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessageDownloder <Token> extends HandlerThread  {
	private static final String TAG = "ThumbnailDownloder";
	
	private static final int MESSAGE_DOWNLOAD = 0;
	
	private Handler mHandler;
	/**
	 * Synchronized because queueMessage and clearQueue write it on the caller's thread while
	 * handleRequest reads it on this thread.
	 */
	Map<Token, String> requestMap = Collections.synchronizedMap(new HashMap<Token, String>());
	private Handler mResponseHandler;
	Listener<Token> mListener;
	
	public void setListener(Listener<Token> listener) {
		mListener = listener;
	}
	
	public interface Listener<Token> {
		void onMessageDownloaded(Token token, String message, String url);
	}
	
	public MessageDownloder(Handler response_handler) {
		super(TAG);
		
		mResponseHandler = response_handler;
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {
		// queueMessage and clearQueue use this handler, so they must be called only after the
		// looper is prepared.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message  message) {
				if (message.what == MESSAGE_DOWNLOAD) {
					@SuppressWarnings("unchecked")
					Token token = (Token)message.obj;
					handleRequest(token);
				}
			}
		};
	}
	
	private void handleRequest(final Token token) {
		final String url = requestMap.get(token);
		if (url != null) {
			String data = null;
			try {
				WnutterFetch fetch = new WnutterFetch();
				data = fetch.getUrlData(url);
				
				// A null body, like an IOException, leaves the entry in the map and gives no
				// callback.
				if (data != null) {
					final String message = data;
					mResponseHandler.post( new Runnable() {
						@Override
						public void run()	{
							// deliver only if the request was not replaced meanwhile
							if (requestMap.get(token) == url) {
								requestMap.remove(token);
								// Called without a null check, so setListener must come before any
								// download completes.
								mListener.onMessageDownloaded(token, message, url);
							}
						}
					});
				}
				
			} catch (IOException e) {}
		}
	}
	
	public void queueMessage(Token token, String url) {
		requestMap.put(token, url);
		mHandler.obtainMessage(MESSAGE_DOWNLOAD, token).sendToTarget();
	}
	
	public void clearQueue() {
		mHandler.removeMessages(MESSAGE_DOWNLOAD);
		requestMap.clear();
	}
	
}
