// Stand-in for VK's Android SDK (API client): an image to upload.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class VKUploadImage {
	private final Bitmap mImage;
	private final VKImageParameters mParameters;

	public VKUploadImage(Bitmap image, VKImageParameters parameters) {
		mImage = image;
		mParameters = parameters;
	}

	/** The image's bytes in the parameters' format. */
	public byte[] getImageData() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		mImage.compress(mParameters.format, 100, stream);
		return stream.toByteArray();
	}
}
