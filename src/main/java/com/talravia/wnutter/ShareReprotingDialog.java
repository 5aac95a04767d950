/*
 * Previews a screenshot and, on OK, shares it to the user's VK wall with a message that quotes a
 * message count. newInstance turns the bitmap into PNG bytes and stores them with the count in the
 * fragment arguments, and onCreateDialog decodes them for the preview and the upload. The share
 * takes two requests: the photo is uploaded first, then its returned ids are attached to a wall
 * post. Upload and post errors, and post success, show as toasts through mActivity.
 */
package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareReprotingDialog extends DialogFragment {

	public static final String EXTRA_AMOUNT = "com.talravia.ru/wnutter/amount";
	public static final String EXTRA_IMG = "com.talravia.ru/wnutter/img_code";

	Bitmap bmp;
	byte[] byteArray;
	ImageView imageView;
	BitmapDrawable img;
	private long mAmount;
	/**
	 * This dialog's own activity, set in newInstance and again when the dialog is created. The
	 * upload callbacks show their toasts through it rather than getActivity(), which is null once
	 * the dialog is dismissed.
	 */
	private FragmentActivity mActivity;

	private int mErrorCode;

	@Override
	@SuppressLint("InflateParams")
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Not retained, so after a configuration change the dialog and its decoded bitmap are
		// rebuilt with the activity.
		setRetainInstance(false);
		mActivity = getActivity();
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_share, null);

		// Arguments must come from newInstance, because without the image bytes byteArray.length
		// below fails.
		byteArray = getArguments().getByteArray(EXTRA_IMG);
		mAmount = getArguments().getLong(EXTRA_AMOUNT);

		// bmp is the full-size decode that gets uploaded, while the preview uses a separate scaled
		// drawable made from the same bytes.
		bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		img = new BitmapDrawable(getResources(), bmp);
		imageView = (ImageView) v.findViewById(R.id.wnutterShareImg);

		BitmapDrawable bm = PictureUtils.getScaledDrawable(getActivity(), byteArray);
		imageView.setBackgroundDrawable(bm);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.wnutter_screenshot)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int i) {
						// Uploads bmp as a PNG, not the scaled preview.
						final VKRequest request = VKApi.uploadWallPhotoRequest(
				        		new VKUploadImage(bmp, VKImageParameters.pngImage()), 0L, 0);
				        try {
				            request.executeWithListener(new VKRequest.VKRequestListener() {
								@Override
								public void onComplete(VKResponse response) {
									try {
										// Reads owner_id and id from the first uploaded photo. A
										// response without them throws JSONException, which is
										// only printed, so the user sees no toast.
										final JSONObject img_obj = response.json.getJSONArray("response").getJSONObject(0);
										// For owner_id 5 and photo id 17 the attachment is
										// "photo5_17", which links the just-uploaded photo to the
										// post.
										final VKRequest request = VKApi.wall().post(
												VKParameters.from("owner_id", img_obj.getInt("owner_id"),
														"message", "Статистика ВК от Внуттер, сообщений всего: "+WnutterApi.groupDigits(mAmount)+" http://message-stats.example",
														"attachments", "photo"+img_obj.getInt("owner_id")+"_"+img_obj.getInt("id")));
								        request.executeWithListener(new VKRequest.VKRequestListener() {
											@Override
											public void onComplete(VKResponse response) {
												Toast.makeText(mActivity, mActivity.getString(R.string.wnutter_success), Toast.LENGTH_SHORT).show();
											}
											@Override
											public void onError(VKError error) {
												Toast.makeText(mActivity, mActivity.getString(R.string.wnutter_error), Toast.LENGTH_SHORT).show();
											}    
								        });
										
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								@Override
								public void onError(VKError error) {
									Toast.makeText(mActivity, mActivity.getString(R.string.wnutter_error), Toast.LENGTH_SHORT).show();
								}
								@Override
								public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
								}
				            });
				        } catch (Exception e) {
				        	// Catches anything thrown while starting the upload request. Failures
				        	// of the request itself arrive through onError instead.
				        	Toast.makeText(mActivity, mActivity.getString(R.string.wnutter_error), Toast.LENGTH_SHORT).show();
				        }
					}
				})
				.setView(v).create();

	}

	@Override
	public void onStop() {
		// Releases the preview image whenever the dialog stops.
		PictureUtils.cleanImageView(imageView);
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * act is set directly on the new instance and not stored in the arguments, so a dialog the
	 * framework recreates gets mActivity only from onCreateDialog.
	 */
	public static ShareReprotingDialog newInstance(Bitmap img, long amount, FragmentActivity act) {
		ShareReprotingDialog dialog = new ShareReprotingDialog();

		Bundle args = new Bundle();

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		dialog.mActivity = act;
		// PNG is lossless, so the quality value 100 has no effect and the decoded bitmap keeps the
		// source pixels.
		img.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();

		args.putByteArray(EXTRA_IMG, byteArray);
		args.putLong(EXTRA_AMOUNT, amount);

		dialog.setArguments(args);
		return dialog;
	}

}
