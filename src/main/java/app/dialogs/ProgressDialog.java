/*
 * A non-cancelable loading dialog with fixed title and message strings, added under the tag
 * "ProgressDialog". dismiss is deferred until the fragment is resumed: a request that arrives
 * while paused sets a flag, and onResume replays it. Back-key releases go to a static handler that
 * relies on static fields shared by every instance. It acts only when fragmentManager and
 * backStackHandler are both set. It then pops and removes the tagged fragment and runs
 * cancelAction.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.valdeza.turunjoukkoliikenne.R;

public class ProgressDialog extends DialogFragment {
	/** set when dismissal is requested while not resumed */
	private boolean dismissPending;
	/**
	 * Shared by all instances; it runs after the back key has removed the dialog.
	 */
	private static ActionCallback cancelAction;
	private static FragmentManager fragmentManager;
	private static FragmentTransaction backStackHandler;

	public ProgressDialog () {
		dismissPending = false;
	}

	private static boolean onProgressKey (final DialogInterface dialog,
										  final int keyCode,
										  final KeyEvent event) {
		Log.e ("ProgressDialog", "onKey");
		// Only ACTION_UP is handled, so one press triggers the cancel once. The down event returns
		// false, and because the fragment is not cancelable it does not close the dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP &&
				fragmentManager != null &&
				backStackHandler != null) {
			if (cancelAction != null) {
				Log.e ("ProgressDialog", "back");
				// This looks up the tag that showProgress uses when adding the dialog.
				final Fragment f =	fragmentManager.findFragmentByTag("ProgressDialog");
				fragmentManager.popBackStack("ProgressDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				backStackHandler.remove(f);
				cancelAction.onAction();
			}
			// The back key is consumed whenever both static fields are set, even if no
			// cancelAction exists and nothing is removed.
			return true;
		}
		return false;
	}
	
	/**
	 * The "ProgressDialog" tag used here is the one onProgressKey searches for. The commit allows
	 * state loss, so showing after the state is saved does not throw.
	 */
	public static DialogFragment showProgress (final FragmentManager fm) {
		final ProgressDialog dialog = new ProgressDialog();
		fm.beginTransaction().add(dialog, "ProgressDialog").commitAllowingStateLoss();
		return dialog;
	}

	@Override
	public void dismiss() { // close/dismiss dialog
		// When not resumed, for example while the activity is paused, the request is only
		// recorded. onResume calls dismiss again, and that call reaches super.
		if (isResumed())  {
			super.dismiss();
		} else {
			dismissPending = true;
		}
	}

	@Override
	public Dialog onCreateDialog (final Bundle savedInstanceState) {
		final Dialog dialog = new Dialog (getActivity(), R.style.AppCompatDialogStyle);
		try {
			dialog.getWindow().setBackgroundDrawableResource (android.R.color.transparent);
			dialog.getWindow().requestFeature (Window.FEATURE_NO_TITLE);
		} catch (final Exception e) {}
		dialog.setOnKeyListener ((dlg, keyCode, event) ->
				ProgressDialog.onProgressKey (dlg, keyCode, event));
		dialog.setContentView (R.layout.progress_dialog);
		final TextView title = dialog.findViewById(R.id.text_header);
		// The texts are fixed resources; this class offers no way to change them.
		title.setText(R.string.dlg_loading_title);
		final TextView sub = dialog.findViewById(R.id.text);
		sub.setText(R.string.dlg_loading_message);
		return dialog;
	}

	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// Not cancelable, so back presses and outside touches do not close the dialog on their
		// own; only onProgressKey or dismiss can.
		setCancelable(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replays a close request that arrived while paused. Now that the fragment is resumed, dismiss()
		// passes it on to super.
		if (dismissPending) {
			dismiss();
		}
	}
}
