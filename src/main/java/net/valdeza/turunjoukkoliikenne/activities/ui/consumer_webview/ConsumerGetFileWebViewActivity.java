/*
 * Shows one consumer file, fetched by id, as HTML in an embedded web page fragment, with an
 * optional print button and back button. Intent extras give the file id, the print flag, the
 * fragment tag and a time sync limit that is passed on to the fragment. FileViewModel loads the
 * file on every resume and publishes an integer state. onStateChanged turns each state into a
 * loading page, the file's HTML, a not-found dialog that closes the activity, or error handling
 * through handleResult. The window is marked secure, and the nested fragment sends links to other
 * hosts to an external app.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import errors.ErrorUtils;
import app.model.ApiResponse;
import app.model.Credential2;
import app.ui.WebExternalPageFragment;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.ToastMessage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import java.net.URI;
import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;

public class ConsumerGetFileWebViewActivity extends AppCompatActivity {
    private static final String LOG_TAG = "ConsuGetWebActivityy";
    /**
     * The unwrapped context received in attachBaseContext, used only to reach the print service.
     */
    private Context baseContext;
    /**
     * Tag for the web fragment; the value "ExtHtmlTicket" also decides whether the back button is
     * shown.
     */
    private String webFragTag = "";
    private boolean showPrintButton = false;
    private WebExternalPageFragment fragment = null;

    /**
     * Prints the fragment's current web page as an A4 job named from the receipt and app name
     * strings, and does nothing below API 19. From API 21 the adapter is also given the job name
     * as its document name.
     */
    private void printReceipt() {
        if (Build.VERSION.SDK_INT >= 19) {
            PrintManager printManager = (PrintManager) baseContext.getSystemService(Context.PRINT_SERVICE);
            String jobName = getString(R.string.receipt) + " " + getString(R.string.app_name);
            PrintDocumentAdapter adapter;
            WebView webView = fragment.getWebView();
            if (Build.VERSION.SDK_INT >= 21) {
                adapter = webView.createPrintDocumentAdapter(jobName);
            } else {
                adapter = webView.createPrintDocumentAdapter();
            }
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4);
            if (printManager != null) printManager.print(jobName, adapter, builder.build());
        }
    }

    private void reloadFile() {
        viewModel.loadFile(fileId);
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    private void onErrorDismissed(DialogInterface dialog) {
        finish();
    }

    /**
     * Null states are ignored, and the initial state 0 set by getState matches no case, so nothing
     * is shown until loadFile runs.
     */
    private void onStateChanged(Integer state) {
        if (state == null) return;
        switch (state) {
            case FileViewModel.LOADING:
                // Placeholder page with a CSS spinning ring, shown while the file loads.
                String htmlText = "<html><style>                                .loader {                              margin:auto;                           border: 20px solid #EEEEEE;                border-top: 20px solid #555555;        border-radius: 50%;                width: 200px;                          height: 200px;                         animation: spin 2s linear infinite;    }                                      @keyframes spin {                          0% { transform: rotate(0deg); }        100% { transform: rotate(360deg); }}                                      </style>                               <body><table width='100%' height='100%'><td><div class='loader'></div></td></table></body></html>";
                fragment.loadData(htmlText);
                break;
            case FileViewModel.ERROR_ACTION_REQUIRED:
                handleResult(viewModel.getResult());
                break;
            case FileViewModel.FILE_NOT_AVAILABLE:
                MessageDialog dlg = MessageDialog.showMessage(
                    getSupportFragmentManager(),
                    R.string.dlg_common_title_error,
                    R.string.error_file_not_found
                );
                // Closing the not-found dialog finishes the activity.
                dlg.setOnDismissListener(this::onErrorDismissed);
                break;
            case FileViewModel.FILE_AVAILABLE:
                ApiResponse result = viewModel.getResult();
                if (result.isAccepted()) {
                    ArrayList<Credential2> creds = (ArrayList<Credential2>)result.getData();
                    // Only the first credential is used: its payload bytes are decoded with the
                    // platform default charset and shown as HTML. Nothing is loaded if the list is
                    // empty or the payload is null.
                    if (creds.size()>0) {
                        Credential2 cred = creds.get(0);
                        if (cred!=null && cred.getPayload()!=null) {
                            String html = new String(cred.getPayload());
                            fragment.loadData(html);
                            fragment.hideProgressSpinner();
                        }
                    }
                } else {
                    handleResult(result);
                }
                break;
        }
    }

    private void onPrintClicked(View view) {
        printReceipt();
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and non-secure displays; if setting it
     * fails, the error is only logged.
     */
    private void setSecureWindow() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not set window flags", e);
        }
    }

    private FileViewModel viewModel;


    @Override
    protected void attachBaseContext(Context newBase) {
        // The raw context is kept for the print service, while the activity itself runs with the
        // locale-wrapped one.
        baseContext = newBase;
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Error code 1 means no network: a toast is shown and the file is reloaded after 5000 ms, with
     * no further handling. Any other code goes to ErrorHelper, and a response with no error info
     * closes the activity.
     */
    public void handleResult(ApiResponse error) {
        ErrorUtils.ErrorInfo errorInfo = error.getResponseHandler();

        if (errorInfo != null) {
            int errorType = errorInfo.getCode();
            // Without network, tell the user and retry later
            if (errorType == 1) {
                ToastMessage.getInstance().toast(this, getString(R.string.no_network_message), -1, 0);
                new Handler(Looper.getMainLooper()).postDelayed(this::reloadFile, 5000);
                return;
            }
            ErrorHelper.handleError(getSupportFragmentManager(), this, error);
        }

        if (errorInfo == null) finish();

    }


    private String fileId = "";
    private int timeSyncLimitId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // Expected extras are FILE_ID, SHOW_PRINT_BUTTON, TIME_SYNC_LIMIT_ID and WEB_FRAG_TAG_ID,
        // and each has a default when absent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fileId = extras.getString("FILE_ID", "");
            showPrintButton = extras.getBoolean("SHOW_PRINT_BUTTON", false);
            timeSyncLimitId = extras.getInt("TIME_SYNC_LIMIT_ID", 0);
            webFragTag = extras.getString("WEB_FRAG_TAG_ID", "");
        } else {
            Log.e(LOG_TAG, " No extras!");
            finish();
        }
        if (fileId==null || fileId.isEmpty()) {
            Log.e(LOG_TAG, " No file id!");
            finish();
        }

        setContentView(R.layout.activity_consumergetfile);
        setSecureWindow();
        LinearLayout backButton = findViewById(R.id.back_button);

        if (! webFragTag.equals("ExtHtmlTicket") ) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setOnClickListener(this::onBackClicked);
        }

        // A new fragment is added only on first creation. After recreation the fragment manager
        // has already restored it, so it is looked up in the container instead.
        if (savedInstanceState == null) {
            fragment = new WebFragment();
            Bundle args = new Bundle();
            args.putBoolean("set_user_login", false);
            args.putBoolean("hide_progress",true);
            args.putInt("time_sync_limit", timeSyncLimitId);
            fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, fragment, webFragTag)
                    .setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
                    .commit();
        } else {
            fragment = (WebExternalPageFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }

        LinearLayout printButton = findViewById(R.id.print_button);

        // The current wallet language is passed as the view model's session key, so a language
        // change empties the shared file cache.
        viewModel = new ViewModelProvider(this).get(FileViewModel.class);
        String currentLanguage = WalletSdk
                .getInstance()
                .getCurrentLanguage();
        viewModel.setSessionKey(currentLanguage);

        // Each state that loadFile sets is delivered here while the activity is at least started.
        viewModel.getState().observe(this,this::onStateChanged);

        // The print button keeps its layout visibility unless the API level is 19 or higher and
        // the intent asked for the button.
        if (Build.VERSION.SDK_INT >= 19 && showPrintButton) {
            printButton.setVisibility(View.VISIBLE);
            printButton.setOnClickListener(this::onPrintClicked);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; FileViewModel answers from a still-valid cached copy without
        // calling the SDK.
        viewModel.loadFile(fileId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Web page fragment that keeps same-host navigation inside and opens links to other hosts
     * externally.
     */
    public static class WebFragment extends WebExternalPageFragment {

        // Links to another host are opened in an external browser
        @Override
        protected boolean handleUrlOverride(String[] paths) {
            // Path segments are joined with "/". For example, {"a","b"} becomes "a/b".
            String requestedUrl = String.join("/", paths);
            String requestedDomain = parseHost(requestedUrl);
            String targetDomain = parseHost(targetUrl);
            // When both hosts match, false is returned and nothing is opened. Otherwise the joined
            // URL is sent to any app that handles ACTION_VIEW, and true is returned even when no
            // app is found.
            if (targetDomain.equals(requestedDomain)) {
                return false;
            }
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(requestedUrl));
            try {
                startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "No app can open URL ", e);
            }
            return true;
        }

        public String parseHost(String url) {
            String host;
            try {
                URI uri = new URI(url);
                host = uri.getHost();
            } catch (Exception e) {
                host = "";
                Log.e(LOG_TAG, "Error parsing URL ", e);
            }
            return host;
        }
    }
}
