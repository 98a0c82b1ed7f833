/*
 * Single-button counterpart of MessageDialog that uses the ok_dialog layout. Factories fill the
 * fields directly and add the fragment under TAG, and onCreateDialog reads them to set the title,
 * message and OK label. With a listener, OK reports BUTTON_POSITIVE. Any other way of closing
 * reports BUTTON_NEGATIVE from onDismiss. The fragment keeps its instance across activity
 * recreation, so the fields set by a factory survive a configuration change.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.valdeza.turunjoukkoliikenne.R;

public class OkDialog extends DialogFragment {
	/** TAG for loggings */
	private final static String TAG = OkDialog.class.getName();

	private DialogInterface.OnDismissListener dismissListener;
	private DialogInterface.OnClickListener positiveListener;

	/**
	 * resource id for title
	 */
	private int titleResId;
	/**
	 * resource id for message
	 */
	private int messageResId;
	private String title;
	private String message;
	/**
	 * true when title and message are given as text instead of resource ids
	 */
	private boolean useStrings;
	/**
	 * resource id for OK button label
	 */
	private int okButtonResId = 0;

	public static OkDialog showMessageOnly (final FragmentManager fragmentManager,
											final int titleId,
											final int msgId)
	{
		// No listener is passed, so OK only closes the dialog.
		return showWithResIds (fragmentManager, titleId, msgId, null);
	}
	public static OkDialog showWithResIds (final FragmentManager fragmentManager,
											  final int titleId,
											  final int msgId,
											  final DialogInterface.OnClickListener listener)
	{
		final var dialog = new OkDialog();
		dialog.useStrings = false;
		dialog.titleResId = titleId;
		dialog.messageResId = msgId;
		dialog.positiveListener = listener;
		try {
			final var tran = fragmentManager.beginTransaction();
			tran.add(dialog, TAG).commitAllowingStateLoss();
		} catch (final Exception e) {
			Log.e (TAG, "Exception", e);
		}
		return dialog;
	}

	/**
	 * The text is shown as the title. message stays null, so the message view is hidden.
	 */
	public static OkDialog showWithText (final FragmentManager fragmentManager,
										 final String text,
										 final DialogInterface.OnClickListener listener) {
		final var dialog = new OkDialog();
		dialog.useStrings = true;
		dialog.title = text;
		dialog.positiveListener = listener;
		try {
			final var tran = fragmentManager.beginTransaction();
			tran.add(dialog, TAG).commitAllowingStateLoss();
		} catch (final Exception e) {
			Log.e (TAG, "Exception", e);
		}
		return dialog;
	}

	/**
	 * The listener is cleared before dismiss so that onDismiss reports nothing.
	 */
	private void onOkClicked (final View v) {
		positiveListener = null;
		dismiss();
	}

	/**
	 * Reports BUTTON_POSITIVE, then clears the listener so the dismissal that follows does not
	 * also report BUTTON_NEGATIVE.
	 */
	private void onPositiveClicked (final Dialog dialog, final View v) {
		positiveListener.onClick (dialog, DialogInterface.BUTTON_POSITIVE);
		positiveListener = null;
		dismiss();
	}

	@Override
	public Dialog onCreateDialog (final Bundle savedInstanceState) {
		final Dialog dialog = new Dialog (getActivity(), R.style.AppCompatDialogStyle);
		// Only the OK button, back or an explicit dismiss can close the dialog.
		dialog.setCanceledOnTouchOutside (false);
		try {
			dialog.getWindow().setBackgroundDrawableResource (android.R.color.transparent);
			dialog.getWindow().requestFeature (Window.FEATURE_NO_TITLE);
		} catch (final Exception e) {}
		dialog.setContentView(R.layout.ok_dialog);
		int okResId = okButtonResId;
		if (okResId == 0) {
			okResId = R.string.dlg_common_button_ok;
		}
		final TextView titleView = dialog.findViewById(R.id.text_title);
		final TextView messageView = dialog.findViewById (R.id.text_message);
		// String mode: the title and the message are each hidden when they are null or empty.
		if (useStrings) {
			if (title != null && !title.isEmpty()) {
				titleView.setVisibility (View.VISIBLE);
				titleView.setText (title);
			} else {
				titleView.setVisibility (View.GONE);
			}
			if (message != null && !message.isEmpty()) {
				messageView.setVisibility (View.VISIBLE);
				messageView.setText (message);
			} else {
				messageView.setVisibility (View.GONE);
			}
		} else {
			// Resource mode: an id of 0 hides the matching view, and a failed message lookup
			// leaves the layout's own text in place.
			if (titleResId != 0) {
				titleView.setText (getResources().getString (titleResId));
			} else {
				titleView.setVisibility(View.GONE);
			}
			if (messageResId != 0) {
				try {
					messageView.setText (getResources().getString (messageResId));
				} catch (final Exception e) {}
			} else {
				messageView.setVisibility (View.GONE);
			}
			if (okButtonResId != 0) {
				okResId = okButtonResId;
			}
		}
		final String okLabel = getResources().getString (okResId);
		final Button okButton = dialog.findViewById(R.id.buttonOk);
		final Button cancelButton = dialog.findViewById (R.id.buttonCancel);
		try {
			// The cancel button is changed only in this branch, where it is hidden. With a
			// listener set, it keeps whatever state the layout gives it.
			if (positiveListener == null) {
				okButton.setOnClickListener(this::onOkClicked);
				okButton.setText(okLabel);
				cancelButton.setVisibility (View.GONE);
			} else {
				final String label = getResources().getString (okResId);
				okButton.setOnClickListener (v -> onPositiveClicked (dialog, v));
				okButton.setText (label);
			}
		} catch (final Exception e) {}
		return dialog;
	}

	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		// A retained instance is kept when the activity is recreated, so the listener and text
		// fields set by the factory are not lost.
		setRetainInstance (true);
	}

 	@Override
	public void onDismiss (final DialogInterface dlg) {
		super.onDismiss (dlg);
		if (dismissListener != null) {
			dismissListener.onDismiss (dlg);
			dismissListener = null;
		}
		// The listener is still set only if OK was not pressed, so closing any other way is
		// reported as BUTTON_NEGATIVE.
		if (positiveListener != null) {
			positiveListener.onClick (dlg, DialogInterface.BUTTON_NEGATIVE);
			positiveListener = null;
			dismiss();
		}
	}
}
