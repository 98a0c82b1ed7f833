/*
 * Static factories create a MessageDialog, fill its fields directly and add it to the given
 * FragmentManager under TAG. The fields hold the title and message as resource ids or strings,
 * optional button-label ids and a click listener. onCreateDialog later reads those fields to fill
 * the message_dialog layout. With no listener, only an OK button shows and it simply closes the
 * dialog. With a listener, OK and Cancel report BUTTON_POSITIVE and BUTTON_NEGATIVE to that one
 * listener, which is then cleared. onDismiss reports BUTTON_NEGATIVE if the listener is still set,
 * so any other way of closing counts as a cancel.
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

public class MessageDialog extends DialogFragment {
	/** TAG pour loggings */
	private final static String TAG = MessageDialog.class.getName();
	/** listener de fermeture */
	private DialogInterface.OnDismissListener dismissListener;
	/**
	 * Receives both button results. Null selects single-button mode, and it is cleared after each
	 * report so that a choice is reported at most once.
	 */
	private DialogInterface.OnClickListener positiveListener;
	/** ressource id pour le titre */
	private int titleResId;
	/** ressource id pour le message */
	private int messageResId;
	/** titre */
	private String title;
	/** message */
	private String message;
	/** true : titre et message en texte, sinon en ressources */
	private boolean useStrings;
	/** ressource id pour le label du bouton positif */
	private int okButtonResId = 0;
	/** ressource id pour le label du bouton négatif */
	private int cancelButtonResId = 0;

	/**
	 * No listener is passed, so the dialog shows only an OK button.
	 */
	public static MessageDialog showMessage (final FragmentManager fragmentManager,
											 final int titleId,
											 final int msgId)
	{
		return showMessageWithListener (fragmentManager, titleId, msgId, null);
	}

	/**
	 * An okId or cancelId of 0 falls back to the common OK or Cancel label in onCreateDialog.
	 */
	public static MessageDialog showMessageWithButtons (final FragmentManager fragmentManager,
														final int titleId,
														final int msgId,
														final int okId,
														final int cancelId,
														final DialogInterface.OnClickListener listener)
	{
		final var dialog = new MessageDialog();
		dialog.useStrings = false;
		dialog.titleResId = titleId;
		dialog.messageResId = msgId;
		dialog.okButtonResId = okId;
		dialog.cancelButtonResId = cancelId;
		dialog.positiveListener = listener;
		try {
			final var tran = fragmentManager.beginTransaction();
			// Committing with state loss allows the dialog to be shown even after the activity has
			// saved its state. Any failure is only logged, and the dialog object is still returned
			// even though it was never added.
			tran.add(dialog, TAG).commitAllowingStateLoss();
		} catch (final Exception e) {
			Log.e (TAG, "Exception", e);
		}
		return dialog;
	}

	public static MessageDialog showMessageWithListener (final FragmentManager fragmentManager,
														 final int titleId,
														 final int msgId,
														 final DialogInterface.OnClickListener listener)
	{
		final var dialog = new MessageDialog();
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
	 * titleResId 0 makes onCreateDialog hide the title view.
	 */
	public static MessageDialog showMessageWithOkListener (final FragmentManager fragmentManager,
														   final int msgId,
														   final DialogInterface.OnClickListener listener)
	{
		final MessageDialog dialog = new MessageDialog();
		dialog.useStrings = false;
		dialog.titleResId = 0;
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

	public static MessageDialog showStrings (final FragmentManager fragmentManager,
											 final String title,
											 final String msg) {
		return showStringsWithListener (fragmentManager, title, msg, null);
	}

	/**
	 * Like showStringsWithListener, but with custom button labels; 0 for either label id means the
	 * default label.
	 */
	public static MessageDialog showStringsWithButtons (final FragmentManager fragmentManager,
														final String title,
														final String msg,
														final int okId,
														final int cancelId,
														final DialogInterface.OnClickListener listener) {
		final MessageDialog dialog = new MessageDialog();
		dialog.useStrings = true;
		dialog.title = title;
		dialog.message = msg;
		dialog.okButtonResId = okId;
		dialog.cancelButtonResId = cancelId;
		dialog.positiveListener = listener;
		try {
			final var tran = fragmentManager.beginTransaction();
			tran.add(dialog, TAG).commitAllowingStateLoss();
		} catch (final Exception e) {
			Log.e (TAG, "Exception", e);
		}
		return dialog;
	}

	public static MessageDialog showStringsWithListener(final FragmentManager fragmentManager,
														  final String title,
														  final String msg,
														  final DialogInterface.OnClickListener listener) {
		final MessageDialog dialog = new MessageDialog();
		dialog.useStrings = true;
		dialog.title = title;
		dialog.message = msg;
		dialog.positiveListener = listener;
		try {
			final var tran = fragmentManager.beginTransaction();
			tran.add(dialog, TAG).commitAllowingStateLoss();
		} catch (final Exception e) {
			Log.e (TAG, "Exception", e);
		}
		return dialog;
	}

	public static MessageDialog showTaggedStrings (final FragmentManager fragmentManager,
												   final String title,
												   final String msg,
												   final DialogInterface.OnClickListener listener,
												   final String tag) {
		final MessageDialog dialog = new MessageDialog();
		dialog.useStrings = true;
		dialog.title = title;
		dialog.message = msg;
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
	 * The listener is cleared before dismiss so that onDismiss does not report a cancel afterward.
	 */
	private void onDefaultClicked (final View v) {
		positiveListener = null;
		dismiss();
	}

	private void onPositiveClicked (final Dialog dialog, final View v)
	{
		// The listener is called before it is cleared. Clearing it before dismiss stops onDismiss
		// from sending a second, BUTTON_NEGATIVE result.
		positiveListener.onClick (dialog, DialogInterface.BUTTON_POSITIVE);
		positiveListener = null;
		dismiss();
	}

	private void onNegativeClicked (final Dialog dialog, final View v)
	{
		// The Cancel button reports to the same listener as OK, told apart only by the
		// BUTTON_NEGATIVE code.
		positiveListener.onClick (dialog, DialogInterface.BUTTON_NEGATIVE);
		positiveListener = null;
		dismiss();
	}

	/**
	 * The listener is called once, from onDismiss, and then dropped.
	 */
	public void setOnDismissListener (final DialogInterface.OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Creates and adds a new dialog with no listener through showTaggedStrings; the fields of the
	 * instance it is called on are not used.
	 */
	public MessageDialog showTagged (final String title,
									 final String msg,
									 final String tag,
									 final FragmentManager fragmentManager) {
		return showTaggedStrings (fragmentManager, title, msg, null, tag);
	}

	@Override
	public Dialog onCreateDialog (final Bundle savedInstanceState) {
		final Dialog dialog = new Dialog (getActivity(), R.style.AppCompatDialogStyle);
		// With outside touches ignored, the dialog closes only through its buttons, back or
		// dismiss.
		dialog.setCanceledOnTouchOutside (false);
		// If the window is missing or the feature request fails, the exception is swallowed and
		// the dialog keeps the theme's defaults.
		try {
			dialog.getWindow().setBackgroundDrawableResource (android.R.color.transparent);
			dialog.getWindow().requestFeature (Window.FEATURE_NO_TITLE);
		} catch (final Exception e) {}
		dialog.setContentView(R.layout.message_dialog);
		// A label id of 0 means no override. For example, okButtonResId 0 resolves to
		// dlg_common_button_ok, while a nonzero id is used as given.
		int okResId = okButtonResId;
		if (okResId == 0) {
			okResId = R.string.dlg_common_button_ok;
		}
		int cancelResId = cancelButtonResId;
		if (cancelResId == 0) {
			cancelResId = R.string.dlg_common_button_cancel;
		}
		final TextView titleView = dialog.findViewById (R.id.text_title);
		final TextView messageView = dialog.findViewById (R.id.text_message);
		// String mode: the title is hidden when it is null or empty, and the message is set as
		// given even if it is null.
		if (useStrings) {
			if (title != null && !title.isEmpty()) {
				titleView.setVisibility (View.VISIBLE);
				titleView.setText (title);
			} else {
				titleView.setVisibility (View.GONE);
			}
			messageView.setText (message);
		} else {
			// Resource mode: a title id of 0 hides the title. A message id of 0 leaves the
			// layout's own text, and a failed lookup is ignored.
			if (titleResId != 0) {
				titleView.setText (getResources().getString (titleResId));
			} else {
				titleView.setVisibility (View.GONE);
			}
			if (messageResId != 0) {
				try {
					messageView.setText (getResources().getString (messageResId));
				} catch (final Exception e) {}
			}
			// Applies the same override as the defaults above, so the resulting ids do not change.
			if (okButtonResId != 0) {
				okResId = okButtonResId;
			}
			if (cancelButtonResId != 0) {
				cancelResId = cancelButtonResId;
			}
		}
		// okResId and cancelResId are nonzero here because of the fallbacks above.
		final String okLabel = getResources().getString (okResId);
		final Button okButton = dialog.findViewById(R.id.buttonOk);
		final Button cancelButton = dialog.findViewById (R.id.buttonCancel);
		cancelButton.setText (getResources().getString (cancelResId));
		try {
			// Exceptions raised while wiring the buttons are swallowed, so the dialog is still
			// returned.
			if (positiveListener == null) {
				// Single-button mode: OK only closes the dialog, and Cancel is hidden.
				okButton.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick (final View v) {
						onDefaultClicked (v);
					}
				});
				okButton.setText (okLabel);
				cancelButton.setVisibility (View.GONE);
			} else {
				final String label = getResources().getString (okResId);
				// Two-button mode: each button reports its result to positiveListener and then
				// closes the dialog.
				okButton.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick (final View v) {
						onPositiveClicked (dialog, v);
					}
				});
				okButton.setText (label);

				final String label2 = getResources().getString (cancelResId);
				cancelButton.setOnClickListener (new View.OnClickListener() {
					@Override
					public void onClick (final View v) {
						onNegativeClicked (dialog, v);
					}
				});
				cancelButton.setText (label2);
			}
		} catch (final Exception e) {}
		return dialog;
	}

    @Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}

 	@Override
	public void onDismiss (final DialogInterface dlg) {
		// The superclass runs first; the callbacks come after.
		super.onDismiss (dlg);
		try {
			if (dismissListener != null) {
				dismissListener.onDismiss (dlg);
				dismissListener = null;
			}
            // A listener that is still set means no button reported a result, for example after a
            // back press, so the close is reported as BUTTON_NEGATIVE.
            if (positiveListener != null) {
                positiveListener.onClick (dlg, DialogInterface.BUTTON_NEGATIVE);
                positiveListener = null;
				// The listener is cleared before this call, so if onDismiss is entered again it
				// finds no listener and stops.
				dismiss();
            }
		} catch (final Exception e) {
			// Exceptions thrown by either listener are logged rather than passed to the framework.
			Log.e (TAG, "exception onDismiss", e);
        }
	}
}
