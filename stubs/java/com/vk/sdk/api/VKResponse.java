// Stand-in for VK's Android SDK (API client): an API answer.
package com.vk.sdk.api;

import org.json.JSONObject;

public class VKResponse {
	public JSONObject json;
}
