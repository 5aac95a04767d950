// Stand-in for VK's Android SDK (sign-in service, not rebuilt): tells that VK asks for a captcha.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
	private final VKError mCaptchaError;

	public VKCaptchaDialog(VKError captchaError) {
		mCaptchaError = captchaError;
	}

	public void show() {
		new AlertDialog.Builder(VKUIHelper.getTopActivity())
				.setTitle("Captcha")
				.setMessage("VK asks for a captcha: " + mCaptchaError.errorMessage)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
