/*
 * Wraps a non-cancellable Dialog that shows a header text and one OK button; tapping OK dismisses
 * it and then runs the optional listener.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.valdeza.turunjoukkoliikenne.R;

class OkDialog2 {
  public interface OnOkListener {
      void onOk();
  }
  private OnOkListener okCallback;
  private final Dialog dialog;


  public OkDialog2(Context ctx, String headerText) {
    dialog = new Dialog(ctx, R.style.AppCompatDialogStyle);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // Must come before setContentView, because requestFeature throws once content exists.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    dialog.setContentView(R.layout.dialog_app_ok);
    TextView headerTextView = dialog.findViewById(R.id.text_header);
    headerTextView.setText(headerText);

    View layoutMain = dialog.findViewById(R.id.buttonOk);
    layoutMain.setOnClickListener(view -> onOkClicked(view));
  }

  /**
   * Dismisses first, then calls the listener if one is set; with no listener, the tap only closes
   * the dialog.
   */
  private void onOkClicked(View view) {
    dialog.dismiss();
    if(okCallback != null) {
      okCallback.onOk();
    }
  }
  public void setOnOkListener(OnOkListener okCallback) {
    this.okCallback = okCallback;
  }

  public void show() { dialog.show(); }
}
