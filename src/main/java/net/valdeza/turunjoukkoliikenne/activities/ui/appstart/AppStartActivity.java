/*
 * Runs the start-up and login flow as a state machine. AppStartViewModel holds an integer
 * navigation target, onCreate observes it, and handleStateUpdate turns each value into a fragment
 * swap, an initialization step or a jump to another activity. The first onResume sets state 1,
 * which resolves the region and moves to 2, where the launch intent's extras pick the entry state
 * (3, the splash, by default). Fragments share one container, are created once per tag, and are
 * shown or hidden by activateFragment, which stores the visible tag in the view model so back
 * presses and resumes can find it. Results from the phone-change screen, request code 819 and
 * permission prompts feed new values back into the same navigation target.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.appstart;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.NetworkPolicy;

import base.BaseFragment;
import config.FeatureFlags;
import app.account.WalletSdk;
import app.model.ApiResponse;
import app.milafen.PaymentLayer;
import app.startup.AppInitializer;
import app.util.AssetsPropertyReader;
import app.util.BrightnessHelper;
import app.util.DarkModeConfig;
import app.util.LocaleHelper;
import app.util.PermissionUtils;
import app.util.PicassoHelper;
import app.util.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ChangePasswordActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.phonechange.PhoneChangeActivity;

public class AppStartActivity extends AppCompatActivity {

    /**
     * Holds the navigation target and the rest of the flow state. It is set in onCreate, and every
     * other method here assumes onCreate has already run.
     */
    private AppStartViewModel viewModel;
    /**
     * Whether the activity has been created and not yet destroyed
     */
    private boolean alive = false;

    /**
     * Set from the launch extras in handleExtras; startMainActivity passes it on to MainActivity
     * as RELOAD_TRANSACTIONS.
     */
    private boolean reloadTransactions = false;
    /**
     * Set from the languageChange extra; startMainActivity passes it on to MainActivity as
     * LANGUAGE_CHANGE_RESTART.
     */
    private boolean languageChanged = false;

    /**
     * Shows the fragment for tag in R.id.appStartFragment, creating it on first use, and hides the
     * one whose tag the view model last stored. A null or empty tag is logged and ignored, and any
     * exception inside is logged rather than thrown.
     */
    private void activateFragment(String tag) {
        if (tag == null || tag.length()<=0) {
            Log.e("AppStart", "activateFragment: fragment's tag missing");
            return;
        }
        try {
            FragmentTransaction ftm = getSupportFragmentManager().beginTransaction();

            BaseFragment toBeShown = findFragment(tag);

            // A fragment added earlier under this tag is reused, so each screen keeps one instance
            // for the life of the fragment manager.
            if(toBeShown == null) {
                new StringBuilder().append("activateFragment  create new ").append(tag).append(" fragment");
                toBeShown = createFragment(tag, ftm);
            }

            // The view model's initial-fragment value is the tag now on screen. Asking for that
            // same tag returns here, and the uncommitted transaction is dropped along with any add
            // queued by createFragment.
            String oldTag = viewModel.getInitialFragment();
            if(oldTag != null && oldTag.equals(tag)) {
                return;
            }

            BaseFragment toBeHidden = null;
            if(oldTag!=null && !oldTag.isEmpty() && !oldTag.equals(tag)) {
                toBeHidden = findFragment(oldTag);
                if(toBeHidden!=null){

                    // The outgoing tag is recorded as the current fragment unless it is the
                    // loading screen.
                    if (!oldTag.equals("loading"))
                        viewModel.setCurrentFragment(oldTag);

                    new StringBuilder().append("activateFragment  hide ").append(toBeHidden.getTag()).append(" fragment");
                    ftm.hide(toBeHidden);
                }
            }

            // This call comes after hide, so under FragmentTransaction rules the animations apply
            // only to the show.
            ftm.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left);

            new StringBuilder().append("show ").append(tag).append(" fragment");
            ftm.show(toBeShown);
            // commitNow applies the transaction synchronously. The tag is stored and setActive
            // runs only after the fragments have really been swapped.
            ftm.commitNow();
            viewModel.setInitialFragment(tag);

            if(toBeHidden!=null){
                toBeHidden.setActive(false);
            }

            // Each fragment is told of its new visibility only after the swap has taken effect.
            toBeShown.setActive(true);
        } catch (Exception ex) {
            Log.e("AppStart", "Exception, could not activate fragment", ex);
        }
    }

    /**
     * Builds the fragment for a known tag and queues an add into the caller's transaction under
     * that tag, which lets findFragment locate it later. An unknown tag returns null and adds
     * nothing.
     */
    private BaseFragment createFragment(String tag, FragmentTransaction ftm) {
        new StringBuilder().append("createFragment ").append(tag);

        BaseFragment newFragment;

        if(tag.equals("splash")){
            tag = "splash";
            newFragment = SplashFragment.newInstance();
        } else if(tag.equals("loading")){
            tag = "loading";
            newFragment = LoadingFragment.newInstance();
        }else if(tag.equals("region")){
            tag = "region";
            newFragment = RegionSelectionFragment.newInstance();
        }else if(tag.equals("permission")){
            tag = "permission";
            newFragment = PermissionsFragment.newInstance();
        }else if(tag.equals("consuLogin")){
            tag = "consuLogin";
            newFragment = ConsumerLoginFragment.newInstance();
        }else if(tag.equals("terms")){
            tag = "terms";
            newFragment = TermsFragment.newInstance();
        }else if(tag.equals("loginSelect")){
            tag = "loginSelect";
            newFragment = LoginSelectFragment.newInstance();
        }else if(tag.equals("newPin")){
            tag = "newPin";
            newFragment = NewPinFragment.newInstance();
        }else if(tag.equals("activationCode")){
            tag = "activationCode";
            newFragment = ActivationCodeFragment.newInstance();
        }else if(tag.equals("login")) {
            tag = "login";
            newFragment = LoginFragment.newInstance();
        }else if(tag.equals("virtuLogin")) {
            tag = "virtuLogin";
            newFragment = VirtualConsumerFragment.newInstance();

        } else if (tag.equals("virtuLoginAfterTerms")) {
            // added under its own tag, separate from the plain virtual login fragment
            tag = "virtuLoginAfterTerms";
            // The terms_accepted flag in the arguments is the only thing in the fragment itself
            // that separates it from the plain virtual login one.
            Bundle bundle = new Bundle();
            bundle.putBoolean("terms_accepted", true);
            newFragment = VirtualConsumerFragment.newInstance(bundle);
        }
        else
            return null;

        // The add is only queued, not committed; activateFragment commits it together with the
        // show.
        ftm.add(
                R.id.appStartFragment, newFragment, tag);

        return newFragment;
    }

    /**
     * Returns null both when no fragment has this tag and when the fragment found is not a
     * BaseFragment.
     */
    private BaseFragment findFragment(String tag) {
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if(f instanceof BaseFragment)
            return (BaseFragment) f;
        else
            return null;
    }

    /**
     * Copies the launch extras into the view model, records the two MainActivity flags, and sets
     * the entry state as the new navigation target.
     */
    private void handleExtras(Bundle extras) {
        ArrayList<String> consumerPendingList = null;
        // The pending list is read only when validateActivationCode is present; that key also
        // makes 11 a candidate entry state below.
        if(extras.containsKey("validateActivationCode")) {
            consumerPendingList = extras.getStringArrayList("consumerPendingList");
            viewModel.getPhoneNumbers().setValue(consumerPendingList);
        }

        // Missing boolean keys default to false, so both of these view-model values are reset on
        // every start that carries extras.
        boolean regionLogoutOnFinish = extras.getBoolean("regionLogoutOnFinish", false);
        viewModel.setActive(regionLogoutOnFinish);

        boolean consumerOTPRotten = extras.getBoolean("consumerOTPRotten", false);
        viewModel.getTermsAccepted().setValue(consumerOTPRotten);

        new StringBuilder().append("handleExtrasAndStartFragment: otpRotten: ").append(consumerOTPRotten);

        final String key = "registrationPhoneNumber";
        if(extras.containsKey(key)) {
            String phoneNbr = extras.getString(key, "");
            viewModel.getNewPhoneNumber().setValue(phoneNbr);
        }

        // Example: extras with both validateActivationCode and virtualAutoLogin end at 14, the
        // virtual login, not 11, because later checks overwrite earlier ones.
        // appStartActivityNextStage overrides them all, and extras with none of these keys leave
        // 3, the splash.
        int initialState = 3;
        if(extras.containsKey("loginLostPasswordUsed")) {
            initialState = 13;
        }
        if(extras.containsKey("validateActivationCode")) {
            initialState = 11;
        }
        if(extras.containsKey("virtualAutoLogin")) {
            initialState = 14;
        }
        if(extras.containsKey("appStartActivityNextStage")) {
            initialState = extras.getInt("appStartActivityNextStage");
        }

        if(extras.containsKey("reloadTransactions")) {
            reloadTransactions = true;
        }

        if(extras.containsKey("languageChange")) {
            languageChanged = true;
        }

        viewModel.getNavigationTarget().setValue(initialState);
    }

    /**
     * Reads a share code from a VIEW intent and stores it in the consumer session. Any other
     * action, a missing URI, or a URI without host or scheme leaves the session untouched, and
     * parsing errors are logged.
     */
    private void handleStartupUri(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if(uri != null) {
                try {
                    new StringBuilder().append("Startup uri is ").append(uri.toString());
                    String host = uri.getHost();
                    String scheme = uri.getScheme();
                    String requiredScheme = getString(R.string.app_start_uri);

                    String code = "";

                    if(host != null && !host.isEmpty() && scheme != null && !scheme.isEmpty()) {
                        // Check if app URI
                        if(scheme.equals(requiredScheme) && host.equals("sharecode")) {
                            List<String> params = uri.getPathSegments();
                            if (params.size() > 0) {
                                code = params.get(0);
                            }
                        }

                        // Check if web app URI
                        if(scheme.equals("https") && host.contains("paycore.example") && host.contains("share")) {
                            List<String> params = uri.getPathSegments();
                            if (params.size() > 0) {
                                code = uri.getLastPathSegment();
                            }
                        }

                    }

                    // An empty code, which is also the result when neither form matched, never
                    // overwrites a share code already stored.
                    if(!code.isEmpty()) {
                        WalletSdk.getInstance().getConsumerSession().setShareCode(code);
                    }

                } catch (Exception ex) {
                    Log.e("AppStart", "Exception with url-schemes", ex);
                }
            }
        }
    }

    /**
     * Dispatches one navigation value; the view model, the fragments and the result handlers here
     * set the next one. A null value is logged and ignored, and an unknown value only logs.
     */
    private void handleStateUpdate(Integer state) {
        if(state == null) {
            Log.e("AppStart", "handleStateUpdate: NULL state!");
            return;
        }

        switch (state) {
            case 0:
                new StringBuilder().append("handleStateUpdate: initial [").append(state).append("]");
                break;
            case 1:
                new StringBuilder().append("handleStateUpdate: Initialize with region [").append(state).append("]");
                initRegion();
                break;
            case 2:
                new StringBuilder().append("handleStateUpdate: Starting up [").append(state).append("]");

                // State 2 is reached from initRegion; without extras the flow goes straight to the
                // splash.
                Bundle extras = getIntent().getExtras();
                if(extras != null) {
                    handleExtras(extras);
                }
                else {
                    viewModel.getNavigationTarget().setValue(3);
                }
                break;
            case 3:
                new StringBuilder().append("handleStateUpdate: Splash screen [").append(state).append("]");
                activateFragment("splash");
                break;
            case 4:
                new StringBuilder().append("handleStateUpdate: Initialize Paycore [").append(state).append("]");
                // initService moves on to state 5 or 6 only when the server is ready; otherwise
                // the view model's welcome flow takes over.
                initService();
                break;
            case 5:
                new StringBuilder().append("handleStateUpdate: Check needed permissions [").append(state).append("]");

                // initService sets loading to true only when some permission is still missing, so
                // only then is the permission screen shown before consumer login.
                boolean isLoadingVisible = viewModel.getLoading().getValue() == Boolean.TRUE;
                if (isLoadingVisible) {
                    activateFragment("permission");
                }
                else
                    activateFragment("consuLogin");
                break;
            case 6:
                new StringBuilder().append("handleStateUpdate: Start consumer login [").append(state).append("]");
                activateFragment("consuLogin");
                break;
            case 7:
                new StringBuilder().append("handleStateUpdate: Login selection view [").append(state).append("]");
                // With the flag on, the choice screen is skipped and the manual login fragment is
                // shown directly.
                if(FeatureFlags.getInstance().isEnabled("HIDE_VIRTUAL_LOGIN")){
                    activateFragment("login");
                } else {
                    activateFragment("loginSelect");
                }
                break;
            case 8:
                new StringBuilder().append("handleStateUpdate: Terms of use for user login [").append(state).append("]");
                activateFragment("terms");
                break;
            case 9:
                new StringBuilder().append("handleStateUpdate: Terms of use for registration [").append(state).append("]");
                // Registration terms reuse the same terms fragment as state 8.
                activateFragment("terms");
                break;
            case 10:
                new StringBuilder().append("handleStateUpdate: Enter new pin [").append(state).append("]");
                activateFragment("newPin");
                break;
            case 11:
                new StringBuilder().append("handleStateUpdate: Registration activation code [").append(state).append("]");
                activateFragment("activationCode");
                break;
            case 12:
                new StringBuilder().append("handleStateUpdate: Change region [").append(state).append("]");
                // Sets the view model's active value to true before showing the region list;
                // handleExtras sets the same value from regionLogoutOnFinish.
                viewModel.setActive(true);
                activateFragment("region");
                break;
            case 13:
                new StringBuilder().append("handleStateUpdate: User manual login [").append(state).append("]");
                activateFragment("login");
                break;
            case 14:
                new StringBuilder().append("handleStateUpdate: Virtual user login [").append(state).append("]");
                activateFragment("virtuLogin");
                break;
            case 15:
                final Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
                // NEW_TASK with CLEAR_TASK clears the existing task, so the password-change screen
                // becomes its only activity.
                changePasswordIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(changePasswordIntent);
                break;
            case 16:
                new StringBuilder().append("handleStateUpdate: Start MainActivity [").append(state).append("]");
                startMainActivity();
                break;
            case 17:
                new StringBuilder().append("handleStateUpdate: Cancel login [").append(state).append("]");
                // The loading fragment covers the screen while the view model runs the fallback;
                // state 18 does the same before requestExit.
                activateFragment("loading");
                viewModel.requestLoginFallback();
                break;
            case 18:
                new StringBuilder().append("handleStateUpdate: Logout and restart[").append(state).append("]");
                activateFragment("loading");
                viewModel.requestExit();
                break;
            case 19:
                new StringBuilder().append("handleStateUpdate: Start Phone setting [").append(state).append("]");
                // The phone-change result comes back through handleActivityResult as state -1 or
                // 17.
                startPhoneSettings();
                break;
            case 20:
                new StringBuilder().append("handleStateUpdate: Virtual user login [").append(state).append("]");
                // State 20 uses a separate fragment instance whose arguments mark the terms as
                // accepted.
                activateFragment("virtuLoginAfterTerms");
                break;
            case -1:
                new StringBuilder().append("handleStateUpdate: Re-start activity [").append(state).append("]");

                // Clear activity and start new task
                final Intent restartIntent = new Intent(this, NotificationProcessActivity.class);
                // The restart goes through NotificationProcessActivity, which routes either to
                // MainActivity or back to this activity.
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(restartIntent);

                // End current
                ActivityCompat.finishAffinity(this);
                break;
            case -2:
                new StringBuilder().append("handleStateUpdate: Finish activity [").append(state).append("]");
                // If another activity sits below this one, finishing returns to it. As the task
                // root, finishing would leave nothing, so MainActivity is started instead.
                if (!isTaskRoot())
                    finish();
                else
                    startMainActivity();
                break;
            default:
                Log.e("AppStart", "handleStateUpdate: Undefined state update!");
        }
    }

    /**
     * Uses the stored region when one is set. With none, one configured region (or none at all)
     * means initializing with an empty region, while several show the region picker and return
     * without advancing. Example: two region entries and no stored region leave the flow on the
     * region fragment.
     */
    private void initRegion() {
        String region = null;
        if((region=WalletSdk.getInstance().getRegion())!=null && region.length()>0) {
            new StringBuilder().append("initRegion: Region is ").append(region);
        }
        else {
            if (AssetsPropertyReader.getInstance().getRegionProperties().size() <= 1) {
                region = "";
            } else {
                activateFragment("region");
                return;
            }
        }

        PaymentLayer.initWithRegion(this, region);
        // LiveData setValue dispatches to an active observer at once, so handleStateUpdate runs
        // state 2 before this method returns.
        viewModel.getNavigationTarget().setValue(2);
    }

    /**
     * The alive check means that a finish posted by finishDelayed does nothing once onDestroy has
     * run.
     */
    private void finishIfAlive(){
        try{
            if(alive)
                finish();
        }catch(Exception ex){
            Log.e("AppStart", "Exception in finishing appStart");
        }
    }


    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; startPhoneSettings launches through it.
     */
    private final ActivityResultLauncher<Intent> intentLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleActivityResult(result));

    /**
     * A successful phone change restarts the whole flow through state -1. Any other result,
     * including back or cancel, goes to state 17.
     */
    private void handleActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK)
            viewModel.getNavigationTarget().setValue(-1);
        else
            viewModel.getNavigationTarget().setValue(17);
    }

    /**
     * Observer for the operation result. The response itself is not read; the view model's
     * welcome-message value is passed to LocaleHelper.setLanguage when it is not null.
     */
    private void onLocaleChanged(ApiResponse oneTimePinCheckResponse) {
        final String welcomeMessage = viewModel.getWelcomeMessage();
        if(welcomeMessage != null) {
            new StringBuilder().append("consumerLoginResponse - onChanged: Set new locale to ").append(welcomeMessage);
            LocaleHelper.setLanguage(this, welcomeMessage);
        }
    }

    private static void onViewModelState(Integer integer) {
        new StringBuilder().append("View Model state - onChanged: ").append(integer);
    }

    private static void onExitAllowed(Boolean allowed) {
        new StringBuilder().append("exitOnBackPressed. Allow exit ").append(allowed);
    }

    /**
     * Applies the consumer's stored language, then starts MainActivity with the flags gathered in
     * this flow passed as boolean extras.
     */
    private void startMainActivity() {
        AppInitializer.setAppLanguage(this, WalletSdk.getInstance().getConsumerSession().getStoredLanguage());

        Intent mainActIntent = new Intent(this, MainActivity.class);
        if(viewModel.isPendingLogin()) mainActIntent.putExtra("FAST_LOGIN", true);
        if(reloadTransactions) mainActIntent.putExtra("RELOAD_TRANSACTIONS", true);
        if(languageChanged) mainActIntent.putExtra("LANGUAGE_CHANGE_RESTART", true);
        mainActIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainActIntent);

        // This activity finishes itself only in the pending-login case, and then after a delay.
        if(viewModel.isPendingLogin())
            finishDelayed(); // Finish activity
    }

    /**
     * Stores the requested permissions and the subset still missing in the view model. If the
     * server is ready it moves to 5 or 6; otherwise it hands over to startWelcomeFlow. Example:
     * two missing permissions set loading to true and state 5, which shows the permission
     * fragment.
     */
    private synchronized void initService() {
        String[] permissionsList = null;
        // get permissionsList and store it to view's model
        permissionsList = PermissionUtils.getRequestedPermissions(getApplication());
        viewModel.getPermissions().setValue(permissionsList);

        // get getNeededPermissionsList and store it to view's model
        List<String> missingPermissionList = PermissionUtils.getNeededPermissions(getApplication(), permissionsList);
        // The missing-permission list is kept in the view model's account-list value.
        viewModel.getAccountList().setValue(missingPermissionList);

        boolean missingPermissions = (missingPermissionList.size() > 0);

        viewModel.getLoading().setValue(missingPermissions);

        new StringBuilder().append("startPaycore: getNeededPermissionsList: size ").append(missingPermissionList.size());

        boolean serverInitialize = viewModel.isServerReady();

        if(serverInitialize) {
            Integer nextState;
            if(missingPermissions)
                nextState = 5;
            else
                nextState = 6;

            viewModel.getNavigationTarget().setValue(nextState);
        }
        else {
            viewModel.startWelcomeFlow();
        }
    }

    private void startPhoneSettings() {

        final Intent intent = new Intent(this, PhoneChangeActivity.class);
        // SINGLE_TOP reuses a phone-change screen that is already on top instead of stacking a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentLauncher.launch(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the chosen locale before any resources are read.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * Posts finishIfAlive to the main looper to run 500 ms later instead of finishing at once; the
     * alive flag makes the callback do nothing if the activity is destroyed first.
     */
    public void finishDelayed(){
        Handler handler = new Handler(this.getMainLooper());
        Runnable runnable = () -> finishIfAlive();
        handler.postDelayed(runnable, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 819 is handled; any other code gets just the super call.
        switch (requestCode) {
            case 819:
                if (resultCode == Activity.RESULT_OK) {
                    // Email verification is marked true for any OK result, even when no email
                    // comes back. Only a non-empty email also sets the user id and moves to manual
                    // login, state 13.
                    viewModel.getEmailVerified().setValue(true);
                    if (data == null) {
                        return;
                    }
                    String email = data.getStringExtra("email");
                    if (email == null || email.isEmpty()) {
                        return;
                    } else {
                        viewModel.setUserId(email);
                        viewModel.getNavigationTarget().setValue(13);
                    }
                } else {
                    viewModel.getEmailVerified().setValue(false);
                }
                break;
        }

    }


    @Override
    public synchronized void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fList = fragmentManager.getFragments();
            new StringBuilder().append("amount of fragus in manager ").append(fList.size()).append(" :");
            for (Fragment f : fList) {
                new StringBuilder().append("").append(f.getTag()).append(" isVisible ").append(f.isVisible());

            }

            // With no fragments added yet there is nothing to delegate to, so the default back
            // behaviour applies.
            if(fList.size() == 0) {
                super.onBackPressed();
                return;
            }


            // The visible tag is the one activateFragment stored as the initial fragment.
            String currentFragmentTag = viewModel.getInitialFragment();
            if (currentFragmentTag != null && !currentFragmentTag.equals("noneFragment")) {
                Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

                if(currentFragment instanceof BaseFragment) {
                    new StringBuilder().append("onBackPressed, tag: ").append(currentFragmentTag);
                    ((BaseFragment) currentFragment).handleBackPressed();
                }
            } else{
                Log.e("AppStart", "current fragment is null..");
            }

            // allow exit if the view model permits it
            final boolean allowExit = viewModel.getConnectionBlocked().getValue();

            if (allowExit) super.onBackPressed();
        } catch (Exception e){
            Log.e("AppStart", "Exception in back", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that finishIfAlive can act for the activity's whole lifetime.
        alive = true;

        // Hide the title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }catch(Exception ex) {
            new StringBuilder().append("").append(ex);
        }

        // The no-title window feature was requested above because Android accepts it only before
        // content is set.
        setContentView(R.layout.activity_app_start);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        // Load background image
        PicassoHelper.init(this);
        // NetworkPolicy.OFFLINE makes Picasso load the background from its cache only, with no
        // network request.
        PicassoHelper.load(this, (ImageView) findViewById(R.id.appStartBackgroundImage), "background_login", NetworkPolicy.OFFLINE);
        // Runs before the view model exists because it only writes to the consumer session.
        handleStartupUri(this.getIntent());

        final AppStartViewModelFactory factory = new AppStartViewModelFactory();
        final ViewModelProvider viewModelProvider = new ViewModelProvider(this, factory);
        // ViewModelProvider returns the same instance after a configuration change, so flow state
        // such as the visible fragment tag survives recreation.
        viewModel = viewModelProvider.get(AppStartViewModel.class);
        viewModel.setDefaultMessage(getString(R.string.dlg_login_failed_message));
        viewModel.loadPreferences(getSharedPreferences("appFirstStart", Context.MODE_PRIVATE));

        // These observers receive values only while the activity is at least started; onResume
        // then drives the first transition.
        viewModel.getNavigationTarget().observe(this, this::handleStateUpdate);
        viewModel.getOperationResult().observe(this, this::onLocaleChanged);
        // The view model can also ask for a screen directly by setting a tag here, without going
        // through a numeric state.
        viewModel.getFragmentTag().observe(this, this::activateFragment);
        viewModel.getStartStep().observe(this, AppStartActivity::onViewModelState);
        viewModel.getConnectionBlocked().observe(this, AppStartActivity::onExitAllowed);

        // Starting at false keeps back presses inside the flow and gives onBackPressed a non-null
        // value to unbox.
        viewModel.getConnectionBlocked().setValue(false);

        new StringBuilder().append("AppStart activityState: ").append(viewModel.getNavigationTarget().getValue());
    }

    @Override
    protected void onDestroy() {
        // From here on, a pending finishDelayed callback no longer calls finish.
        alive = false;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean locationEnabled = false;

        for (int i = 0; i < permissions.length ; i++) {
            if(permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {

                String aPermission = permissions[i];

                // An interrupted request delivers empty result arrays, so the grant is read only
                // when results exist.
                if(grantResults.length > 0) {
                    new StringBuilder().append("onRequestPermissionsResult: ").append(aPermission).append(" grant ").append(grantResults[i]);

                    locationEnabled = (grantResults[i] == PackageManager.PERMISSION_GRANTED);

                    if(grantResults[i] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        PermissionUtils.setNeverAskPermission(getApplication(), permissions[i], true);
                    }
                }
            }
        }

        new StringBuilder().append("onRequestPermissionsResult: Location ").append(locationEnabled);
        viewModel.getRetryEnabled().setValue(locationEnabled);

        viewModel.getLoading().setValue(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        BrightnessHelper.getInstance().storeOriginalBrightness(this);

        // On the first resume for a view model, skip-auto-login is set and the flow starts at
        // state 1. Later resumes, including after recreation with the same view model, only
        // re-activate a visible splash fragment.
        if(!viewModel.isSkipAutoLogin()) {
            viewModel.enableSkipAutoLogin();
            viewModel.getNavigationTarget().setValue(1);
        }
        else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String currentFragmentTag = viewModel.getInitialFragment();
            if (currentFragmentTag != null && !currentFragmentTag.equals("noneFragment")) {
                Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

                if(currentFragment instanceof BaseFragment) {
                    if (currentFragmentTag.equals("splash")) {
                        ((BaseFragment) currentFragment).setActive(true);
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Dark mode, the payment layer and the locale are re-applied on every start, not only when
        // the activity is created.
        DarkModeConfig.apply();

        PaymentLayer.initialize(this);
        LocaleHelper.wrap(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
