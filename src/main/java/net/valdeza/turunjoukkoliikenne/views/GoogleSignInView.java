package net.valdeza.turunjoukkoliikenne.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * "Sign in with Google" button. prepareSignIn registers for the sign-in screen's result in the
 * given registry; a click opens Google's sign-in screen, and its result reaches the listener as
 * the signed-in account, or null when sign-in failed or was cancelled.
 */
public class GoogleSignInView extends FrameLayout {

    public interface OnGoogleSignInCompleteListener {
        void onComplete(GoogleSignInAccount account);
    }

    private OnGoogleSignInCompleteListener listener;
    private ActivityResultRegistry registry;
    private ActivityResultLauncher<Intent> launcher;

    public GoogleSignInView(Context context) {
        this(context, null);
    }

    public GoogleSignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button button = new Button(context);
        button.setText(R.string.google_sign_in);
        button.setOnClickListener(v -> signIn());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnGoogleSignInCompleteListener(OnGoogleSignInCompleteListener listener) {
        this.listener = listener;
    }

    public void setResultRegistry(ActivityResultRegistry registry) {
        this.registry = registry;
    }

    public void prepareSignIn() {
        if (registry != null && launcher == null) {
            launcher = registry.register("google_sign_in_" + System.identityHashCode(this),
                    new ActivityResultContracts.StartActivityForResult(), this::onSignInResult);
        }
    }

    private void signIn() {
        if (launcher == null) {
            return;
        }
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getContext().getString(R.string.google_server_client_id))
                .build();
        launcher.launch(GoogleSignIn.getClient(getContext(), options).getSignInIntent());
    }

    private void onSignInResult(ActivityResult result) {
        GoogleSignInAccount account = null;
        try {
            account = GoogleSignIn.getSignedInAccountFromIntent(result.getData()).getResult(ApiException.class);
        } catch (ApiException | RuntimeException e) {
            account = null;
        }
        if (listener != null) {
            listener.onComplete(account);
        }
    }
}
