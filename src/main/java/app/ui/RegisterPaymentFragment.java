/*
 * Screen with three buttons. Register opens RegistrationActivity, login opens AppStartActivity
 * with the extra "appStartActivityNextStage" set to 13, and back triggers the activity's back
 * handling. onCreateView inflates the layout and can hide the logo through a feature flag. The
 * other lifecycle overrides only call super.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.registration.RegistrationActivity;

import config.FeatureFlags;

public class RegisterPaymentFragment extends Fragment {

    private void onRegisterClick(View v) {
        openRegistration();
    }

    private void onLoginClick(View v) {
        openAppStart();
    }

    private void onBackClick(View v) {
        goBack();
    }

    /**
     * The argument bundle is empty, and this fragment reads no arguments.
     */
    public static RegisterPaymentFragment newInstance() {
        RegisterPaymentFragment fragment = new RegisterPaymentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void goBack() {
        getActivity().onBackPressed();
    }

    public void openAppStart() {
        Intent intent = new Intent(getActivity(), AppStartActivity.class);
        // The receiving activity defines what this stage number means.
        intent.putExtra("appStartActivityNextStage", 13);
        startActivity(intent);
    }

    public void openRegistration() {
        Intent intent = new Intent(getActivity(), RegistrationActivity.class);
        startActivity(intent);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them, for
     * example after a configuration change.
     */
    public RegisterPaymentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register_for_more_payment_methods,
                container, false);
        // When the flag is enabled, the logo becomes INVISIBLE, which unlike GONE keeps its space
        // in the layout.
        if(FeatureFlags.getInstance().isEnabled("SHOW_MILAFEN_LOGO_IN_SETTINGS"))
            ((ImageView) view.findViewById(R.id.milafenLogo)).setVisibility(View.INVISIBLE);
        Button registerButton = (Button) view.findViewById(R.id.register_button);
        Button loginButton = (Button) view.findViewById(R.id.login_button);
        Button backButton = (Button) view.findViewById(R.id.back_button);
        // Each listener forwards to a small handler that calls a public navigation method, so
        // callers can also use those methods directly.
        registerButton.setOnClickListener(v -> onRegisterClick(v));

        loginButton.setOnClickListener(v -> onLoginClick(v));

        backButton.setOnClickListener(v -> onBackClick(v));

        return view;
    }

}
