/*
 * Settings screen for a virtual user. It wires buttons that open the change-user start stage,
 * feedback, change PIN, add email, about and terms screens, plus a spinner that changes the
 * consumer's language. The spinner is filled from WalletSdk's supported language codes once the
 * fragment is resumed. Picking a different language asks for confirmation, saves the consumer
 * field through the session, then restarts the app at the start activity. Screens that need the
 * connection first pass ensureLoggedIn, which toasts an error and queues a delayed silent online
 * check when offline, while the resumed and attached flags, set by lifecycle callbacks, gate when
 * the list is built.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.account.WalletSdk;
import app.api.ResponseCache;
import app.auth.Matcher;
import config.FeatureFlags;
import app.dialogs.MessageDialog;
import app.dialogs.ProgressDialog;
import app.model.ApiResponse;
import app.model.PaymentRequest;
import app.callback.ConnectionListener;
import app.security.JsonHelper;
import app.startup.AppInitializer;
import app.util.ErrorHelper;
import app.util.ToastMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.AboutActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.CustomerMultiFeedbackActivity;
import net.valdeza.turunjoukkoliikenne.activities.SettingsAddVirtuEmailActivity;
import net.valdeza.turunjoukkoliikenne.activities.TermsOfUseActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.BaseFragment;
import net.valdeza.turunjoukkoliikenne.activities.ui.changepin.ChangePinActivity;

import org.json.JSONObject;

public class VirtualUserSettingsFragment extends BaseFragment {
        private        Spinner languageSpinner;
        private androidx.fragment.app.DialogFragment       progressDialog;
        /**
         * True from sending a language update until its response reaches onLanguageChanged; while
         * set, changeLanguage ignores further requests.
         */
        private        boolean                  loadPending              = false;
        /**
         * Set by onResume and setLoading, cleared by onStop; populateLanguages does nothing while
         * it is false.
         */
        private        boolean                  resumed                  = false;
        /**
         * Follows onAttach and onDetach; updateIfReady needs both this flag and resumed to be
         * true.
         */
        private        boolean                  attached                 = false;
        private        TextView                 consumerNumberView;
        private        TextView                 consumerNumberHeadingView;
        /**
         * Message toasted when offline; it stays empty until onCreateView reads it from resources.
         */
        private        String                   errorText                = "";
        /**
         * Keeps at most one delayed online check pending; the consumer listener clears it on
         * either outcome.
         */
        private        boolean                  refreshScheduled         = false;

        /**
         * Checks whether the app is online. If not, shows an error and schedules a refresh.
         *
         * @return True if online, false otherwise.
         */
        private boolean ensureLoggedIn() {
                // Only the SDK's online state is checked here. When offline, the user sees
                // errorText, a silent recheck is queued, and the caller must stop.
                WalletSdk creator = WalletSdk.getInstance();
                if (!creator.isOnline()) {
                        ToastMessage.getInstance().toast(getActivity(), errorText, -1, 0);
                        scheduleRefresh();
                        return false;
                }
                return true;
        }

        /**
         * Shows consumer number.
         */
        private void showConsumerNumber() {
                // The consumer name is shown as the consumer number; when it is null or empty, the
                // heading and value stay hidden as onCreateView left them.
                String consumerNumber = WalletSdk.getInstance().getConsumerSession().getConsumerName();
                if (consumerNumber != null && consumerNumber.length() > 0) {
                        consumerNumberView.setText(consumerNumber);
                        consumerNumberHeadingView.setVisibility(View.VISIBLE);
                        consumerNumberView.setVisibility(View.VISIBLE);
                }
        }

        private void onChangeUserClicked(View view) { openAppStartStage();}

        private void onFeedbackClicked(View view) {
                openFeedbackActivity();
        }

        private void onChangePinClicked(View view) {
                openChangePinActivity();
        }

        private void onAddEmailClicked(View view) {
                openAddEmailActivity();
        }

        private void onAppInfoClicked(View view) {
                openAboutActivity();
        }

        private void onTermsClicked(View view) {
                openTermsActivity();
        }

        private void registerConsumerListener() {
                // The check reports back through createConsumerListener, which only clears
                // refreshScheduled so that a later offline check can queue another one.
                WalletSdk creator = WalletSdk.getInstance();
                creator.checkOnlineSilently(createConsumerListener());
        }

        private boolean onLanguageChanged(Matcher matcher, ApiResponse apiResponse) {
                // Cleared before anything else so a failed response also unlocks changeLanguage,
                // and the progress dialog goes away on both outcomes.
                loadPending = false;
                dismissProgress();
                if (apiResponse.isAccepted()) {
                        // On acceptance the session is updated from the response JSON before the
                        // matcher runs; for a language change that matcher is onVirtualLoginDone,
                        // which restarts the app.
                        JSONObject         json   = apiResponse.getJson();
                        WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);
                        matcher.matches(apiResponse);
                } else {
                        //Handle failure
                        ErrorHelper.handleError(getParentFragmentManager(), getActivity(), apiResponse);
                }

                return false;
        }

        private void onRebootConfirmed(String newLanguage,
                                       ArrayList languages,
                                       String currentLanguage,
                                       DialogInterface dialog,
                                       int something) {
                // Only the positive button starts the change; any other button puts the spinner
                // back on the stored language. Positions line up because the spinner entries are
                // built from the same language list in the same order.
                if (something == DialogInterface.BUTTON_POSITIVE) {
                        changeLanguage(response -> onVirtualLoginDone(newLanguage, response), newLanguage);
                } else {
                        int position = languages.indexOf(currentLanguage);

                        if (position >= 0 && position < languages.size())
                                languageSpinner.setSelection(position);
                }
        }

        private boolean onVirtualLoginDone(String newLanguage, ApiResponse response) {
                // Saves the new language for the app, then starts the start activity with
                // virtualAutoLogin set. CLEAR_TASK together with NEW_TASK drops every activity of
                // the old task, so all screens are rebuilt in the new language.
                Context         ctx     = getActivity();
                AppInitializer.setAppLanguage(ctx, newLanguage);

                Intent intent = new Intent(ctx, AppStartActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("virtualAutoLogin", true);

                startActivity(intent);

                return true;
        }

        /**
         * Creates a new instance of this fragment.
         *
         * @return An instance of this fragment.
         */
        public static VirtualUserSettingsFragment newInstance() {
                // The arguments are an empty Bundle; this fragment reads no arguments.
                VirtualUserSettingsFragment fragment = new VirtualUserSettingsFragment();
                Bundle                    args     = new Bundle();
                fragment.setArguments(args);
                return fragment;
        }

        /**
         * open app start activity
         */
        private void openAppStartStage() {
                Intent aIntent = new Intent(getActivity(), AppStartActivity.class);
                // The next-stage extra tells the start activity where to begin, and the flags
                // clear the current task so the settings screen is not left behind.
                aIntent.putExtra("appStartActivityNextStage", 7);
                aIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(aIntent);
        }

        private ConnectionListener createConsumerListener() {
                return new ConnectionListener() {
                        @Override
                        public boolean onOffline(final ApiResponse response) {
                                // Both outcomes only clear the flag; nothing about the response is
                                // shown to the user here.
                                refreshScheduled = false;
                                return true;
                        }

                        @Override
                        public void onOnline() {
                                refreshScheduled = false;
                        }
                };
        }

        private void updateIfReady() {
                // Lets the list fill only once the fragment is both resumed and attached,
                // whichever of the two callbacks comes first.
                if (resumed == false || attached == false)
                        return;

                populateLanguages();
        }

        /**
         * Updates the ready state and fills the language list once the fragment is also attached.
         *
         * @param isVisibleToUser the new ready state.
         */
        @Override
        public void setLoading(boolean isVisibleToUser) {
                // The flag is named for visibility but stored as resumed, so passing false also
                // stops populateLanguages until the next true.
                resumed = isVisibleToUser;
                updateIfReady();
        }

        private void changeLanguage(Matcher matcher, String language) {
                // A second change while one is pending is dropped, not queued.
                if (loadPending)
                        return;

                showProgress();
                loadPending = true;

                // The language is stored as the consumer's language field through the session, and
                // the response goes to onLanguageChanged together with the given matcher.
                WalletSdk.getInstance()
                        .getConsumerSession()
                        .updateConsumerField("consumer_str_language",
                                       language,
                                       response -> onLanguageChanged(matcher, response));
        }

        private void onLanguageSelected(final int position) {
                // Nothing happens while offline; the spinner keeps whatever item the user picked.
                if (false == ensureLoggedIn())
                        return;

                WalletSdk creator = WalletSdk.getInstance();

                ArrayList<String> languages = creator.getSupportedLanguages();
                if (languages == null)
                        return;

                // Drops any position outside the SDK list, for example when the adapter and the
                // list differ in size.
                if (position < 0 || position >= languages.size())
                        return;

                String newLanguage     = languages.get(position);
                String currentLanguage = creator.getConsumerSession().getStoredLanguage();

                // A dialog appears only when a language is already stored and differs from the
                // pick. Example: stored fi, user picks sv, so the reboot dialog shows. Picking fi
                // again, or having nothing stored, only sets the spinner to the stored entry's
                // index, or leaves it alone when that code is not in the list.
                if (!currentLanguage.isEmpty() && !currentLanguage.equals(newLanguage)) {
                        MessageDialog.showMessageWithListener(getActivity().getSupportFragmentManager(),
                                                        R.string.app_name,
                                                        R.string.change_reboot_txt,
                                                        (dialog, something) -> onRebootConfirmed(newLanguage, languages, currentLanguage, dialog, something));
                } else {
                        int index = languages.indexOf(currentLanguage);

                        if (index >= 0 && index < languages.size())
                                languageSpinner.setSelection(index);
                }
        }

        private void populateLanguages() {
                if (!resumed)
                        return;

                WalletSdk        creator   = WalletSdk.getInstance();
                ArrayList<String> languages = creator.getSupportedLanguages();

                if (languageSpinner != null) {
                        // Show each language name in that language itself
                        ArrayList<String> objects = new ArrayList<>();
                        for (String lang : languages) {
                                // For example the code sv becomes svenska and fi becomes suomi, so
                                // each entry stays readable whatever language the app currently
                                // uses.
                                Locale locale = new Locale(lang);
                                objects.add(locale.getDisplayLanguage(locale));
                        }

                        ArrayAdapter<String> languageArrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_layout_item, objects);
                        languageSpinner.setAdapter(languageArrayAdapter);
                }
                // With one language or none there is nothing to choose, so the spinner is locked
                // on its first entry.
                if (languages.size() <= 1) {
                        languageSpinner.setSelection(0);
                        languageSpinner.setEnabled(false);
                }
                // Selects the stored language after the adapter is set; when the stored code is
                // not in the list, the current selection is kept.
                int position = languages.indexOf(creator.getConsumerSession().getStoredLanguage());
                if (position >= 0 && position < languages.size())
                        languageSpinner.setSelection(position);

                showConsumerNumber();
        }

        /**
         * Dismiss current progress dialog
         */
        public void dismissProgress() {
                // Clearing the reference in every case lets showProgress create a fresh dialog
                // next time.
                if (progressDialog != null)
                        progressDialog.dismiss();

                progressDialog = null;
        }

        /**
         * Execute open add email virtu activity
         */
        public void openAddEmailActivity() {
                if (false == ensureLoggedIn())
                        return;

                Intent intent = new Intent(getActivity(), SettingsAddVirtuEmailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
        }

        /**
         * Execute open change pin activity
         */
        public void openChangePinActivity() {
                if (false == ensureLoggedIn())
                        return;

                Intent intent = new Intent();
                intent.setClass(getActivity(), ChangePinActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
        }

        /**
         * Execute open Feedback activity. Single page or multi page with dynamic menu.
         */
        public void openFeedbackActivity() {

                if (false == ensureLoggedIn())
                        return;

                try {
                        // Defaults to the single-page feedback screen; the cached shop info
                        // decides whether a different screen or extras are used.
                        Intent      intent            = new Intent(getContext(), CustomerFeedbackActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PaymentRequest aux               = ResponseCache.getCachedShopInfo();
                        String        localeLang        = WalletSdk.getInstance().getCurrentLanguage();
                        boolean              isSingleShop      = JsonHelper.hasSingleUrl(aux);
                        HashMap<String, String> dynamicFooterMap  = JsonHelper.getFirstUrlMap(aux, localeLang);


                        // Only a map holding both url and description changes the intent. With
                        // several shops, the multi-page screen gets both values; with a single
                        // shop, the default screen gets just the url.
                        if (dynamicFooterMap != null && dynamicFooterMap.containsKey("url") && dynamicFooterMap.containsKey("description")) {

                                if (!isSingleShop) {
                                        intent = new Intent(getContext(), CustomerMultiFeedbackActivity.class);
                                        intent.putExtra("ext_url", dynamicFooterMap.get("url"));
                                        intent.putExtra("ext_description", dynamicFooterMap.get("description"));
                                } else {
                                        intent.putExtra("ext_url", dynamicFooterMap.get("url"));
                                }
                        }
                        startActivity(intent);

                } catch (Exception ex) {

                }
        }


        /**
         * Execute open About activity
         */
        public void openAboutActivity() {
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
        }

        /**
         * Open Terms of use Activity
         */
        public void openTermsActivity() {
                Intent intent = new Intent(getActivity(), TermsOfUseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
        }

        public void scheduleRefresh() {
                // Example: two offline taps within 500 ms queue a single check, because the second
                // call finds the flag still set and returns here.
                if (refreshScheduled)
                        return;

                refreshScheduled = true;

                Handler handler = new Handler(Looper.getMainLooper());
                // The silent check runs on the main thread after 500 ms.
                handler.postDelayed(() -> registerConsumerListener(), 500);
        }

        /**
         * Show progress dialog
         */
        public void showProgress() {
                // At most one dialog is kept; repeated calls while one is showing do nothing.
                if (progressDialog == null)
                        progressDialog = ProgressDialog.showProgress(getChildFragmentManager());
        }

        @Override
        public void onAttach(Context context) {
                super.onAttach(context);
                this.attached = true;
        }

        @Override
        public void onCreate(Bundle savesInstanceState) {
                super.onCreate(savesInstanceState);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
                // Loaded first so ensureLoggedIn has its message before any click can reach it.
                errorText = getActivity().getResources().getString(R.string.web_page_error);

                // Inflate the layout for this fragment
                View                     view           = inflater.inflate(R.layout.fragment_native_settings_for_virtual_user, container, false);
                View                     changePinButton      = view.findViewById(R.id.settings_change_pin_button);
                View                     appInfoButton      = view.findViewById(R.id.settings_app_info_button);
                View                     termsOfUseButton     = view.findViewById(R.id.settings_terms_of_use_button);
                View                     addEmailButton      = view.findViewById(R.id.settings_add_email);
                ImageView                logoView          = view.findViewById(R.id.view_logo);
                View                     feedbackButton      = view.findViewById(R.id.settings_feedback_button);
                FeatureFlags flags          = FeatureFlags.getInstance();

                // The logo is hidden unless the named feature flag is on.
                if (flags.isEnabled("SHOW_MILAFEN_LOGO_IN_SETTINGS") == false)
                        logoView.setVisibility(View.GONE);

                TextView registeredString = view.findViewById(R.id.registered_features);
                // The registered-features text is shown only when its string resource has content.
                if (getActivity().getResources().getString(R.string.registered_user_features_message).isEmpty())
                        registeredString.setVisibility(View.GONE);
                else
                        registeredString.setVisibility(View.VISIBLE);

                view.findViewById(R.id.settings_change_user).setOnClickListener(view1 -> onChangeUserClicked(view1));

                consumerNumberView      = view.findViewById(R.id.consumer_number);
                consumerNumberHeadingView      = view.findViewById(R.id.consumer_number_heading);


                // Both start hidden; showConsumerNumber reveals them once a name exists.
                consumerNumberHeadingView.setVisibility(View.GONE);
                consumerNumberView.setVisibility(View.GONE);

                languageSpinner =  view.findViewById(R.id.settings_language_spinner);
                // Each selection, whether made by the user or by setSelection, goes through
                // onLanguageSelected.
                languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view,
                                                   int position,
                                                   long id) {
                                onLanguageSelected(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                });

                feedbackButton.setOnClickListener(view1 -> onFeedbackClicked(view1));
                changePinButton.setOnClickListener(v -> onChangePinClicked(v));
                addEmailButton.setOnClickListener(v -> onAddEmailClicked(v));
                appInfoButton.setOnClickListener(v -> onAppInfoClicked(v));
                termsOfUseButton.setOnClickListener(v -> onTermsClicked(v));

                return view;
        }

        @Override
        public void onDestroy() {
                // Drops the reference without dismissing, since onPause has already dismissed any
                // dialog.
                this.progressDialog = null;

                super.onDestroy();
        }

        @Override
        public void onDetach() {
                super.onDetach();
                this.attached = false;
        }

        @Override
        public void onPause() {
                super.onPause();

                // The dialog closes when the screen leaves the foreground, but loadPending stays
                // set until the pending response arrives.
                this.dismissProgress();
        }

        @Override
        public void onResume() {
                super.onResume();

                WalletSdk creator = WalletSdk.getInstance();
                // Being offline does not block the screen here; only a delayed silent recheck is
                // queued.
                if (creator.isOnline() == false)
                        scheduleRefresh();

                // resumed is set before populateLanguages, which would otherwise return early.
                resumed = true;

                populateLanguages();
        }

        @Override
        public void onStop() {
                super.onStop();

                // Stops later populateLanguages calls until the next resume.
                resumed = false;
        }

}
