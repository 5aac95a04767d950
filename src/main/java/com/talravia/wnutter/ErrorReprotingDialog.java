package com.talravia.wnutter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

/**
 * Shows an error code in an alert. Create it through newInstance so the code lives in the arguments
 * and survives the fragment being recreated.
 */
public class ErrorReprotingDialog extends DialogFragment
{
	public final static String EXTRA_ERROR = "com.talravia.ru/wnutter/error_code";

	@SuppressLint("InflateParams") @Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState)
	{
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_error, null);

		// Reads 0 when the argument is absent.
		int error_code = getArguments().getInt(EXTRA_ERROR);

		TextView tv = (TextView) v.findViewById(R.id.error_text);
		tv.setText(String.valueOf(error_code));

		return new AlertDialog.Builder(getActivity())
				   .setTitle(R.string.wnutter_error)
				   .setPositiveButton(android.R.string.ok, null)
				   .setView(v)
				   .create();
	}

	public static ErrorReprotingDialog newInstance(int error_code)
	{
		ErrorReprotingDialog dialog = new ErrorReprotingDialog();
		Bundle args = new Bundle();
		args.putInt(EXTRA_ERROR, error_code);
		dialog.setArguments(args);
		return dialog;
	}
}
