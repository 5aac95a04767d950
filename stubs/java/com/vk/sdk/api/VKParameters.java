// Stand-in for VK's Android SDK (API client): a request's parameters.
package com.vk.sdk.api;

import java.util.LinkedHashMap;

public class VKParameters extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	/** Takes keys and values in turn: from("owner_id", 5, "message", "text"). */
	public static VKParameters from(Object... args) {
		VKParameters parameters = new VKParameters();
		for (int i = 0; i + 1 < args.length; i += 2) {
			parameters.put(String.valueOf(args[i]), args[i + 1]);
		}
		return parameters;
	}
}
