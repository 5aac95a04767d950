// Stand-in for VK's Android SDK (API client): an error's code and message.
package com.vk.sdk.api;

public class VKError {
	/** The sign-in was refused or cancelled. */
	public static final int VK_CANCELED = -102;
	/** The request did not reach VK or its answer could not be read. */
	public static final int VK_REQUEST_HTTP_FAILED = -105;

	public final int errorCode;
	public final String errorMessage;

	public VKError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "VKError (" + errorCode + "): " + errorMessage;
	}
}
