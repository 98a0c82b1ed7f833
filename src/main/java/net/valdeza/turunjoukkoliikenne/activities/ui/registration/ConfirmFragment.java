/*
 * Final registration step: shows the phone number and email held in the shared registration view
 * model, and lets the user go back to edit either one or confirm. The host wires three listeners
 * through package-private setters. The edit icons call the phone or email listener, and the send
 * button hides the soft keyboard and then calls the confirm listener. The field texts are reloaded
 * from the view model on every resume, so edits made in other steps show up on return. The phone
 * row's visibility comes from the view model when the view is built and can be changed later
 * through setPhoneVisible.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import app.util.KeyboardUtils;

import net.valdeza.turunjoukkoliikenne.R;

public class ConfirmFragment extends RegistrationStepFragment {

    private RegistrationViewModel viewModel;

    private
    @Nullable
    PhoneEditListener phoneEditListener;
    private
    @Nullable
    EmailEditListener emailEditListener;
    private
    @Nullable
    ConfirmListener confirmListener;

    private LinearLayout phoneLayout;
    private TextView emailText;
    private TextView phoneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // Scoping the provider to the activity returns the same RegistrationViewModel instance
            // that the other registration step fragments get, which is how their entered values
            // reach this screen.
            ViewModelProvider viewModelProvider = new ViewModelProvider(fragmentActivity);
            viewModel = viewModelProvider.get(RegistrationViewModel.class);
        }
    }

    void setConfirmListener(final ConfirmListener listener) {
        this.confirmListener = listener;
    }

    void setEmailEditListener(final EmailEditListener listener) {
        this.emailEditListener = listener;
    }

    void setPhoneEditListener(final PhoneEditListener listener) {
        this.phoneEditListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_registration_fragment_confirm, container, false);

        String fragmentTitle = getResources().getString(R.string.confirm_phone_and_email);
        viewModel.getTitle().setValue(fragmentTitle);

        phoneLayout = view.findViewById(R.id.phone_layout);
        View phoneEditIcon = view.findViewById(R.id.phone_edit_icon);
        phoneEditIcon.setOnClickListener(this::onPhoneEditClicked);
        phoneText = view.findViewById(R.id.phone_edit);
        // An unset (null) value counts as hidden. Only a value identical to Boolean.TRUE, as an
        // autoboxed true is, shows the phone row.
        boolean phoneVisible = viewModel.getPhoneVisible().getValue() == Boolean.TRUE;
        setPhoneVisible(phoneVisible);

        LinearLayout emailLayout = view.findViewById(R.id.email_layout);
        final View emailEditIcon = view.findViewById(R.id.email_edit_icon);
        emailEditIcon.setOnClickListener(this::onEmailEditClicked);
        emailText = view.findViewById(R.id.email_edit);

        Button confirmButton = view.findViewById(R.id.send_verification_button);
        confirmButton.setOnClickListener(this::onSendClicked);

        return view;
    }

    private void onPhoneEditClicked(View view) {
        phoneEditListener.onPhoneEdit();
    }

    private void onEmailEditClicked(View view) {
        emailEditListener.onEmailEdit();
    }

    private void onSendClicked(View view) {
        confirm();
    }

    private void confirm() {
        // A send click that comes before the host has set a confirm listener is silently ignored.
        if (confirmListener == null || viewModel == null) {
            return;
        }

        KeyboardUtils.hideKeyboard(getActivity(), phoneLayout);

        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    /**
     * Relies on phoneLayout, which is assigned only in onCreateView, so callers must wait until
     * the view exists.
     */
    void setPhoneVisible(boolean visible) {
        phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Values are read here rather than in onCreateView so that they are current each time the
        // screen comes back to the foreground.
        String phone = viewModel.getPhone().getValue();
        phoneText.setText(phone);

        String email = viewModel.getEmail().getValue();
        emailText.setText(email);
    }

    interface EmailEditListener {
        void onEmailEdit();
    }

    interface PhoneEditListener {
        void onPhoneEdit();
    }

    interface ConfirmListener {
        void onConfirm();
    }
}
