/*
 * Builds the settings screen and keeps it in sync with the WalletSdk session. onCreateView
 * inflates the layout, wires each row to a handler, and hides rows based on session state, feature
 * flags and external ID prefixes. updateContent refreshes the payment method panel, the language
 * spinner and the receipt switch, and runs only while the resumed flag is set. Setting changes go
 * through saveSetting or saveLanguage, which share the updating flag so that only one
 * consumer-field update is pending at a time. Most navigation first passes requireLogin (an online
 * check) and blockIfEmailUnverified, and three result launchers react when the opened activities
 * return.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiCallback;
import app.callback.ConnectionListener;

import app.account.WalletSdk;
import app.api.ResponseCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.FeatureFlags;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialogs.AppPinDialog;
import app.dialogs.MessageDialog;
import app.dialogs.OkDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.PaymentRequest;
import app.payment.account.ExternalIdManager;
import app.security.AnalyticsLogger;
import app.security.JsonHelper;
import app.startup.AppInitializer;
import app.util.ErrorHelper;
import app.util.FormatUtils;
import app.util.PaymentDisplayHelper;
import app.util.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.AboutActivity;
import net.valdeza.turunjoukkoliikenne.activities.ChangePasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ConsumerAccountsActivity;
import net.valdeza.turunjoukkoliikenne.activities.CouponCodeActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerMultiFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.LostPasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.SettingsUserInfoActivity;
import net.valdeza.turunjoukkoliikenne.activities.TermsOfUseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.BaseFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.changepin.ChangePinActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;

import org.json.JSONObject;

/**
 * Native settings screen: payment method info, language, receipt setting and
 * links to the account related activities.
 */
public class NativeSettingsFragment extends BaseFragment {

    /**
     * Mirrors isLoggedInRemote. Its change listener saves only when the checked state differs from
     * that session value, so the setChecked call in updateContent does not trigger a save.
     */
    private SwitchCompat receiptSwitch;
    /**
     * Items are added in the same order as getSupportedLanguages, so a spinner position is also an
     * index into that list.
     */
    private Spinner languageSpinner;

    private TextView paymentMethodTitle;
    private TextView paymentMethodDescription;
    private ImageView paymentMethodIcon;
    /**
     * Shown only when an IQ_BONUS account with a positive balance exists; updatePaymentInfo sets
     * its text and visibility.
     */
    private TextView iqBonusLeftText;

    /**
     * True while a consumer-field update is waiting for the server. saveSetting and saveLanguage
     * return early while it is set, so a second change is dropped rather than queued.
     */
    private boolean updating = false;
    /**
     * Gates updateContent. onResume and setLoading set it, and onStop clears it.
     */
    private boolean resumed = false;
    /**
     * True between onAttach and onDetach; setLoading checks it before refreshing.
     */
    private boolean attached = false;
    /**
     * Filled in onCreateView with a string resource and shown as a toast by requireLogin when the
     * SDK is offline.
     */
    private String errorMessage = "";
    /**
     * Keeps only one delayed online check pending. Only the connection listener callbacks from
     * createSessionCallback clear it.
     */
    private boolean reloadScheduled = false;

    /**
     * Holds at most one progress dialog: showLoading creates one only when this is null, and
     * dismissLoading sets it back to null.
     */
    private DialogFragment loadingDialog;
    /**
     * Kept so that showPaymentDialog can dismiss the previous PIN dialog before opening a new one.
     */
    private AppPinDialog paymentDialog;

    // Returning from the travel card list reloads the user data.
    private final ActivityResultLauncher<Intent> travelcardLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onTravelcardResult);
    // Returning from the consumer accounts refreshes the screen content.
    private final ActivityResultLauncher<Intent> consumerAccountsLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onConsumerAccountsResult);
    // Used by both the ticket code and the coupon code activities.
    private final ActivityResultLauncher<Intent> shareableLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), NativeSettingsFragment::onShareableResult);

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NativeSettingsFragment() {
        super();
    }

    /**
     * Attaches an empty arguments bundle; the fragment reads no arguments.
     */
    public static NativeSettingsFragment newInstance() {
        NativeSettingsFragment fragment = new NativeSettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes the argument into resumed, so false stops updateContent until onResume or another
     * true call. True refreshes at once, but only if the fragment is attached.
     */
    @Override
    public void setLoading(boolean loading) {
        resumed = loading;
        if (resumed && attached) {
            updateContent();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // Read here because getString needs the fragment to be attached to a context.
        errorMessage = getString(R.string.web_page_error);

        View rootView = inflater.inflate(R.layout.fragment_native_settings, container, false);

        View paymentMethodsItem = rootView.findViewById(R.id.settings_payment_methods_button);

        this.paymentMethodIcon = rootView.findViewById(R.id.current_payment_method_icon);
        this.paymentMethodTitle = rootView.findViewById(R.id.current_payment_method_title);
        this.paymentMethodDescription = rootView.findViewById(R.id.current_payment_method_description);
        this.iqBonusLeftText = rootView.findViewById(R.id.settings_iqbonus_left_text);

        View userInfoItem = rootView.findViewById(R.id.settings_manage_user_info);
        View changePinItem = rootView.findViewById(R.id.settings_change_pin_button);
        View paymentDialogItem = rootView.findViewById(R.id.app_lock_pin_button);
        View changePasswordItem = rootView.findViewById(R.id.settings_change_password_button);
        View lostPasswordItem = rootView.findViewById(R.id.settings_lost_password_button);
        View feedbackItem = rootView.findViewById(R.id.settings_feedback_button);
        View travelcardItem = rootView.findViewById(R.id.settings_manage_travelcards_button);
        this.receiptSwitch = rootView.findViewById(R.id.settings_send_receipt_switch);
        View receiptItem = rootView.findViewById(R.id.settings_send_receipt_button);
        View aboutItem = rootView.findViewById(R.id.settings_app_info_button);
        View termsItem = rootView.findViewById(R.id.settings_terms_of_use_button);
        languageSpinner = rootView.findViewById(R.id.settings_language_spinner);

        // The switch, the receipt row (which toggles the switch) and updateContent all pass
        // through onReceiptChanged.
        receiptSwitch.setOnCheckedChangeListener(this::onReceiptChanged);

        // When the session state is not valid, the change-password and lost-password rows are
        // hidden. Their click handlers are still attached below.
        if (!WalletSdk.getInstance().getConsumerSession().getState().isValid()) {
            changePasswordItem.setVisibility(View.GONE);
            lostPasswordItem.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.settings_change_user).setOnClickListener(this::onChangeUserClick);
        userInfoItem.setOnClickListener(this::onUserInfoClick);
        receiptItem.setOnClickListener(this::onReceiptButtonClick);

        View ticketCodeItem = rootView.findViewById(R.id.settings_ticket_code_button);
        // A feature flag hides the ticket code row. The click handler is attached only when the
        // row is shown.
        if (FeatureFlags.getInstance().isEnabled("HIDE_TICKET_CODE_SETTING")) {
            ticketCodeItem.setVisibility(View.GONE);
        }
        else {
            ticketCodeItem.setOnClickListener(this::onTicketCodeClick);
            ticketCodeItem.setVisibility(View.VISIBLE);
        }

        View couponCodeItem = rootView.findViewById(R.id.settings_coupon_code_button);
        // Same pattern as the ticket code row, using its own flag.
        if (FeatureFlags.getInstance().isEnabled("HIDE_COUPON_CODE_SETTING")) {
            couponCodeItem.setVisibility(View.GONE);
        }
        else {
            couponCodeItem.setOnClickListener(this::onCouponClick);
            couponCodeItem.setVisibility(View.VISIBLE);
        }

        // Android also calls onItemSelected after setAdapter or setSelection. That is why
        // onLanguageSelected treats reselecting the stored language as no change.
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                onLanguageSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        travelcardItem.setOnClickListener(this::onTravelcardClick);
        feedbackItem.setOnClickListener(this::onFeedbackClick);
        changePinItem.setOnClickListener(this::onChangePinClick);
        paymentDialogItem.setOnClickListener(this::onPaymentClick);
        changePasswordItem.setOnClickListener(this::onChangePasswordClick);
        lostPasswordItem.setOnClickListener(this::onLostPasswordClick);
        paymentMethodsItem.setOnClickListener(this::onConsumerAccountsClick);
        aboutItem.setOnClickListener(this::onAboutClick);
        termsItem.setOnClickListener(this::onTermsClick);

        // The travel card item is only shown when external ID prefixes are available
        ExternalIdManager statistics = WalletSdk.getInstance().getStatistics();
        // A null statistics object or an empty prefix list both hide the travel card row.
        ArrayList<String> prefixes = statistics != null ? statistics.getPrefixes() : null;
        boolean showTravelcard = prefixes != null && !prefixes.isEmpty();
        if (!showTravelcard) {
            travelcardItem.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the progress dialog from outliving the visible screen. A callback
        // that arrives later finds loadingDialog null and does nothing.
        dismissLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Must be set before updateContent, which returns at once while resumed is false.
        resumed = true;

        // When offline, a delayed online check is queued and the content is still refreshed from
        // cached session data.
        if (!WalletSdk.getInstance().isOnline()) {
            scheduleReload();
        }

        updateContent();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing this makes updateContent a no-op while stopped. For example, a result handler
        // that runs before onResume changes no views, and the following onResume refreshes them.
        resumed = false;
    }

    /**
     * Returns true when the caller must stop. Only the SDK online state is checked; when offline
     * it shows errorMessage and queues a reload.
     */
    private boolean requireLogin() {
        if (!WalletSdk.getInstance().isOnline()) {
            ToastMessage.getInstance().toast(getActivity(), errorMessage, -1, 0);
            scheduleReload();
            return true;
        }

        return false;
    }

    /**
     * The first call sets the flag and posts one check. Later calls return early until a
     * connection callback clears it, so three taps while offline post a single check.
     */
    private void scheduleReload() {
        if (reloadScheduled) {
            return;
        }

        reloadScheduled = true;

        // Posted on the main looper, so loadPaymentMethods runs on the UI thread 500 ms later.
        new Handler(Looper.getMainLooper()).postDelayed(
                this::loadPaymentMethods,
                500
        );
    }

    private void onReceiptButtonClick(@NonNull View view) {
        // Toggling the switch fires onReceiptChanged, so the row and the switch share one save
        // path.
        receiptSwitch.setChecked(!receiptSwitch.isChecked());
    }

    private void onChangeUserClick(@NonNull View view) {
        openChangeUser();
    }

    private void onUserInfoClick(@NonNull View view) {
        openUserInfo();
    }

    /**
     * When the state already equals the session value, no request is sent. This happens when
     * updateContent sets the switch from that same value.
     */
    private void onReceiptChanged(@NonNull CompoundButton compoundButton, boolean state) {
        if (WalletSdk.getInstance().getConsumerSession().isLoggedInRemote() != state) {
            saveReceiptState(state);
        }
    }

    private void onTicketCodeClick(@NonNull View view) {
        openShareable();
    }

    private void onCouponClick(@NonNull View view) {
        openCouponCode();
    }

    private void onLostPasswordClick(@NonNull View view) {
        openLostPassword();
    }

    private void onConsumerAccountsClick(@NonNull View view) {
        openConsumerAccounts();
    }

    private void onChangePasswordClick(@NonNull View view) {
        openChangePassword();
    }

    private void onPaymentClick(@NonNull View view) {
        showPaymentDialog();
    }

    private void onChangePinClick(@NonNull View view) {
        openChangePin();
    }

    private void onFeedbackClick(@NonNull View view) {
        openCustomerFeedback();
    }

    private void onTravelcardClick(@NonNull View view) {
        openTravelcards();
    }

    /**
     * Static, so it touches no fragment state and uses the SDK context for the local broadcast.
     * Only RESULT_OK sends the refresh intent with its scroll and cache extras; other result codes
     * are ignored.
     */
    private static void onShareableResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            String alternativeAction = "goto the products page";

            Log.e("NativeSettingsFragment", alternativeAction);

            Intent ticketsBroadcast = new Intent("ProductsListFragment.ACTION_ON_REFRESH_TICKET");
            ticketsBroadcast.putExtra("ProductsListFragment.SCROLL_TO_PRODUCTS_ID", true);
            ticketsBroadcast.putExtra("ProductsListFragment.CACHE_POLICY_ID", "cache_rules");
            LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).sendBroadcast(ticketsBroadcast);
        }
    }

    /**
     * The user data reload starts at once. The webshop reload broadcast is posted 200 ms later and
     * is skipped if the fragment is no longer attached by then.
     */
    private void onTravelcardResult(ActivityResult result) {
        reloadUserData();
        new Handler(Looper.getMainLooper()).postDelayed(this::broadcastWebshopReload, 200);
    }

    /**
     * updateContent does nothing if the fragment is not resumed yet. The broadcast follows 200 ms
     * later through the same attached check.
     */
    private void onConsumerAccountsResult(ActivityResult result) {
        updateContent();
        new Handler(Looper.getMainLooper()).postDelayed(this::broadcastWebshopReloadLater, 200);
    }

    private void onAboutClick(@NonNull View view) {
        openAbout();
    }

    private void onTermsClick(@NonNull View view) {
        openTermsOfUse();
    }

    /**
     * Runs the silent online check. Either connection callback clears reloadScheduled, so a later
     * offline action can queue another check.
     */
    private void loadPaymentMethods() {
        WalletSdk.getInstance().checkOnlineSilently(this.createSessionCallback());
    }

    private ConnectionListener createSessionCallback() {
        return new ConnectionListener() {
            @Override
            public boolean onOffline(ApiResponse result) {
                reloadScheduled = false;

                return true;
            }

            @Override
            public void onOnline() {
                reloadScheduled = false;
            }
        };
    }

    /**
     * Stops when offline, when detached, or when the position is outside the supported language
     * list. Otherwise it compares the chosen code with the stored one.
     */
    private void onLanguageSelected(int position) {
        if (requireLogin()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        ArrayList<String> languages = WalletSdk.getInstance().getSupportedLanguages();

        if (languages == null || position < 0 || position >= languages.size()) {
            return;
        }

        String selectedLanguage = languages.get(position);
        String currentLanguage = WalletSdk.getInstance().getConsumerSession().getStoredLanguage();
        // If no language is stored yet (empty string), the choice counts as unchanged. Example:
        // stored "fi" and selected "en" gives changed; stored "fi" and selected "fi" restores the
        // spinner.
        boolean changed = !currentLanguage.isEmpty() && !currentLanguage.equals(selectedLanguage);

        if (changed) {
            // Changing the language restarts the app, so ask for confirmation first
            MessageDialog.showMessageWithListener(
                    getActivity().getSupportFragmentManager(),
                    R.string.app_name,
                    R.string.change_reboot_txt,
                    (dialog, which) -> onLanguageDialogResult(selectedLanguage, languages, currentLanguage, dialog, which)
            );
        } else {
            // Not changed: restore the previous selection in the spinner
            int idx = languages.indexOf(currentLanguage);
            // Setting the spinner back fires onItemSelected again with the stored language. That
            // call takes this unchanged branch, so it does not loop.
            if (idx >= 0 && idx < languages.size()) {
                languageSpinner.setSelection(idx);
            }
        }
    }

    /**
     * Runs when the confirmation dialog is closed. The positive button saves the language and
     * restarts the app; any other button puts the spinner back on the stored language.
     */
    private void onLanguageDialogResult(String selectedLanguage,
                                        ArrayList<String> languages,
                                        String currentLanguage,
                                        DialogInterface dialog,
                                        int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The lambda is the Matcher that onLanguageSaved calls only after the server accepts
            // the new language.
            saveLanguage((ApiResponse response) -> changeLanguageAndRestart(selectedLanguage, response),
                    selectedLanguage);
        } else {
            // Dismissed: put the spinner back.
            int idx = languages.indexOf(currentLanguage);
            if (idx >= 0 && idx < languages.size()) {
                languageSpinner.setSelection(idx);
            }
        }
    }

    /**
     * Restarts only through runIfOnline. Any exception thrown there is logged and swallowed, and
     * the method always returns true.
     */
    @SuppressWarnings("SameReturnValue")
    private boolean changeLanguageAndRestart(String language,
                                             ApiResponse result) {
        try {
            WalletSdk.getInstance().runIfOnline(() -> restartApp(language));
        } catch (Exception e) {
            Log.e("NativeSettingsFragment", "Exception " + e.getMessage());
        }
        return true;
    }

    /**
     * The app language is set before the start activity is built, so the new task starts in the
     * chosen locale. The extras pass a stage value and flags asking for transaction reload and a
     * language change.
     */
    private boolean restartApp(String language) {
        AppInitializer.setAppLanguage(getActivity(), language);

        Intent intent = new Intent(getActivity(), AppStartActivity.class);

        intent.putExtra(
                "appStartActivityNextStage",
                3
        );

        intent.putExtra("reloadTransactions", true);
        intent.putExtra("languageChange", true);

        // CLEAR_TASK together with NEW_TASK removes the current activity stack, this screen
        // included.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        startActivity(intent);

        return true;
    }

    /**
     * Refreshes the payment panel, rebuilds the spinner adapter, selects the stored language and
     * sets the receipt switch. Returns early while not resumed, and skips all but the payment
     * panel while detached.
     */
    private void updateContent() {
        if (!resumed) {
            return;
        }

        // Runs before the activity check because updatePaymentInfo does its own null check.
        updatePaymentInfo();

        if (getActivity() == null) {
            return;
        }

        ArrayList<String> languages = WalletSdk.getInstance().getSupportedLanguages();

        if (languageSpinner != null) {
            ArrayList<String> adapterElements = new ArrayList<>();

            // Each language is shown by its own name
            for (String language : languages) {
                // Each code is shown in its own language, for example "fi" as "suomi" and "en" as
                // "English".
                Locale locale = new Locale(language);
                String value = locale.getDisplayLanguage(locale);
                adapterElements.add(value);
            }

            ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(
                    getActivity(),
                    R.layout.spinner_layout_item,
                    adapterElements
            );

            // A new adapter replaces the selection, so the stored language is selected again
            // further down.
            languageSpinner.setAdapter(languageAdapter);

            // A list of zero or one entries disables the spinner, so no other language can be
            // chosen.
            if (languages.size() <= 1) {
                // Only one language: nothing to choose
                languageSpinner.setSelection(0);
                languageSpinner.setEnabled(false);
            }
        }

        String currentLanguage = WalletSdk.getInstance().getConsumerSession().getStoredLanguage();

        // If the stored language is not in the list, indexOf gives -1 and the spinner keeps the
        // adapter's default position.
        int idx = languages.indexOf(currentLanguage);
        if (idx >= 0 && idx < languages.size()) {
            languageSpinner.setSelection(idx);
        }

        // The switch shows this session flag. onReceiptChanged compares against the same flag, so
        // this call does not send a save.
        boolean reportState = WalletSdk.getInstance().getConsumerSession().isLoggedInRemote();
        new StringBuilder().append("updateContent: ").append(reportState);

        receiptSwitch.setChecked(reportState);
    }

    /**
     * Sends a local RELOAD_WEBSHOP broadcast, but only while attached to an activity; otherwise
     * nothing is sent.
     */
    private void broadcastWebshopReload() {
        Intent intent = new Intent("RELOAD_WEBSHOP");

        FragmentActivity activity = getActivity();

        if (activity != null) {
            LocalBroadcastManager
                    .getInstance(activity)
                    .sendBroadcast(intent);
        }
    }

    /**
     * Sends the same RELOAD_WEBSHOP action as broadcastWebshopReload, under the same attached
     * check. It is used after the consumer accounts screen.
     */
    private void broadcastWebshopReloadLater() {
        Intent intent = new Intent("RELOAD_WEBSHOP");

        FragmentActivity activity = getActivity();

        if (activity != null) {
            LocalBroadcastManager
                    .getInstance(activity)
                    .sendBroadcast(intent);
        }
    }

    /**
     * Returns true when it filled the payment panel itself. updatePaymentInfo then skips the "no
     * payment method" text.
     */
    private boolean autoSelectSinglePaymentMethod() {
        // With a single payment type (or one besides IQ_BONUS) and no virtual consumer,
        // that payment type is shown as the current payment method.
        List<String> merchantPaysCards = WalletSdk.getInstance().getMerchant().getAllowedTypesList();

        // Worked example: types [CARD] shows CARD, and [CARD, IQ_BONUS] or [IQ_BONUS, CARD] also
        // shows CARD. With two types the one that is not IQ_BONUS is shown.
        // getPaymentTypes() must not return null.
        if (((merchantPaysCards.size() == 1)
                || (merchantPaysCards.size() == 2
                    && merchantPaysCards.contains("IQ_BONUS")))
            && !VirtualConsumerManager.getInstance().isVirtualConsumerInUse()
        ) {
            // The account exists only for display and carries just its type; it is not stored in
            // the session.
            PaymentAccount paymentAccount = new PaymentAccount();
            String type = merchantPaysCards.get(0);
            // With [IQ_BONUS, CARD], index 0 is IQ_BONUS, so the type moves to index 1 and CARD is
            // shown.
            if (merchantPaysCards.size() == 2 && "IQ_BONUS".equals(type)) {
                type = merchantPaysCards.get(1);
            }
            paymentAccount.setType(type);
            showPaymentMethod(paymentAccount);

            return true;
        }

        return false;
    }

    /**
     * Dropped when another update is pending. Otherwise it shows the progress dialog, sets
     * updating and sends the language field, and the reply goes to onLanguageSaved.
     */
    private void saveLanguage(Matcher callback, String language) {
        if (updating) {
            return;
        }

        showLoading();

        updating = true;

        WalletSdk.getInstance().getConsumerSession().updateConsumerField(
                "consumer_str_language",
                language,
                response -> onLanguageSaved(callback, response)
        );
    }

    /**
     * Clears updating and the dialog first, so errors leave no stale state. On acceptance the
     * session is updated before the callback runs, so the restart already sees the new stored
     * language.
     */
    private boolean onLanguageSaved(Matcher callback, ApiResponse apiResponse) {
        updating = false;

        dismissLoading();

        if (apiResponse.isAccepted()) {
            JSONObject consumerInfo = apiResponse.getJson();
            WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(consumerInfo);
            callback.matches(apiResponse);
        }
        else {
            ErrorHelper.handleError(getParentFragmentManager(), getActivity(), apiResponse);
        }

        return true;
    }

    /**
     * The value is sent as the string "true" or "false".
     */
    private void saveReceiptState(boolean state) {
        new StringBuilder().append("setReceiptState: ").append(state);

        String name = "consumer_bool_receipt";
        String value = String.valueOf(state);

        saveSetting(name, value);
    }

    /**
     * Shared path for single consumer fields. If an update is already pending, this change is not
     * sent.
     */
    private void saveSetting(String name, String value) {
        if (updating) {
            return;
        }

        showLoading();

        updating = true;

        WalletSdk.getInstance().getConsumerSession().updateConsumerField(
                name,
                value,
                this::onSettingSaved
        );
    }

    /**
     * On acceptance the session takes the returned consumer JSON, and updateContent re-reads it so
     * the switch matches the server. Errors go to ErrorHelper. Always returns false.
     */
    private boolean onSettingSaved(@NonNull ApiResponse apiResponse) {
        updating = false;

        dismissLoading();

        if (apiResponse.isAccepted()) {
            // Store the returned consumer info and refresh the screen
            JSONObject consumerInfo = apiResponse.getJson();
            WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(consumerInfo);
            updateContent();
        }
        else {
            ErrorHelper.handleError(getParentFragmentManager(), getActivity(), apiResponse);
        }

        return false;
    }

    /**
     * Asks the SDK queue for fresh consumer data with an analytics reference. Both callbacks
     * dismiss the progress dialog; only success writes the returned JSON into the session.
     */
    private void reloadUserData() {
        showLoading();

        String reference = AnalyticsLogger.buildReference(
                "user_update",
                "Normal user settings reload userdata"
        );

        HashMap<String, Object> parameters = new HashMap<>();

        parameters.put("reference", reference);

        Log.i("NativeSettingsFragment", "doUpdateConsu sending consumerGet");

        WalletSdk.getInstance().queueRequest(new ApiCallback() {
            @Override
            public boolean onError(ApiResponse errorResponse) {
                ErrorHelper.handleError(getParentFragmentManager(), getActivity(), errorResponse);

                dismissLoading();

                return false;
            }

            @Override
            public boolean onSuccess(ApiResponse response) {
                JSONObject json = response.getJson();

                WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);

                dismissLoading();

                return true;
            }
        }, parameters, "force_skip_cache", false);
    }

    /**
     * Blocked while the account is not ready. Otherwise any earlier PIN dialog is dismissed
     * (allowing state loss) before a new one is shown in the activity's fragment manager.
     */
    private synchronized void showPaymentDialog() {
        if (blockIfEmailUnverified()) {
            return;
        }

        // Close an earlier instance before opening a new one
        if (this.paymentDialog != null) {
            this.paymentDialog.dismissAllowingStateLoss();
        }

        if (getActivity() != null) {
            this.paymentDialog = new AppPinDialog(
                    getActivity(),
                    true
            );

            this.paymentDialog.showIn(
                    getActivity().getSupportFragmentManager(),
                    this.paymentDialog
            );
        }
    }

    /**
     * Checks run in this order: online, account ready, attached. Any failing check ends the call
     * without opening the screen.
     */
    private void openChangePassword() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent editProfileIntent = new Intent();
        editProfileIntent.setClass(getActivity(), ChangePasswordActivity.class);
        editProfileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(editProfileIntent);
    }

    /**
     * Same check order as openChangePassword before opening the PIN change activity.
     */
    private synchronized void openChangePin() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent editProfileIntent = new Intent();
        editProfileIntent.setClass(getActivity(), ChangePinActivity.class);
        editProfileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(editProfileIntent);
    }

    /**
     * Works offline and for unverified accounts because it has no checks. It passes a stage value
     * to the start activity and uses only SINGLE_TOP, so the current task is kept.
     */
    private void openChangeUser() {
        Intent intent = new Intent(
                getActivity(),
                AppStartActivity.class
        );

        intent.putExtra(
                "appStartActivityNextStage",
                7
        );

        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        startActivity(intent);
    }

    /**
     * Opens the screen through shareableLauncher so that a RESULT_OK reply triggers the product
     * refresh broadcast.
     */
    private void openShareable() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent editProfileIntent = new Intent();
        editProfileIntent.setClass(getActivity(), ShareableActivity.class);
        editProfileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareableLauncher.launch(editProfileIntent);
    }

    /**
     * Shares shareableLauncher with the ticket code screen, so both results lead to the same
     * broadcast.
     */
    private void openCouponCode() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent editProfileIntent = new Intent();
        editProfileIntent.setClass(getActivity(), CouponCodeActivity.class);
        editProfileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        shareableLauncher.launch(editProfileIntent);
    }

    /**
     * Requires only the online check. Without usable support info it opens the plain feedback
     * activity with no extras, and any exception thrown while building or starting the intent is
     * swallowed.
     */
    private void openCustomerFeedback() {
        if (requireLogin()) {
            return;
        }

        try {
            Intent customerFeedbackIntent = new Intent(
                    getActivity(),
                    CustomerFeedbackActivity.class
            );

            PaymentRequest shopInfoResponse = ResponseCache.getCachedShopInfo();
            String currentLanguage = WalletSdk.getInstance().getCurrentLanguage();

            // The count of URLs comes from the cached shop info, while the URL and description
            // come from its first entry for the current language.
            boolean singleFeedbackUrl = JsonHelper.hasSingleUrl(shopInfoResponse);

            HashMap<String, String> supportInfo = JsonHelper.getFirstUrlMap(shopInfoResponse, currentLanguage);

            // A single feedback URL opens the plain feedback page, several open the multi feedback page
            if (supportInfo != null
                    && supportInfo.containsKey("url")
                    && supportInfo.containsKey("description")) {
                if (!singleFeedbackUrl) {
                    customerFeedbackIntent = new Intent(
                            getActivity(),
                            CustomerMultiFeedbackActivity.class
                    );

                    // The multi feedback screen gets both the URL and the description; the
                    // single-URL branch passes only the URL.
                    customerFeedbackIntent.putExtra(
                            "ext_url",
                            supportInfo.get("url")
                    );

                    customerFeedbackIntent.putExtra(
                            "ext_description",
                            supportInfo.get("description")
                    );
                }
                else {
                    customerFeedbackIntent.putExtra(
                            "ext_url",
                            supportInfo.get("url")
                    );
                }
            }

            customerFeedbackIntent.addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            startActivity(customerFeedbackIntent);
        } catch (Exception plaintextExternalUrlObject) {
            // Failures are ignored; the feedback page is simply not opened
        }
    }

    /**
     * Skips the account-ready check, unlike most other actions. The value from getConsumerLocale
     * is added as the "email" extra only when it is non-empty, and goto_login is always set.
     */
    private void openLostPassword() {
        if (requireLogin()) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Intent editProfileIntent = new Intent();
        editProfileIntent.setClass(getActivity(), LostPasswordActivity.class);

        String email = WalletSdk.getInstance().getConsumerLocale();

        if (email != null && !email.isEmpty()) {
            editProfileIntent.putExtra(
                    "email",
                    email
            );
        }

        editProfileIntent.putExtra(
                "goto_login",
                true
        );

        editProfileIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(editProfileIntent);
    }

    /**
     * Opened through travelcardLauncher, so returning reloads user data and then broadcasts a
     * webshop reload.
     */
    private void openTravelcards() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        Intent travelcardListIntent = new Intent(getActivity(), TravelcardListActivity.class);
        travelcardListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        travelcardLauncher.launch(travelcardListIntent);
    }

    /**
     * Opened through consumerAccountsLauncher, so returning refreshes the panel and then
     * broadcasts a webshop reload.
     */
    private void openConsumerAccounts() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        Intent consumerAccountsIntent = new Intent(
                getActivity(),
                ConsumerAccountsActivity.class
        );

        consumerAccountsIntent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        );

        consumerAccountsLauncher.launch(consumerAccountsIntent);
    }

    /**
     * Blocks the action while the account is not verified, and tells the user
     * when an e-mail verification is pending.
     *
     * @return true, if it was blocked (caller should not continue)
     */
    private boolean blockIfEmailUnverified() {
        // Any not-ready state blocks the action. Only the "emailverify" entry shows a dialog;
        // other not-ready states block without telling the user.
        if (!WalletSdk.getInstance().getConsumerSession().getState().isReady()) {
            if (WalletSdk.getInstance().getConsumerSession().getState().getEntries().contains("emailverify")) {
                String message = getString(R.string.common_emailverify_pending);
                OkDialog.showWithText(getParentFragmentManager(), message, NativeSettingsFragment::dismissDialog);
            }
            return true;
        }
        return false;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        // nothing to do when the dialog is closed
    }

    /**
     * No online or account checks are made, so this screen opens even when offline.
     */
    private void openAbout() {
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    /**
     * Like openAbout, this opens without any checks.
     */
    private void openTermsOfUse() {
        startActivity(new Intent(getActivity(), TermsOfUseActivity.class));
    }

    /**
     * Checks online state and account readiness before opening the user info screen.
     */
    private void openUserInfo() {
        if (requireLogin()) {
            return;
        }

        if (blockIfEmailUnverified()) {
            return;
        }

        Intent userInfoIntent = new Intent(getActivity(), SettingsUserInfoActivity.class);
        userInfoIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(userInfoIntent);
    }

    /**
     * When no current account exists, the method returns before the bonus section, so the bonus
     * text keeps its previous visibility. Example: IQ_BONUS balances 5 and 12 give the 12 account
     * and a count of 2, so the text shows without an account name.
     */
    private void updatePaymentInfo() {
        if (getActivity() == null) {
            return;
        }

        PaymentAccount currentAccount = WalletSdk.getInstance().getConsumerAccount();

        if (currentAccount == null) {
            if (autoSelectSinglePaymentMethod()) {
                return;
            }

            showNoPaymentMethod();
            return;
        }
        else {
            showPaymentMethod(currentAccount);
        }

        PaymentAccount bonusAccount = null;
        int bonusCount = 0;

        for (PaymentAccount account : WalletSdk.getInstance().getConsumerSession().getConsumers()) {
            if ("IQ_BONUS".equals(account.getType())) {
                bonusCount++;
                // keep the IQ_BONUS account with the highest balance
                if (bonusAccount == null || bonusAccount.getBalance() < account.getBalance()) {
                    bonusAccount = account;
                }
            }
        }

        // A best balance of zero or less hides the text, even when bonus accounts exist.
        if (bonusAccount != null && bonusAccount.getBalance() > 0) {
            String text = getString(R.string.bonus_left_description);
            // the account name is only added when there is a single bonus account
            String soleBonusLabel = bonusAccount.getDisplayName();

            if (bonusCount == 1 && soleBonusLabel != null) {
                // Appends the name after a space, for example the base text followed by the
                // account's display name.
                text = String.format("%s %s", text, soleBonusLabel);
            }

            iqBonusLeftText.setText(text);
            iqBonusLeftText.setVisibility(View.VISIBLE);
        }
        else {
            iqBonusLeftText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the IQ_BONUS logo next to the "no payment method" text, with an empty description.
     */
    private void showNoPaymentMethod() {
        int resourceId = PaymentDisplayHelper
                .getInstance()
                .getPaymentLogo("IQ_BONUS");

        Drawable drawable = null;

        // A resource id of 0 means no logo, so the icon is cleared instead of loaded.
        if (resourceId != 0) {
            drawable = ContextCompat.getDrawable(getActivity(), resourceId);
        }

        paymentMethodIcon.setImageDrawable(drawable);

        String text = getString(R.string.no_payment_method_selected_text);

        paymentMethodTitle.setText(text);
        paymentMethodDescription.setText("");
    }

    /**
     * Fills the icon, localized type title and detail line from the account's type and data. A
     * type without a logo gets an empty icon.
     */
    private void showPaymentMethod(PaymentAccount currentAccount) {
        int resourceId = PaymentDisplayHelper
                .getInstance()
                .getPaymentLogo(currentAccount.getType());

        Drawable drawable = null;

        if (resourceId != 0) {
            drawable = ContextCompat.getDrawable(getActivity(), resourceId);
        }

        paymentMethodIcon.setImageDrawable(drawable);

        String text = FormatUtils.localizeText(getActivity(), currentAccount.getType());
        paymentMethodTitle.setText(text);

        String detail = FormatUtils.getAccountDetail(getActivity(), currentAccount);

        // An empty detail hides the description row, so the title sits alone.
        if (detail.length() > 0) {
            paymentMethodDescription.setText(detail);

            paymentMethodDescription.setVisibility(View.VISIBLE);
        }
        else {
            paymentMethodDescription.setText("");

            paymentMethodDescription.setVisibility(View.GONE);
        }
    }

    /**
     * Setting the field to null after dismissing lets showLoading create a new dialog next time.
     * Calling this with no dialog is harmless.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        loadingDialog = null;
    }

    /**
     * Does nothing when a dialog already exists, so overlapping requests show one dialog. When
     * detached, no dialog is created and the field stays null.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                loadingDialog = ProgressDialog.showProgress(activity.getSupportFragmentManager());
            }
        }
    }
}
