package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Класс загрузчика изображений. Запускается в отдельном потоке (наследуем HandlerThread).
 * Генерирует изображения и передает их главному потоку, не мешая ему выполнять свою работу
 * @param <Token> - параметр дженерика, токен, используемый в качестве уникального идентификатора отложенной загрузки
 */
public class ThumbnailDownloder<Token> extends HandlerThread {
	private final LruCache<String, Bitmap> mCache;
	
	private static final String TAG = "ThumbnailDownloder";
	private static final int MESSAGE_DOWNLOAD = 0;
	/**
	 * In bytes of bitmaps.
	 */
	private static final int CACHE_SIZE = 8 * 1024 * 1024;
	
	private Handler mHandler;
	private Handler mResponseHandler;
	Listener<Token> mListener;

	/**
	 * Written on the caller's thread and read on this thread and on the response thread, so access
	 * is synchronized.
	 */
	Map<Token, String> requestMap = 
			Collections.synchronizedMap(new HashMap<Token, String>());
	
	/**
	 * Конструктор класса загрузчика. Получает в качестве параметра отвечающего за работу
	 * в главном потоке обработчика. Добавляем супперклассу uniq-стринг. Создаем кэш 
	 * изображений размером CACHE_SIZE
	 * @param response_handler - обработчик главного потока
	 */
	public ThumbnailDownloder(Handler response_handler) {
		// The tag becomes the name of the thread.
		super(TAG);
		mResponseHandler = response_handler;
		mCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * Интерфейс для обработки загруженных изображений
	 * @param <Token> - параметр дженерика, токен, используемый в качестве уникального идентификатора отложенной загрузки	
	 */
	public interface Listener<Token> {
		void onThumbnailDownloaded(Token token, Bitmap thumbnail, String url);
	}

	/**
	 * Сеттер обработчика событий (интерфейс)
	 */
	public void setListener(Listener<Token> listener) {
		mListener = listener;
	}

	/**
	 * Переопределяем метод onLooperPrepared (срабатывает в момент когда новый поток создает Looper).
	 * Создаем обработчик, переопределяем метод handleMessage (если обработчик принимает сообщение на загрузку, 
	 * то вызываем метод handleRequest).
	 */
	@SuppressLint("HandlerLeak")
	@Override
	protected void onLooperPrepared() {
		// mHandler is set only once the looper is ready; queueThumbnail and clearQueue use it, so
		// they must be called only after that point.
		mHandler = new Handler() {

			public void handleMessage(Message mes) {
				if (mes.what == MESSAGE_DOWNLOAD) {
					@SuppressWarnings("unchecked")
					Token token = (Token) mes.obj;
					handleRequest(token);
				}
			}

		};
	}

	/**
	 * Если нам дали токен, вытаскиваем по нему из map ссылку. Сначала проверяем кэш.
	 * Если этот URL'a нет в кэше, загружаем изображение в поток вызывающий метод. Будие  изображение
	 * загружено, берем это изображение из массива байт, передаем это изображение обработчику (run и post)
	 */
	private void handleRequest(final Token token) {
		final String url = requestMap.get(token);

		// No URL means the request was cleared or already answered.
		if (url == null) {
			return;
		}

		try {
			synchronized (mCache) {
				final Bitmap bitmap;
				
				if (mCache.get(url) != null) {
					bitmap = mCache.get(url);
				} else {
					byte[] bitmapByte = new WnutterFetch().getUrlByte(url);
					
					// A failed fetch, or bytes that are not an image, post nothing, so the
					// listener is never called for this token.
					if (bitmapByte == null) {
						return;
					}
					
					bitmap = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
					if (bitmap == null) {
						return;
					}
					mCache.put(url, bitmap);
				}
				
				mResponseHandler.post(new Runnable() {
					public void run() {
						// The result is delivered only if the token still maps to this same URL
						// string; a token requeued for another URL in the meantime gets nothing
						// from this request.
						if (requestMap.get(token) != url) {
							return;
						}
						// The entry is removed before the listener runs, so a later request for
						// the same token starts fresh.
						requestMap.remove(token);
						mListener.onThumbnailDownloaded(token, bitmap, url);
					}
				});
			}
		} catch (IOException e) {}

	}

	/**
	 * Помещаем в мэп токен и ссылку. Отправляем сообщение на загрузку и передаем 
	 * этому сообщению созданный токен
	 */
	public void queueThumbnail(Token token, String url) {
		requestMap.put(token, url);
		mHandler.obtainMessage(MESSAGE_DOWNLOAD, token).sendToTarget();
	}
	
	/**
	 * Функция очистки сообщений и мэпа
	 */
	public void clearQueue() {
		// Drops pending downloads; results already posted find no entry and are discarded.
		mHandler.removeMessages(MESSAGE_DOWNLOAD);
		requestMap.clear();
	}
}
