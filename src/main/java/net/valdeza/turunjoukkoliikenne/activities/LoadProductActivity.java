/*
 * Shows a loading screen while it checks that the service is reachable through WalletSdk. If the
 * check reports offline, it shows an error text and a retry button. The ProductLoader runnable and
 * its loading and failed flags decide whether reloadProducts may start another check. The result
 * is set to cancelled and nothing in this file changes it, so closing the screen with back or OK
 * always returns cancelled.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.account.WalletSdk;
import app.callback.ConnectionListener;
import app.model.ApiResponse;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * Screen shown while products are loaded. Shows an error with a retry button
 * when the service cannot be reached.
 */
public class LoadProductActivity extends AppCompatActivity {

	private ProgressBar progressBar = null;
	private TextView loadingText = null;
	/**
	 * A single loader is reused for every retry, so its flags carry over from one check to the
	 * next.
	 */
	private final ProductLoader loader = new ProductLoader();
	private Button retryButton;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.wrap(newBase));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_consumer_login);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

		TextView oktextview = (TextView) findViewById(R.id.textForOkButton);
		Button okButton = (Button) findViewById(R.id.btnOk);

		TextView headerTxtMessage = (TextView) findViewById(R.id.toolbar_title);
		headerTxtMessage.setText(R.string.app_name);
		retryButton = (Button) findViewById(R.id.noNetworkRetryButton);
		
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingText.setText(R.string.loading_products);		
		progressBar = (ProgressBar) findViewById(R.id.progressSpinner);

		String[] productIds = null;
		
		try {
			productIds = getIntent().getStringArrayExtra("product_id");
		} catch (Exception e) {
		}

        setResult(RESULT_CANCELED);
		reloadProducts();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void showNoAccessError() {
		showMessage(getResources().getString(R.string.no_access_to_the_service));
		progressBar.setVisibility(View.GONE);
		retryButton.setVisibility(View.VISIBLE);
	}
	private void reloadProducts() {
		// A new check starts only if the last one failed or none is in progress. The first call
		// sees both flags false. While a check is pending, loading is true and failed is false, so
		// retry taps are ignored.
		if (loader.failed || !loader.loading) {
			final Handler handler = new Handler(Looper.getMainLooper());
			loadingText.setText(R.string.loading_products);
			retryButton.setVisibility(View.GONE);
			loadingText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			// The loader runs later on the main thread, so checkOnline is started from the main
			// looper.
			handler.post(loader);
		}
	}
	
	@Override
	public void onResume() {
		Log.e("LoadProductActivity", "onResume");
		super.onResume();
	}
	
	@Override
	public void onPause() {
		Log.e("LoadProductActivity", "onPause");
		super.onPause();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Retry button handler; it resets the UI to the loading state through reloadProducts.
	 */
	public void onNoNetClick(View v) {
		reloadProducts();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Event on click ok (user pressing the 'ok' button from this screen).
	 * @param okButton
	 */
	public synchronized void onButtonOkClick(View okButton) {
		Log.e( "LoadProductActivity", "onButtonOkClick");
		// OK just behaves like back, which finishes with the cancelled result set in onCreate.
		onBackPressed();
	}
	
	private void showMessage(final String text) {
		loadingText.setText(text);
		loadingText.setVisibility(View.VISIBLE);
	}
	
	private class ProductLoader implements Runnable {
		boolean loading = false;
		boolean failed = false;
		@Override
		public void run() {
			// loading is set before checkOnline is called, so a reloadProducts call made during
			// the check sees it as in progress.
			loading = true;
			failed = false;
			WalletSdk.getInstance().checkOnline(new ConnectionListener() {
				@Override
				public boolean onOffline(ApiResponse msg) {//Error
					failed = true;
					loading = false;
					// The listener may run off the main thread, so the error UI is posted to the
					// main looper.
					final Handler handler = new Handler(getMainLooper());
					handler.post(() -> showNoAccessError());
					return true;
				}
				@Override
				public void onOnline() {
					// onOnline also marks the check failed, so a retry is always allowed afterwards.
					failed = true;
					loading = false;
				}
			});
		}		
	}
}
