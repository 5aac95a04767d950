package com.talravia.wnutter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class PictureUtils {

	/**
	 * Decodes the image scaled down by a power of two until it fits the activity's screen.
	 */
	public static BitmapDrawable getScaledDrawable(Activity a, byte[] image) {
		DisplayMetrics metrics = a.getResources().getDisplayMetrics();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, options);

		int inSampleSize = 1;
		while (options.outWidth / inSampleSize > metrics.widthPixels
				|| options.outHeight / inSampleSize > metrics.heightPixels) {
			inSampleSize *= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
		return new BitmapDrawable(a.getResources(), bitmap);
	}

	/**
	 * Recycles the bitmap that the view shows as its background and clears the background.
	 */
	@SuppressWarnings("deprecation")
	public static void cleanImageView(ImageView imageView) {
		Drawable background = imageView.getBackground();
		if (!(background instanceof BitmapDrawable)) {
			return;
		}
		((BitmapDrawable) background).getBitmap().recycle();
		imageView.setBackgroundDrawable(null);
	}
}
