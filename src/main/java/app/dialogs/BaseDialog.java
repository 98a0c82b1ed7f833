/*
 * Base class for dialog fragments that show a subclass-chosen layout in a styled window with no
 * title. Each call to onCreateDialog first starts a background timer that closes the fragment on
 * the UI thread eight seconds later. It then builds the window, installs a key listener that
 * swallows the back key and sets the content. Subclasses supply only the layout through
 * getLayoutResId.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import net.valdeza.turunjoukkoliikenne.R;

public abstract class BaseDialog extends DialogFragment {

	/**
	 * Called on every onCreateDialog to pick the content layout, so it must return a valid layout
	 * id each time.
	 */
	abstract protected int getLayoutResId();

	@Override
	public Dialog onCreateDialog (final Bundle savedInstanceState) {
		// The eight-second countdown starts here, before the dialog exists, so it measures from
		// each creation of the dialog and not from when it appears.
		new DelayedDismissThread().start();
		final Dialog dialog = new Dialog (getActivity(), R.style.AppCompatDialogStyle);
		setBackKeyListener (dialog);
		// Window features must be requested before setContentView; Android throws if the order is
		// reversed.
		dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
		DialogWindowHelper.configureDialogWindow (dialog);
		dialog.setContentView (getLayoutResId());
		// Runs after setContentView, so the content view exists when the status bar is hidden.
		DialogWindowHelper.hideStatusBar (dialog);
		return dialog;
	}

	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}

	/**
	 * Matches any back-key event, down or up, so the listener consumes every back press and the
	 * user cannot close the dialog with back. Other keys return false and get default handling;
	 * dlg and event do not affect the result.
	 */
	private static boolean isBackKey (final DialogInterface dlg,
									  final int keyCode,
									  final KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK;
	}

	void setBackKeyListener (final Dialog dialog) {
		dialog.setOnKeyListener ((dlg, keyCode, event) ->
				BaseDialog.isBackKey (dlg, keyCode, event));
	}

	/** Dismisses the dialog on the UI thread after 8 seconds. */
	protected class DelayedDismissThread extends Thread {
		/**
		 * Captures the enclosing fragment so the thread can reach its activity when the sleep
		 * ends.
		 */
		private final DialogFragment dialog = BaseDialog.this;

		protected DelayedDismissThread () {
		}

		@Override
		public void run() {
			try {
				// If the sleep is interrupted, the stack trace is printed and the dismissal below
				// still runs early.
				Thread.sleep (8000);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			if (dialog != null) {
				// getActivity returns null once the fragment is detached, and in that case nothing
				// is dismissed.
				final Activity activity = dialog.getActivity();
				if (activity != null) {
					// The dismissal is posted to the UI thread because fragment changes may not
					// run on this worker thread. The state-loss variant avoids an exception if the
					// activity has already saved its state.
					activity.runOnUiThread (dialog::dismissAllowingStateLoss);
				}
			}
		}
	}
}
