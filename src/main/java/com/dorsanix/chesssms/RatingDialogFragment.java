/*
 * Builds a two-button AlertDialog asking for a rating and hands each button click to the activity
 * the fragment is attached to, passing the fragment itself. onAttach stores that activity as the
 * listener, so it must run before either button can be clicked. The cast in onAttach throws
 * ClassCastException for a host that does not implement RatingDialogListener, so the failure shows
 * at attach time rather than at the first click.
 */
package com.dorsanix.chesssms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks the user to rate the app. Both answers go to the hosting activity, which must implement
 * RatingDialogListener.
 */
public class RatingDialogFragment extends DialogFragment {

	public interface RatingDialogListener {
		public void onDialogPositiveClick(DialogFragment dialog);
		public void onDialogNegativeClick(DialogFragment dialog);
	}

	private RatingDialogListener _listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_listener = (RatingDialogListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.menu_rating)
			.setMessage(R.string.rating_message)
			.setPositiveButton(R.string.rating_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_listener.onDialogPositiveClick(RatingDialogFragment.this);
				}
			})
			.setNegativeButton(R.string.rating_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					_listener.onDialogNegativeClick(RatingDialogFragment.this);
				}
			})
			.create();
	}
}
