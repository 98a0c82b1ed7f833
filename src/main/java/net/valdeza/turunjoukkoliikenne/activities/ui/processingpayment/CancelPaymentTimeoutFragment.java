/*
 * Shows a waiting screen with a title and a cancel button, and reports a tap on that button to
 * whichever CancelListener was set last. The title comes from the constructor, or, when that is
 * empty, from the "title" argument; onCreateView then writes it over the layout's title text.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.processingpayment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * The title passed to the constructor is kept only in a field and is not put into the arguments,
 * so a fragment rebuilt by the system through the no-argument constructor can only take its title
 * from the "title" argument.
 */
public class CancelPaymentTimeoutFragment extends Fragment {

    private String title = "";
    private CancelListener listener = null;

    public CancelPaymentTimeoutFragment() {
    }
    public CancelPaymentTimeoutFragment(String title) {
        this.title = title;
    }
    /**
     * Does nothing when no listener is set, so a tap before setCancelListener is lost.
     */
    private void onCancelClicked(View view) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public void setCancelListener(CancelListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getLong("timeout");
            // A title given to the constructor wins over the "title" argument.
            if (title.isEmpty()) {
                title = getArguments().getString("title", "");
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_cancel_payment_timeout, container, false);

        TextView titletxt = root.findViewById(R.id.timeouttitle);

        // An empty title leaves the text defined in the layout.
        if (!title.isEmpty()) {
            titletxt.setText(title);
        }

        Button cancelButton = root.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(CancelPaymentTimeoutFragment.this::onCancelClicked);

        return root;
    }

    public interface CancelListener {
        void onCancel();
    }
}
