/*
 * Drives the phone-activation screen. It shows a phone number and takes an activation code, which
 * is typed, confirmed with the Next button or key listener, or filled in from an SMS caught
 * through the SMS Retriever API, and hands it to PhoneActivationViewModel. The view model comes
 * from the activity scope in onCreate and must exist before onCreateView, which observes its
 * status and error LiveData to show or hide the error text. The SMS receiver is registered while
 * the view is built and unregistered in onPause.
 */
package app.activation;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import app.account.WalletSdk;
import errors.ErrorUtils;
import com.google.android.gms.tasks.Task;
import app.util.OnKeyListener;
import app.util.PhoneFormatter;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.utils.SmsReceiver;

import com.google.android.gms.auth.api.phone.SmsRetriever;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PhoneActivationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PhoneActivationFragment extends Fragment {

    /**
     * Scoped to the activity, so any fragment of that activity asking for this class gets the same
     * instance. Assigned in onCreate and dereferenced from onCreateView onward.
     */
    private PhoneActivationViewModel viewModel;
    private TextInputLayout activationCodeLayout;
    /**
     * The EditText inside activationCodeLayout; it gets the key listener and initial focus.
     */
    private EditText activationCodeInput;

    private TextView errorMessageView;

    private TextView phoneNumberView;
    /**
     * Delegates to the view model, whose value starts as an empty string rather than null.
     */
    private String getPhoneNumber() {
        return viewModel.getPhoneNumber();
    }

    /**
     * Non-null from registerSmsReceiver until onPause unregisters it and clears it.
     */
    private SmsReceiver smsReceiver;

    /**
     * The delivered value is ignored; updateErrorVisibility rereads the current value from the
     * LiveData, which is the same thing at this point.
     */
    private void onStatusChanged(Integer status) {
        this.updateErrorVisibility();
    }

    /**
     * Reads the text through the layout rather than activationCodeInput; a blank field sends
     * nothing.
     */
    private void onNextClicked(View view) {
        if (activationCodeLayout.getEditText() != null) {
            String code = activationCodeLayout.getEditText().getText().toString();
            if (!code.isEmpty()) {
                viewModel.submitActivationCode(code);
            }
        }
    }

    /**
     * Status -1 and 3 show the error text, and 2 and 5 hide it. Any other value (for example 4, 1
     * or -2) leaves the current visibility as it is, and a null status changes nothing.
     */
    private void updateErrorVisibility() {
        Integer status = viewModel.getStatusLiveData().getValue();
        if (status == null) {
            return;
        }
        switch (status) {
            case -1:
                errorMessageView.setVisibility(View.VISIBLE);
                break;

            case 2:
            case 5:
                errorMessageView.setVisibility(View.GONE);
                break;

            case 3:
                errorMessageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    private static void onSmsFailed(Exception error) {

    }

    private static void onSmsSent(Void result) {

    }


    public PhoneActivationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static PhoneActivationFragment newInstance() {
        // Passes an empty arguments bundle; the fragment reads no arguments.
        PhoneActivationFragment fragment = new PhoneActivationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        if (getActivity() == null) {
            return;
        }
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no activity yet, viewModel stays null, and the later observe calls in onCreateView
        // depend on it.
        if (getActivity() == null) {
            return;
        }
        new PhoneFormatter();

        viewModel = new ViewModelProvider(getActivity()).get(PhoneActivationViewModel.class);
    }


    /**
     * Only replaces the text, and only for a non-null error with a non-empty message. Whether the
     * text is seen is decided separately by the status observer.
     */
    private void showError(ErrorUtils.ErrorInfo error) {
        if (error != null) {
            int opStatus = error.getCode();
            String errorMessage = error.getMessage();
            if (!errorMessage.isEmpty()) {
                "setErrorMessage: ".concat(String.valueOf(opStatus)).concat(" ").concat(errorMessage);
                errorMessage = error.getMessage();
                errorMessageView.setText(errorMessage);
            }
        }
    }

    /**
     * Null or empty input is dropped before reaching the view model. Otherwise setPhoneNumber may
     * start a server update before the number is displayed.
     */
    private void showPhoneNumber(String phoneNumber) {
        if (phoneNumber == null ||  phoneNumber.isEmpty()) {
            return;
        }
        viewModel.setPhoneNumber(phoneNumber);


        phoneNumberView.setText(phoneNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_phone_activation, container, false);

        // Observers follow the view lifecycle, so they stop when the view is destroyed. The first
        // getStatusLiveData call also starts the consumer fetch in the view model.
        viewModel.getStatusLiveData().observe(getViewLifecycleOwner(), status -> this.onStatusChanged(status));

        viewModel.getErrorLiveData().observe(getViewLifecycleOwner(), errorInfo -> this.showError(errorInfo));

        // Registered before codeInput is looked up; the SMS listener checks codeInput for null
        // when a message arrives, not now.
        registerSmsReceiver();

        activationCodeLayout = fragmentView.findViewById(R.id.edActivationCode);
        // A separate EditText from activationCodeInput; only SMS text is written into it.
        codeInput = fragmentView.findViewById(R.id.editTextCode);

        phoneNumberView = fragmentView.findViewById(R.id.phone_number_display);
        // For example, on first creation the view model holds "", so the session token is shown.
        // setPhoneNumber then stores it but returns before any request, because the value equals
        // the token.
        String localPhoneNumber = getPhoneNumber();

        showPhoneNumber(localPhoneNumber.isEmpty()?
                WalletSdk.getInstance().getConsumerSession().getState().getToken():
                localPhoneNumber);

        errorMessageView = fragmentView.findViewById(R.id.phone_error_message);
        // Starts empty and hidden until a status or error update arrives.
        errorMessageView.setText("");
        errorMessageView.setVisibility(View.GONE);

        if (activationCodeLayout.getEditText() != null) {
            activationCodeInput = activationCodeLayout.getEditText();
        }

        // Submits the same way as the Next button, reading the layout's text on each key event.
        activationCodeInput.setOnKeyListener(new OnKeyListener() {

            @Override
            public void onKey(View view) {
                if (activationCodeLayout.getEditText() != null) {
                    String code = activationCodeLayout.getEditText().getText().toString();

                    if (!code.isEmpty()) {
                        viewModel.submitActivationCode(code);
                    }
                }
            }
        });
        activationCodeInput.requestFocus();

        Button nextButton = fragmentView.findViewById(R.id.btnNext);

        nextButton.setOnClickListener(view -> this.onNextClicked(view));
        return fragmentView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Exceptions from unregistering, such as for a receiver that was never registered, are
        // swallowed. In that case smsReceiver keeps its value.
        if (smsReceiver != null) {
            try {
                if (getActivity() == null) {
                    return;
                }
                getActivity().unregisterReceiver(smsReceiver);
                smsReceiver = null;
            } catch (Exception ex) {
            }
        }

    }

    private EditText codeInput;


    /**
     * The listener puts the whole SMS message into codeInput and submits it unchanged as the
     * activation code. Registration uses SmsRetriever.SEND_PERMISSION, so only senders holding
     * that permission can deliver the SMS_RETRIEVED broadcast, and startSmsRetriever then begins
     * waiting for one message. Any exception during setup is caught and ignored.
     */
    private void registerSmsReceiver() {
        try {
            smsReceiver = new SmsReceiver();

            smsReceiver.setListener(new SmsReceiver.SmsListener() {
                @Override
                public void onSmsReceived(String message) {
                    if (codeInput != null) {
                        codeInput.setText(message);
                    }
                    if (viewModel != null) {
                        viewModel.submitActivationCode(message);
                    }
                }

                @Override
                public void onTimeout() {
                }

                @Override
                public void onError(String error) {
                }
            });

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");


            // Without an activity the receiver object is created but neither registered nor
            // started.
            if (getActivity() == null) {
                return;
            }
            ContextCompat.registerReceiver(getActivity(), smsReceiver, filter, SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
            Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();
            // Both task callbacks are empty; the receiver's listener is the only path by which an
            // SMS is handled.
            task.addOnSuccessListener(PhoneActivationFragment::onSmsSent);
            task.addOnFailureListener(PhoneActivationFragment::onSmsFailed);
        } catch (Exception ex) {
            "Exception ".concat(String.valueOf(ex));
        }


    }
}
