package com.talravia.wnutter;

/**
 * Данный класс содержит константы для работы с вконтактиком 
 * (получение подпискотиков, бан-листа и прочие соискатели)
 */
public class VK_HELPER {
	/**
	 * В этом классе описаны константы для работы с методом messages.* VK API
	 */
	public class VK_METHOD_PARAM {
		/**
		 * Parameter names and values for messages.get; the out flag is sent as the string "1" or
		 * "0".
		 */
		public static final String VK_PARAM_PREVIEW_LENGTH = "preview_length";
		public static final String VK_VALUE_OUT_YES = "1"; 
		public static final String VK_VALUE_OUT_NO = "0"; 
		public static final String VK_PARAM_USER_ID = "user_ids";
		public static final String VK_PARAM_OUT = "out";
		public static final String VK_PARAM_OFFSET = "offset";
		public static final String VK_PARAM_COUNT = "count";
		public static final String VK_PARAM_FILTERS = "filters";
		public static final String VK_PARAM_TIME_OFFSET= "time_offset";
	}
	
	/**
	 * Эта константа ограничивает колличество выводимых сообщений (с 'лимитером')
	 */
	public static final int VK_MAX_AMOUNT_MESSAGE = 200;
	
	/**
	 * В этом классе описаны константы для функциональных ошибок (произошла влк, нужно действовать
	 * согласно этой ошибке)
	 */
	public class VK_ERROR {
		/**
		 * These codes are compared with the error_code field of an API error reply, so they must
		 * match the numbers the API returns.
		 */
		public static final String VK_SDK_ERROR = "error";
		public static final String VK_SDK_ERROR_CODE = "error_code";
		public static final int VK_MANY_REQUEST_ERROR = 6;
		public static final int VK_AUTHORIZATION_FAILED_ERROR = 5;
		public static final int VK_UNKNOWN_ERROR = 1;
		public static final int VK_FLOOD_ERROR = 9;
		public static final int VK_CAPTCHA_NEEDED = 14;
		public static final int VK_INTERNAL_ERROR = 10;
		public static final int VK_INVALID_USER_ID = 113;
	}
	
	/**
	 * В этом классе описаны константы для основной работы с методами vkontakte (send, request)
	 */
	public class VK_METHOD {
		public static final String VK_METHOD = "method";
		public static final String VK_METHOD_MESSAGES = "messages.get";
		public static final String VK_METHOD_PROFILES = "getProfiles";
		/**
		 * Also used as the SharedPreferences key of the stored token; its presence is what the
		 * drawer treats as logged in.
		 */
		public static final String VK_ACCESS_TOKEN = "access_token";
	}
	
	/**
	 * Base address without a trailing slash.
	 */
	public static final String VK_API_URL = "https://api.vk.com";
}
