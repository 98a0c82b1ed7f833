/*
 * Routes a launch to the right screen. It shows the loading layout with the cached background,
 * then opens MainActivity with FAST_LOGIN when the wallet SDK already has server info, or
 * AppStartActivity for the full start and login flow otherwise.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.NetworkPolicy;

import app.account.WalletSdk;
import app.util.PicassoHelper;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;

/**
 * Forwards to MainActivity or AppStartActivity depending on the session state.
 */
public class NotificationProcessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_layout);
        PicassoHelper.load(this, (ImageView) findViewById(R.id.loadingBackgroundImage), "background_login", NetworkPolicy.OFFLINE);

        Intent intent;
        if(WalletSdk.getInstance().hasServerInfo()) {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("FAST_LOGIN", true);
        }
        else {
            intent = new Intent(this, AppStartActivity.class); // start and login
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        startActivity(intent);
        // Finishing right after startActivity keeps this routing screen out of the back stack.
        finish();
    }
}
