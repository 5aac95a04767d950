// Stand-in for VK's Android SDK (API client): how an uploaded image is encoded.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKImageParameters {
	public final Bitmap.CompressFormat format;

	private VKImageParameters(Bitmap.CompressFormat format) {
		this.format = format;
	}

	public static VKImageParameters pngImage() {
		return new VKImageParameters(Bitmap.CompressFormat.PNG);
	}
}
