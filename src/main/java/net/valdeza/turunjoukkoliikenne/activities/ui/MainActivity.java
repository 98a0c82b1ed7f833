/*
 * Runs the app's main screen: a bottom navigation bar whose item ids key a SparseArray of
 * fragments, with the shown fragment resumed and every other one hidden and capped at STARTED.
 * Startup flows from onResume or onTopResumedActivityChanged through scheduleStartup and
 * refreshStartup; the first pass runs setupViewModel, which builds the shop, products and
 * flag-gated tabs and wires TransactionViewModel LiveData into refreshTicketFragments. Local
 * broadcasts from fragments trigger product, shop and Perille reloads, and reloadPending carries a
 * reload forward when its fragment is missing. The activity also keeps the ticket notification and
 * badge, screenshot blocking, the NFC preferred service and the PIN dialog in step with that
 * state.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.NetworkPolicy;

import alerts.ServiceInfoPagerFragment;
import app.auth.VirtualConsumerManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import config.FeatureFlags;
import app.account.WalletSdk;
import app.security.LocationFinder;
import app.security.TimeProvider;
import app.dialogs.AppPinDialog;
import errors.ErrorUtils;
import app.dialogs.ActionCallback;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentOptions;
import app.api.HttpApiTask;
import portal.PortalWebFragment;
import app.ui.NativeSettingsFragment;
import app.ui.RouteMapWebFragment;
import app.ui.VirtualUserSettingsFragment;
import app.ui.WebPageFragment;
import app.ui.WebShopFragment;
import app.startup.AppInitializer;
import timetables.TimetablesFragment;
import app.util.BrightnessHelper;
import app.util.DensityUtils;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.PicassoHelper;
import app.util.PinLockManager;
import app.util.StatusBarHelper;
import app.util.ToastMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.NotificationProcessActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.shareable.ShareableActivity;
import net.valdeza.turunjoukkoliikenne.services.TicketNfcCardService;

public class MainActivity extends AppCompatActivity {
    /**
     * Created in setupViewModel on the first startup pass and null before it, which is why
     * refreshMainContent checks it before calling subscribeAccept.
     */
    private TransactionViewModel viewModel = null;
    /**
     * Set by the RELOAD_USER and refresh-ticket broadcasts; refreshTicketFragments resets it to
     * false once the products fragment has been told to refresh while skipping the cache.
     */
    private boolean forceSkipCache = false;
    /**
     * Keeps the pending-email-verification toast to at most one showing per activity instance.
     */
    private boolean emailVerifyShown = false;
    private ViewGroup container;
    private BottomNavigationView bottomNavigation;
    private TextView title;
    private LinearLayout reloadButton;
    private LinearLayout helpButtonView;
    private LinearLayout alertButtonView;
    /**
     * Maps a position, which is also the bottom-navigation item id, to its fragment; each
     * getXxxFragment method reads one fixed key, and clearFragments and
     * addWebShopFragmentWithCommand empty it.
     */
    private final SparseArray<BaseFragment> fragments = new SparseArray<BaseFragment>();
    /**
     * Static, so one lock is shared by every instance; acquired in onCreate and released once the
     * web shop fragment is added.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private BaseFragment currentFragment = null;
    /**
     * Recorded in activateFragment just before currentFragment changes, so restorePreviousFragment
     * can return to the tab shown before the last switch.
     */
    private BaseFragment previousFragment = null;
    private Dialog exitDialog = null;
    /**
     * Set when a reload broadcast arrives before its fragment exists, or after a login error;
     * setupViewModel consumes it by refreshing the shop and Perille pages and clearing it.
     */
    private boolean reloadPending = false;
    /**
     * The first refreshStartup builds everything through setupViewModel; every later call only
     * refreshes content.
     */
    private boolean started = false;
    private boolean reloadTransactions = false;
    private boolean fastLogin = false;
    private boolean screenshotsEnabled = false;
    /**
     * Counts toolbar-logo taps and is never reset; onLogoClicked enables screenshots from the
     * tenth tap on.
     */
    private int screenshotTapCount = 0;
    private LinearLayout searchButton;
    private Handler handler;
    /**
     * Both are created in onCreate before startRefreshIfNeeded, which can post startupTask on this
     * handler right away.
     */
    private Runnable startupTask;
    /**
     * Static record of registered receivers; unregisterReceivers unregisters only what is listed
     * here, so a second call does nothing.
     */
    private final static List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Given to the products fragment; when it asks for the shop, the shop tab is selected.
     */
    final BaseFragment.Listener fragmentListener = this::onWebShopRequested;
    /**
     * Reapplies the stored language and forces a cache-skipping transaction request after the user
     * data is reloaded.
     */
    private final BroadcastReceiver reloadUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("RELOAD_USER")) {
                String lang = WalletSdk.getInstance().getConsumerSession().getStoredLanguage();
                AppInitializer.setAppLanguage(MainActivity.this, lang);

                // The policy "force_skip_cache" is not "cache_rules", so refreshTicketFragments
                // passes it unchanged to requestTransactionsDelayed and returns without touching
                // the views.
                forceSkipCache = true;
                refreshTicketFragments("force_skip_cache", forceSkipCache);
            }
        }
    };

    private final BroadcastReceiver reloadWebShopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("RELOAD_WEBSHOP")) {
                if (getWebShopFragment() != null) {
                    getWebShopFragment().onRefresh();
                    getWebShopFragment().updateLoadingBar();
                    // Only WebPageFragment instances have reloadPage; other shop fragment types
                    // get just the refresh and loading-bar update.
                    if (getWebShopFragment() instanceof WebPageFragment) {
                        ((WebPageFragment) getWebShopFragment()).reloadPage();
                    }
                } else {
                    // The shop tab does not exist yet, so setupViewModel performs the reload once
                    // it creates the tabs.
                    reloadPending = true;
                }

            }
        }
    };

    private BroadcastReceiver reloadPerilleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("RELOAD_PERILLE")) {
                if (getPerilleFragment() != null) {
                    getPerilleFragment().refresh();
                } else {
                    // Same deferral as the shop reload: setupViewModel refreshes the Perille page
                    // later.
                    reloadPending = true;
                }

            }
        }
    };

    private final BroadcastReceiver appPinLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals("APP_PIN_LOCK")) {
                boolean lock = intent.getBooleanExtra("APP_PIN_LOCK_ENABLED", false);
            }
        }
    };

    // For updating products list when purchase is completed
    private BroadcastReceiver purchaseCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Objects.equals also covers a null action, which the other receivers check for
            // separately.
            if (Objects.equals(intent.getAction(), "WebShopFragment.ACTION_ON_PURCHASE_COMPLETED")) {
                // The default of -1 is the same value as RESULT_OK, so an intent without
                // PurchaseResultState also switches to the products tab below.
                int result = intent.getIntExtra("PurchaseResultState", -1);
                // Products come from the view model's cache, not the LiveData, so the list
                // reflects the purchase without waiting for a new request.
                ApiResponse response = viewModel.readCachedProducts();
                if (response != null) {
                    PaymentOptions options = (PaymentOptions) response.getData();
                    getProductsFragment().onTransactionsLoaded(options);
                    if (getWebShopFragment() != null) {
                        getWebShopFragment().updateLoadingBar();
                    }
                }
                if (result == FragmentActivity.RESULT_OK) {
                    showProductsFragment();
                }
            }
        }
    };

    private BroadcastReceiver refreshTicketReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), "ProductsListFragment.ACTION_ON_REFRESH_TICKET")) {
                boolean scroll = intent.getBooleanExtra("ProductsListFragment.SCROLL_TO_PRODUCTS_ID", false);
                forceSkipCache = intent.getBooleanExtra("ProductsListFragment.REFRESH_VIEW_ID", false);
                // A null policy makes refreshTicketFragments redraw from the current LiveData
                // value instead of requesting new transactions.
                String cachePolicy = intent.getStringExtra("ProductsListFragment.CACHE_POLICY_ID");
                refreshTicketFragments(cachePolicy, forceSkipCache);
                // The scroll flag switches to the products tab, or refreshes it in place when it
                // is already shown.
                if(scroll) {
                    showProductsFragment();
                }
            }
        }
    };

    /**
     * Given to the service info fragment so it can send the user back to the tab shown before it.
     */
    final ActionCallback serviceInfoListener = this::onRestorePreviousRequested;

    private void onPerilleHelpClicked(View view) {
        if (getPerilleFragment() != null) {
            openHelp();
        }
    }

    private void onSettingsButtonClicked(View view) {

        showBackgroundDataDialog();
    }

    /**
     * Called through scheduleStartup after resume; the flag started decides whether this is the
     * first build or an update pass.
     */
    private void refreshStartup() {

        try {
            boolean doUpdates = false;
            if (!started) {
                setupViewModel();
                started = true;
            } else {
                doUpdates = true;
            }

            // scrollToProducts is true only on the first pass, so the products tab is pushed
            // forward at startup but not on later resumes.
            refreshMainContent(!doUpdates);

            // RELOAD_TRANSACTIONS from the launching intent requests transactions again on every
            // startup pass.
            if (reloadTransactions) {
                viewModel.requestTransactionsDelayed("cache_rules");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Exception in starting app");
        }

        // The background image is reloaded on its own so that a failure in the content refresh
        // above does not stop it.
        try {
            PicassoHelper.init(this);


            ImageView image = (ImageView) findViewById(R.id.mainBackgroundImage);
            if (!FeatureFlags.getInstance().isEnabled("HIDE_BACKGROUND")) {
                // NetworkPolicy.OFFLINE makes Picasso serve the image from its cache without a
                // network request.
                PicassoHelper.load(this, image, "background_main", NetworkPolicy.OFFLINE);
            }

        } catch (Exception e) {
            Log.e("MainActivity", "exception in reloading bg", e);
        }
    }

    /**
     * Static helper so the close button's lambda only needs the dialog.
     */
    private static void dismissDialog(Dialog frame, View v) {
        frame.dismiss();
    }

    private void onPhoneSettingsClicked(Dialog frame, View v) {
        frame.dismiss();
        openDataUsageSettings();
    }

    /**
     * Reads the checkbox state after the click and stores it as the go-away preference.
     */
    private void onGoAwayChecked(CheckBox checkBox, View view) {
        boolean checked = checkBox.isChecked();
        setGoAwayPreference(checked);
    }

    /**
     * Works in two modes: a non-null cachePolicy only schedules a transaction request, while a
     * null one redraws the products and shop tabs and the ticket notification from the current
     * products LiveData value.
     */
    private void refreshTicketFragments(String cachePolicy, boolean skipCache) {

        // Drops the transaction wait keys from the user cache before either mode runs.
        WalletSdk.getInstance().getConsumerSession().getUserCache().remove("transaction_wait_keys");
        if (cachePolicy != null) {
            // "cache_rules" is passed on as null, so refreshTicketFragments("cache_rules", x)
            // calls requestTransactionsDelayed(null); any other string is passed unchanged.
            if (cachePolicy.equals("cache_rules")) {
                cachePolicy = null;
            }
            viewModel.requestTransactionsDelayed(cachePolicy);
            return;
        }

        ApiResponse response = viewModel.getProducts().getValue();

        // A null products value takes the else branch, which marks data as lost and hands the null
        // response to showDialogForState.
        if (response != null) {
            PaymentOptions options = null;
            try {
                // When the response holds no typed PaymentOptions, the cached products are used
                // instead; an exception from either source leaves options null.
                options = (((ApiResponse) viewModel.getProducts().getValue()).getTypedData(PaymentOptions.class));
                if (options == null) {
                    ApiResponse cachedResponse = viewModel.readCachedProducts();
                    if (cachedResponse != null) {
                        options = (PaymentOptions) cachedResponse.getData();
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivity", " " + e);
            }

            // The notification and badge are updated even when the response is not accepted; only
            // the fragment refresh below depends on isAccepted.
            showTicketNotification(options);

            // Refresh only if the response is valid
            if (response.isAccepted()) {
                if (getProductsFragment() != null) {
                    getProductsFragment().onTransactionsLoaded(options);
                    if (skipCache) {
                        // A cache-skipping refresh is signalled with 3, where tab switches use 2,
                        // and forceSkipCache is cleared so only this one refresh is affected.
                        getProductsFragment().onRefreshed(true, 3);
                        forceSkipCache = false;
                    }
                }
                if (getWebShopFragment() != null) {
                    getWebShopFragment().updateLoadingBar();
                }
            }
        } else {
            if (getProductsFragment() != null) {
                getProductsFragment().onDataLost();
            }
            if (getWebShopFragment() != null) {
                getWebShopFragment().updateLoadingBar();
            }

            this.showDialogForState(response);
        }
    }

    private BaseFragment getMapFragment() {
        return fragments.get(42004);
    }

    /**
     * Handles a bottom-navigation tap: sets toolbar buttons and screenshot blocking for the chosen
     * tab, then hides the current fragment and shows the chosen one in a single transaction.
     */
    private void activateFragment(MenuItem tab) {

        int position = tab.getItemId();
        String caption = tab.getTitle().toString();
        BaseFragment current = getCurrentFragment();

        // Nothing happens before the shop fragment makes itself current, or when the tab already
        // shown is tapped again.
        if (current == null || current.getPosition() == position) {
            return;
        }

        // The map tab gets the reload button and allows screenshots; the Perille tab gets search
        // and help; every other tab hides all three and blocks screenshots again.
        if (position == 42004) {
            setSearchButtonVisible(false);

            setReloadButtonVisible(true);

            setHelpButtonVisible(false);
            updateScreenshotBlock(true);
        } else {
            if (position == 42005) {
                setSearchButtonVisible(true);

                setHelpButtonVisible(true);
            } else {
                setSearchButtonVisible(false);

                setHelpButtonVisible(false);
            }
            setReloadButtonVisible(false);
            updateScreenshotBlock(false);
        }

        try {
            FragmentManager tr = getSupportFragmentManager();
            FragmentTransaction ft = tr.beginTransaction();
            BaseFragment selected = fragments.get(position);

            // The outgoing fragment stops showing its loading state and is capped at STARTED,
            // while the incoming one may resume.
            current.setLoading(false);
            ft.setMaxLifecycle(current, Lifecycle.State.STARTED);
            ft.setMaxLifecycle(selected, Lifecycle.State.RESUMED);
            // Must come before currentFragment changes, because it reads the current fragment as
            // the tab being left.
            applyTransitionAnimation(selected, ft);
            ft.hide(current);
            ft.show(selected);
            // Committed now so the chosen fragment is shown and resumed before it is refreshed
            // below.
            ft.commitNowAllowingStateLoss();

            // The products tab is refreshed with code 2; the other tabs only show their loading
            // state.
            if (selected instanceof ProductsListFragment) {
                selected.onRefreshed(true, 2);
            } else {
                selected.setLoading(true);
            }
            // Must run before currentFragment is reassigned, or previousFragment would equal the
            // new tab.
            previousFragment = getCurrentFragment();
            currentFragment = selected;
            // false because the navigation bar already selected this item; switchToFragment passes
            // true, and that selection comes back here through onNavigationItemSelected.
            updateNavigationSelection(selected, false);
        } catch (Exception e) {
            Log.e("MainActivity", "Exception when switching fragments", e);
        }
    }

    /**
     * Picks slide direction from menu positions: moving from menu index 0 to index 2 uses the
     * right-hand animations, and equal indices use the left ones.
     */
    private void applyTransitionAnimation(BaseFragment fragment, FragmentTransaction ft) {

        int selectedPosition = getCurrentFragment().getPosition();
        int nextPosition = fragment.getPosition();
        int enterAnim, exitAnim;


        if (getMenuIndex(selectedPosition) < getMenuIndex(nextPosition)) {
            enterAnim = R.anim.switch_right_in;
            exitAnim = R.anim.switch_right_out;
        } else {
            enterAnim = R.anim.switch_left_in;
            exitAnim = R.anim.switch_left_out;
        }

        ft.setCustomAnimations(enterAnim, exitAnim);
    }

    private void openHelp() {
        Intent newActivity = new Intent(this, HelpActivity.class);
        newActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        newActivity.putExtra("HELP_TOPIC", "perille");
        startActivity(newActivity);
    }

    /**
     * Adds the products tab; with at least one active product it becomes the shown, current tab in
     * place of the shop, otherwise it is added hidden at STARTED like the other tabs.
     */
    private void addProductsFragment(BaseFragment froo) {
        if (froo instanceof ProductsListFragment) {
            FragmentManager tr = getSupportFragmentManager();
            FragmentTransaction ft = tr.beginTransaction();
            ft.add(R.id.container, froo, "fragmentProducts");

            PaymentOptions options = null;
            ApiResponse response = viewModel.getProducts().getValue();
            if (response != null) {
                try {
                    options = (PaymentOptions) response.getData();
                } catch (Exception e) {
                    Log.e("MainActivity", " " + e);
                }
            }

            if (BoughtProduct.getActiveProducts(options).size() > 0) {
                ft.setMaxLifecycle(froo, Lifecycle.State.RESUMED);
                ft.show(froo);
                applyTransitionAnimation(froo, ft);

                // At this point the current fragment is the shop added earlier in setupViewModel,
                // and it is hidden in the same transaction.
                BaseFragment selected = getCurrentFragment();
                ft.hide(selected);
                ft.setMaxLifecycle(selected, Lifecycle.State.STARTED);
                this.currentFragment = froo;

                // currentFragment is already froo, so the activateFragment call that the selection
                // triggers sees the same position and returns, leaving only the title and
                // highlight to change.
                switchToFragment(froo);
            } else {
                ft.setMaxLifecycle(froo, Lifecycle.State.STARTED);
                ft.hide(froo);
            }

            ft.commitNowAllowingStateLoss();
        }
    }

    private void openDataUsageSettings() {

        Intent intent;
        // The data usage settings screen is used from API 28 on; older versions open the wireless
        // settings screen.
        if (Build.VERSION.SDK_INT >= 28) {
            intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        }
        startActivity(intent);
    }

    /**
     * Adds a tab hidden and capped at STARTED; unlike the shop and products adds, this commit is
     * queued rather than run immediately.
     */
    private void addFragment(BaseFragment froo, String tag) {
        FragmentManager tr = getSupportFragmentManager();
        FragmentTransaction ft = tr.beginTransaction();
        ft.add(R.id.container, froo, tag);
        ft.setMaxLifecycle(froo, Lifecycle.State.STARTED);
        ft.hide(froo);
        ft.commitAllowingStateLoss();
    }

    private BaseFragment getPerilleFragment() {
        return fragments.get(42005);
    }

    /**
     * The shop is added shown and resumed and becomes the current fragment, so every later tab is
     * added behind it.
     */
    private void addWebShopFragment(BaseFragment froo) {
        if (froo instanceof WebShopFragment) {
            FragmentManager tr = getSupportFragmentManager();
            FragmentTransaction ft = tr.beginTransaction();
            ft.add(R.id.container, froo, "fragmentWebShop");
            ft.setMaxLifecycle(froo, Lifecycle.State.RESUMED);
            ft.show(froo);

            this.currentFragment = froo;

            // Release the wake lock if it is still held
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            ft.commitNowAllowingStateLoss();
        }
    }

    private void allowScreenshots() {
        try {
            // Removing FLAG_SECURE lets the window be captured and shown in the recent-apps
            // preview.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            Log.e("MainActivity", "Could not set window flags", e);
        }
    }

    private void blockScreenshots() {
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } catch (Exception e) {
            Log.e("MainActivity", "Could not set window flags", e);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's locale before any resources are read.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    /**
     * Removes any PIN dialog, drops every message pending on this handler, and posts a new PIN
     * dialog 500 ms later, so repeated calls leave only one pending.
     */
    private void scheduleRefresh() {
        dismissAppPinDialogs();
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(startupTask, 500);
    }

    private BaseFragment getPreviousFragment() {
        return previousFragment;
    }

    @Override
    public void onBackPressed() {
        try {
            // A fragment with a pending update swallows the back press; otherwise the exit
            // confirmation is shown.
            if (getCurrentFragment() != null && getCurrentFragment().hasPendingUpdate()) {
                return;
            }
            // The catch also covers a press before setupViewModel has created exitDialog.
            exitDialog.show();
        } catch (Exception e) {
            Log.e("MainActivity", "Exception " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * The fragment manager and activity are captured when the runnable is built in onCreate and
     * reused on every scheduled run.
     */
    private Runnable createStartupRunnable() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentActivity activity = this;
        return () -> {
            startAppInBackground(activity, fm);
        };
    }

    private BaseFragment getProductsFragment() {
        return fragments.get(R.id.menu_products);
    }

    /**
     * Each receiver is registered with LocalBroadcastManager for its one action and recorded in
     * receivers for later unregistering.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseCompletedReceiver, new IntentFilter("WebShopFragment.ACTION_ON_PURCHASE_COMPLETED"));
        receivers.add(purchaseCompletedReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshTicketReceiver, new IntentFilter("ProductsListFragment.ACTION_ON_REFRESH_TICKET"));
        receivers.add(refreshTicketReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadUserReceiver, new IntentFilter("RELOAD_USER"));
        receivers.add(reloadUserReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.reloadWebShopReceiver, new IntentFilter("RELOAD_WEBSHOP"));
        receivers.add(reloadWebShopReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.reloadPerilleReceiver, new IntentFilter("RELOAD_PERILLE"));
        receivers.add(reloadPerilleReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.appPinLockReceiver, new IntentFilter("APP_PIN_LOCK"));
        receivers.add(appPinLockReceiver);
    }

    /**
     * Updates the badge and a single notification from the active products. For example, three
     * active products, two of them valid now and not yet activated with 5 and 12 minutes left,
     * give a badge of 3, the default "show tickets" text and a 12-minute timeout.
     */
    private void showTicketNotification(PaymentOptions options) {

        // Null options leave the notification and badge untouched.
        if (options == null) {
            return;
        }
        ArrayList<BoughtProduct> products = BoughtProduct.getActiveProducts(options);

        int productCount = products.size();
        if (productCount > 0) {
            updateProductsBadge(productCount);

            Intent intent = new Intent(this, NotificationProcessActivity.class);
            // Request code 0 with FLAG_IMMUTABLE means each call reuses the same pending intent to
            // NotificationProcessActivity.
            PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            ArrayList<BoughtProduct> filtered = new ArrayList<>();

            for (BoughtProduct p : products) {
                // Only products valid at the current time that are not already active count
                // towards the notification.
                if (p.isValidAt(TimeProvider.getInstance().getCurrentTime()) && !p.isActive()) {
                    filtered.add(p);
                }
            }

            String message = "";
            long maxTime = 0;
            for (BoughtProduct p : filtered) {
                long timeLeft = p.remainingMillisAt(TimeProvider.getInstance().getCurrentTime());
                if (maxTime < timeLeft) {
                    maxTime = timeLeft;
                }
                // The name is kept only when exactly one product passed the filter.
                if (filtered.size() == 1) {
                    message = p.getName();
                }
            }

            if (filtered.size() > 0) {
                String defaultMessage = this.getString(R.string.show_tickets);
                // An empty product name falls back to the default text even with a single product.
                if (!message.isEmpty() && filtered.size() == 1) {
                    message = this.getString(R.string.show) + " " + message;
                } else {
                    message = defaultMessage;
                }

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "ProductsChannel")
                                .setSmallIcon(R.drawable.logo_notification)
                                .setContentTitle(getString(R.string.app_name))
                                .setContentText(message)
                                .setPriority(-1)
                                .setContentIntent(pendIntent)
                                .setTimeoutAfter(maxTime)
                                .setDefaults(0)
                                .setSound(null)
                                .setAutoCancel(false);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // A fixed id of 0 makes each call replace the previous ticket notification.
                notificationManager.notify(0, builder.build());
                return;
            }
        }
        // Reached when there are no active products or none passed the filter, so both the
        // notification and badge are cleared.
        cancelNotifications();
        hideProductsBadge();
    }

    /**
     * Does nothing when no previous tab is recorded or it is already shown.
     */
    private void restorePreviousFragment() {
        if (getPreviousFragment() != null && getPreviousFragment() != getCurrentFragment()) {
            switchToFragment(getPreviousFragment());
        }
    }

    private void showProductsFragment() {
        if (getProductsFragment() != null) {
            if (getProductsFragment() != getCurrentFragment()) {
                switchToFragment(getProductsFragment());
            } else {
                // The products tab is already shown, so it is refreshed in place with the same
                // code 2 a tab switch uses.
                getProductsFragment().onRefreshed(true, 2);
            }
        }
    }

    private Dialog createExitDialog() {
        final Dialog dialog = new Dialog(this, R.style.AppCompatDialogStyle);
        try {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // requestFeature has to run before setContentView, which is why the window is set up
            // first.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) { }

        dialog.setContentView(R.layout.dialog_app_exit);
        TextView title = dialog.findViewById(R.id.exit_header);
        title.setText(R.string.close_application);
        TextView text = (TextView) dialog.findViewById(R.id.exit_message);
        text.setText(R.string.dlg_exit_message);
        Button button = (Button) dialog.findViewById(R.id.buttonCancel);
        button.setOnClickListener((view) -> onExitCancelled(dialog, view));

        button = (Button) dialog.findViewById(R.id.buttonOk);
        button.setText(getResources().getString(R.string.dlg_exit_title));
        // Confirming runs onExitConfirmed, which performs the normal back action.
        button.setOnClickListener((view) -> onExitConfirmed(dialog, view));

        return dialog;
    }

    private void showWebShopFragment() {
        if (getWebShopFragment() != null) {

            switchToFragment(getWebShopFragment());

        }
    }

    private BaseFragment getServiceInfoFragment() {
        return fragments.get(42003);
    }

    /**
     * Adds each optional tab only when its feature flag is on and its WalletSdk value is present;
     * the menu order values 1, 3 and 5 decide where each item sits, which getMenuIndex uses for
     * slide direction.
     */
    private void setupMenuItems() {

        if (FeatureFlags.getInstance().isEnabled("SHOW_TIMETABLES")) {
            String description = WalletSdk.getInstance().getShopDescriptionText();
            if (description != null && description.length() > 0) {
                addTimetablesFragment();
                bottomNavigation.getMenu().add(0, 42002, 3, R.string.navigation_timetables);
                bottomNavigation.getMenu().findItem(42002).setIcon(R.drawable.tab_timetables);
                bottomNavigation.getMenu().findItem(42002).setVisible(true);
            }
        }
        if (FeatureFlags.getInstance().isEnabled("SHOW_SERVICE_INFO")) {
            String logo = WalletSdk.getInstance().getShopLogo();
            // The service info item needs a logo string longer than 3 characters, while
            // addServiceInfoFragment itself only needs a non-empty one.
            if (logo != null && logo.length() > 3) {
                addServiceInfoFragment();
                bottomNavigation.getMenu().add(0, 42003, 5, R.string.navigation_traffic);
                bottomNavigation.getMenu().findItem(42003).setIcon(R.drawable.tab_info);
                bottomNavigation.getMenu().findItem(42003).setVisible(true);
            }
        }
        if (FeatureFlags.getInstance().isEnabled("SHOW_MAP_VIEW")) {
            String galleryUrl = WalletSdk.getInstance().getPaymentUrl();
            if (galleryUrl != null && galleryUrl.length() > 0) {
                addMapFragment();
                bottomNavigation.getMenu().add(0, 42004, 5, R.string.main_page_map_title);
                bottomNavigation.getMenu().findItem(42004).setIcon(R.drawable.tab_map);
                bottomNavigation.getMenu().findItem(42004).setVisible(true);
            }
        }
        if (FeatureFlags.getInstance().isEnabled("SHOW_PERILLE")) {
            String perilleUrl = WalletSdk.getInstance().getWebUrl();
            if (perilleUrl != null && perilleUrl.length() > 0) {
                addPerilleFragment(perilleUrl);
                bottomNavigation.getMenu().add(0, 42005, 1, "Perille");
                bottomNavigation.getMenu().findItem(42005).setIcon(R.drawable.tab_perille);
                bottomNavigation.getMenu().findItem(42005).setVisible(true);
            }

        }

        // Both account fragments use the same key, so only one of them is ever added.
        if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            addAccountFragment();
        } else {

            addSettingsFragment();
        }


    }

    /**
     * Selects the navigation item, which reaches activateFragment through the navigation listener
     * to do the actual switch.
     */
    private void switchToFragment(BaseFragment selected) {

        updateNavigationSelection(selected, true);
    }

    /**
     * Returns early when the map tab exists, and registers nothing when the payment URL is empty.
     */
    private void addMapFragment() {
        if (getMapFragment() != null) {
            return;
        }

        BaseFragment froo = new RouteMapWebFragment();
        Bundle args = new Bundle();
        String galleryUrl = WalletSdk.getInstance().getPaymentUrl();
        if (galleryUrl != null && galleryUrl.length() > 0) {
            args.putString("target_url", galleryUrl);
            froo.setArguments(args);
            froo.setPosition(42004);
            fragments.put(froo.getPosition(), froo);
            addFragment(froo, "fragmentMap");
        }
    }

    private void updateNavigationSelection(BaseFragment selected, boolean setNavigation) {

        // Updates the toolbar title from the menu item; title is null when HIDE_MAIN_TITLE is on,
        // and the item is null for a tab without a menu entry.
        final MenuItem item = bottomNavigation.getMenu().findItem(selected.getPosition());
        if (title != null && item != null) {
            CharSequence menuTitle = item.getTitle();
            if (menuTitle != null) {
                title.setText(menuTitle);
            }
        }

        if (setNavigation) {
            bottomNavigation.setSelectedItemId(selected.getPosition());
        }
    }

    /**
     * Returns early when a Perille tab exists, so repeated setup passes do not add a second one.
     */
    private void addPerilleFragment(String url) {
        if (getPerilleFragment() != null) {
            return;
        }
        BaseFragment froo = new PortalWebFragment();

        Bundle args = new Bundle();
        args.putString("target_url", url);
        froo.setArguments(args);
        froo.setPosition(42005);
        fragments.put(froo.getPosition(), froo);
        addFragment(froo, "fragmentPerille");

    }

    private void setHelpButtonVisible(boolean visible) {
        if (helpButtonView != null) {
            helpButtonView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Idempotent: the products tab is created and keyed by R.id.menu_products only when no
     * fragment is stored under that key.
     */
    private void addProductsFragmentIfMissing() {
        if (getProductsFragment() != null) {
            return;
        }
        BaseFragment froo = new ProductsListFragment();
        froo.setPosition(R.id.menu_products);

        fragments.put(froo.getPosition(), froo);
        addProductsFragment(froo);
        froo.setListener(fragmentListener);
    }

    /**
     * Returning true keeps the tapped item shown as selected.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        activateFragment(item);
        return true;
    }

    private void setReloadButtonVisible(boolean visible) {
        if (reloadButton != null) {
            reloadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The tab uses the shop logo value as its only precondition and gets serviceInfoListener to
     * return to the previous tab.
     */
    private void addServiceInfoFragment() {
        if (getServiceInfoFragment() != null) {
            return;
        }

        String shopInfoURL = WalletSdk.getInstance().getShopLogo();
        if (shopInfoURL != null && shopInfoURL.length() > 0) {
            ServiceInfoPagerFragment froo = new ServiceInfoPagerFragment();

            froo.setPosition(42003);
            fragments.put(froo.getPosition(), froo);
            froo.setListener(serviceInfoListener);
            addFragment(froo, "fragmentServiceInfo");
        }
    }

    /**
     * The map always allows screenshots; leaving it blocks them again unless the logo taps have
     * enabled screenshots.
     */
    private void updateScreenshotBlock(boolean isMap) {
        if (isMap) {
            allowScreenshots();
        } else if (!screenshotsEnabled) {
            blockScreenshots();
        }
    }

    /**
     * Skipped when an account fragment already holds the R.id.menu_account key.
     */
    private void addSettingsFragment() {
        if (getSettingsFragment() != null) {
            return;
        }
        BaseFragment froo = new NativeSettingsFragment();
        froo.setPosition(R.id.menu_account);
        fragments.put(froo.getPosition(), froo);
        addFragment(froo, "fragmentSettings");
    }

    private void setSearchButtonVisible(boolean visible) {
        if (searchButton != null) {
            searchButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void addAccountFragment() {
        if (getSettingsFragment() != null) {
            return;
        }
        BaseFragment froo = new VirtualUserSettingsFragment();
        froo.setPosition(R.id.menu_account);
        fragments.put(froo.getPosition(), froo);
        addFragment(froo, "fragmentSettings");
    }

    private BaseFragment getSettingsFragment() {
        return fragments.get(R.id.menu_account);
    }

    private void addTimetablesFragment() {
        if (getTimetablesFragment() != null) {
            return;
        }
        BaseFragment froo = new TimetablesFragment();
        String galleryUrl = WalletSdk.getInstance().getShopDescriptionText();
        if (galleryUrl != null && galleryUrl.length() > 0) {
            Bundle args = new Bundle();
            args.putString("target_url", galleryUrl);
            froo.setArguments(args);
            froo.setPosition(42002);
            fragments.put(froo.getPosition(), froo);
            addFragment(froo, "fragmentTimetables");
        }
    }

    /**
     * A count of 1 shows a plain dot and a count of 3 shows the number 3; the badge is offset 8 dp
     * vertically.
     */
    private void updateProductsBadge(int count) {
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.menu_products);
        badge.setVisible(true);
        if (count > 1) {
            badge.setNumber(count);
        } else {
            badge.clearNumber();
        }
        badge.setVerticalOffset((int) DensityUtils.dpToPx(this, 8.0F));
        badge.setBackgroundColor(getResources().getColor(R.color.badge_bg_color));
        badge.setBadgeTextColor(getResources().getColor(R.color.badge_text_color));
    }

    /**
     * Empties the map so the shop is its first entry, then adds it with the product command and
     * user login requested.
     */
    private void addWebShopFragmentWithCommand() {
        if (getWebShopFragment() != null) {
            return;
        }

        fragments.clear();
        Bundle args = new Bundle();
        BaseFragment froo = new WebShopFragment();
        args.putString("command", "product");
        args.putBoolean("set_user_login", true);
        froo.setArguments(args);
        froo.setPosition(R.id.menu_shop);
        fragments.put(froo.getPosition(), froo);
        addWebShopFragment(froo);
        // The shop is already current, so this selection only updates the title and highlight.
        switchToFragment(froo);
    }

    /**
     * The alert button shows only when the user has not chosen the go-away option and the network
     * is connected.
     */
    private boolean shouldShowAlertButton() {
        if (WalletSdk.getInstance().getConsumerSession().isGoAway()) {
            return false;
        }
        return WalletSdk.getInstance().isNetworkConnected(this);
    }

    private BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Shows the restricted-background-data dialog with close, phone-settings and go-away controls,
     * the checkbox starting from the stored preference.
     */
    private void showBackgroundDataDialog() {

        final Dialog dialog = new Dialog(this, R.style.AppCompatDialogStyle);
        try {
            if(dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
        catch(Exception e) {
        }

        dialog.setContentView(R.layout.dialog_restricted_background_data);
        Button button = (Button) dialog.findViewById(R.id.buttonClose);

        button.setOnClickListener((view) -> dismissDialog(dialog, view));
        button = (Button) dialog.findViewById(R.id.buttonPhoneSettings);
        button.setOnClickListener((view) -> onPhoneSettingsClicked(dialog, view));
        CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkboxGoAway);
        checkBox.setChecked(WalletSdk.getInstance().getConsumerSession().isGoAway());
        checkBox.setOnClickListener((view) -> onGoAwayChecked(checkBox, view));
        dialog.show();
    }

    /**
     * Returns the item's position in the menu, or 0 when the id is not found or the bar is
     * missing, so unknown ids compare as the first item.
     */
    private int getMenuIndex(int position) {
        int index =  0;
        if(bottomNavigation != null) {
            Menu menu = bottomNavigation.getMenu();
            for(int i = 0; i < menu.size(); ++i) {
                MenuItem item = menu.getItem(i);
                if(item.getItemId() == position) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private BaseFragment getTimetablesFragment() {
        return fragments.get(42002);
    }

    /**
     * Hides the alert button right away when the option is checked and stores it in the session,
     * which shouldShowAlertButton reads on later refreshes.
     */
    private void setGoAwayPreference(boolean noData) {

        alertButtonView.setVisibility(noData ? View.GONE : View.VISIBLE);
        WalletSdk.getInstance().getConsumerSession().setGoAway(noData);
    }

    /**
     * Each receiver is unregistered only if the receivers list records it, so a second call does
     * nothing; the purchase and refresh receivers are also set to null.
     */
    private void unregisterReceivers() {

        try {
            if (purchaseCompletedReceiver != null && receivers.contains(purchaseCompletedReceiver)) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseCompletedReceiver);
                receivers.remove(purchaseCompletedReceiver);
                purchaseCompletedReceiver = null;
            }

            if (refreshTicketReceiver != null && receivers.contains(refreshTicketReceiver)) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshTicketReceiver);
                receivers.remove(refreshTicketReceiver);
                refreshTicketReceiver = null;
            }

            if(appPinLockReceiver != null && receivers.contains(appPinLockReceiver)) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(appPinLockReceiver);
                receivers.remove(appPinLockReceiver);
            }

            if (reloadUserReceiver != null && receivers.contains(reloadUserReceiver)) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadUserReceiver);
                receivers.remove(reloadUserReceiver);
            }

            if (reloadWebShopReceiver != null && receivers.contains(reloadWebShopReceiver)) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadWebShopReceiver);
                receivers.remove(reloadWebShopReceiver);
            }

            if (reloadPerilleReceiver != null && receivers.contains(reloadPerilleReceiver)) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadPerilleReceiver);
                receivers.remove(reloadPerilleReceiver);
            }

        } catch (Exception e) {
            Log.e("MainActivity", "onDestroy unregister Exception", e);
        }
    }

    /**
     * Refreshes the view model subscription, the NFC service, brightness, product views, the
     * notification, the email-verification toast and the alert button, in that order.
     */
    private void refreshMainContent(boolean scrollToProducts) {
        WalletSdk.getInstance().setContext(this);

        if (viewModel != null) {
            viewModel.subscribeAccept();
        }

        Handler handler = new Handler(getMainLooper());

        // Delayed 500 ms because setNfcPreferredService only acts when the window has focus.
        handler.postDelayed(() -> {
            setNfcPreferredService();
        }, 500);

        BrightnessHelper.getInstance().storeOriginalBrightness(MainActivity.this);

        try {
            if (getProductsFragment() != null) {
                addProductsFragmentIfMissing();
            }
            // "cache_rules" turns into a request with a null policy inside refreshTicketFragments.
            refreshTicketFragments("cache_rules", forceSkipCache);

            // If we have cached products, refresh view here
            PaymentOptions options = null;

            // Cached products only gate the read; the options themselves come from the current
            // LiveData value.
            if (viewModel.readCachedProducts() != null) {
                try {
                    options = (((ApiResponse) viewModel.getProducts().getValue()).getTypedData(PaymentOptions.class));
                } catch (Exception e) {
                    Log.e("MainActivity", " ", e);
                }
            }

            if(options != null){
                ArrayList<BoughtProduct> products = BoughtProduct.getActiveProducts(options);
                // Only the first startup pass, with at least one active product, brings the
                // products tab forward.
                if (products.size() > 0 && scrollToProducts) {
                    showProductsFragment();
                }
            }

            viewModel.requestTransactionsDelayed("cache_rules");
            showTicketNotification(options);
            getProductsFragment().onTransactionsLoaded(options);

        } catch (Exception e) {
            Log.e("MainActivity", "Exception when scrolling to view ", e);
        }



        // Remind the user once about a pending email verification
        if (!emailVerifyShown) {
            String consumer = WalletSdk.getInstance().getConsumerId();
            // A consumer id containing "emailverify" triggers the reminder toast, and the flag
            // keeps it to one showing.
            if (!consumer.isEmpty() && consumer.contains("emailverify")) {
                showMessage(getString(R.string.common_emailverify_pending));
                emailVerifyShown = true;
            }
        }

        alertButtonView.setVisibility(shouldShowAlertButton() ? View.VISIBLE : View.GONE);

    }

    private BaseFragment getWebShopFragment() {
        return fragments.get(R.id.menu_shop);
    }

    /**
     * getOrCreateBadge lets hiding work even when no badge was created before.
     */
    private void hideProductsBadge() {
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.menu_products);
        badge.setVisible(false);
    }

    /**
     * The channel id must match the "ProductsChannel" id used by showTicketNotification; it is
     * created with default importance, lowered to low before registering, with no sound, vibration
     * or lights and public on the lock screen.
     */
    private void createNotificationChannel2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel("ProductsChannel", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("");
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Builds the screen in a fixed order: the shop first, so addProductsFragment has a current
     * fragment to hide, then optional tabs, the NFC ticket source, view model observers, products,
     * the exit dialog and the notification channel.
     */
    private synchronized void setupViewModel() {

        clearFragments();
        addWebShopFragmentWithCommand();
        setupMenuItems();

        // Provide tickets to the NFC card service
        TicketNfcCardService.setTicketSource(new NFCProvider());


        viewModel = new ViewModelProvider(this).get(TransactionViewModel.class);
        viewModel.setErrorSignal(false);
        viewModel.setCanFastLogin(fastLogin);
        viewModel.resume();
        // Products changes redraw through refreshTicketFragments(null, ...), the error signal
        // shows the login result dialog, and login results go to handleLoginState.
        viewModel.getProducts().observe(this, this::onLoginStateChanged);
        viewModel.getErrorSignal().observe(this, this::onFirstLoginComplete);
        viewModel.getLoginResult().observe(this, this::handleLoginState);

        addProductsFragmentIfMissing();
        exitDialog = createExitDialog();
        createNotificationChannel2();

        if (reloadPending) {
            BaseFragment froo = getWebShopFragment();
            if (froo != null) {
                // The shop fragment is cast to WebPageFragment to reach both of its refresh calls.
                WebPageFragment fragment = (WebPageFragment) froo;
                fragment.onRefresh();
                fragment.refresh();
            }
            froo = getPerilleFragment();
            if (froo != null) {
                froo.refresh();
            }
            reloadPending = false;
        }

        // Fast login runs after the observers are attached, so its results reach the handlers
        // above.
        viewModel.fastLogin();

        openShareable();
        viewModel.subscribeAccept();

    }

    /**
     * Static so the startup runnable needs only the activity and fragment manager it captured; a
     * failure to show the PIN dialog is only logged.
     */
    private static void startAppInBackground(FragmentActivity activity, FragmentManager fm) {
        try {
            AppPinDialog dlg = new AppPinDialog(activity, false);
            dlg.showIn(fm, dlg);
        } catch (Exception e) {
            Log.e("MainActivity", "Exception in starting app");
        }
    }

    private static void onExitCancelled(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Dismisses the dialog, performs the normal back action and then shuts down all HTTP tasks.
     */
    private void onExitConfirmed(Dialog dialog, View view) {
        dialog.dismiss();
        super.onBackPressed();
        HttpApiTask.shutdownAll(null);
    }

    private void setNfcPreferredService() {

        try {
            // Acts only with window focus and on API 21 and above; onPause unsets the preferred
            // service again.
            if (hasWindowFocus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                if (adapter != null) {
                    CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
                    cardEmulation.setPreferredService(this, new ComponentName(this, TicketNfcCardService.class));
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error setting NFC default", e);
        }
    }

    private void onFirstLoginComplete(Boolean ret) {

        // Only a true signal shows the dialog, posted 500 ms later on the main looper.
        if (ret != null && ret) {
            // Show only after UI is ready
            Handler handler = new Handler(getMainLooper());

            handler.postDelayed(() -> {
                showLoginResultDialog();
            }, 500);
        }
    }

    private void handleLoginState(ApiResponse response) {
        try {

            // Rejects and errors are passed to ErrorHelper; an error also sets reloadPending, and
            // result code 5 is only logged.
            switch (response.getStatus()) {
                case "accept":

                    break;
                case "reject":
                    Log.e("MainActivity", "callback reject: " + ErrorUtils.fromResponse(response).getMessage());
                    ErrorHelper.handleError(getSupportFragmentManager(), this, response);
                    break;
                case "error":
                    if (response.getResultCode() == 5) {
                        Log.e("MainActivity", "onComplete. Invalid login");
                    }
                    reloadPending = true;
                    ErrorHelper.handleError(getSupportFragmentManager(), this, response);
                    break;
                case "pending":
                    break;
                default:
                    Log.e("MainActivity", "Error, in middle state.. ? ");
                    break;

            }
        } catch (Exception e) {
            Log.e("MainActivity", "onChanged exception", e);
        }
    }

    /**
     * Any products change redraws the ticket views from the current value, since a null policy
     * skips the request branch.
     */
    private void onLoginStateChanged(ApiResponse response) {


        try {

            // Just refresh on any change from the previous login state
            refreshTicketFragments(null, forceSkipCache);

        } catch (Exception e) {
            Log.e("MainActivity", "onChanged exception", e);
        }
    }

    /**
     * Supplies the NFC card service with a ticket: the products fragment's transaction when that
     * tab exists, otherwise the first active product in the account info, or null when there is
     * none or on any exception.
     */
    private class NFCProvider extends TicketNfcCardService.TicketSource {

        @Override
        public BoughtProduct getTicket() {

            try {
                ArrayList<BoughtProduct> products = BoughtProduct.getActiveProducts(WalletSdk.getInstance().getAccountInfo());
                if (getProductsFragment() != null) {
                    return getProductsFragment().createTransaction();
                } else {
                    if (products.size() > 0) {
                        return products.get(0);
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                Log.e("MainActivity", "Exception in NFCProvider!", e);
                return null;
            }
        }
    }

    /**
     * Sets reloadPending, then hands the current products response to ErrorHelper.
     */
    private void showLoginResultDialog() {
        reloadPending = true;
        ApiResponse response = viewModel.getProducts().getValue();
        ErrorHelper.handleError(getSupportFragmentManager(), this, response);
    }

    private void onWebShopRequested() {
        showWebShopFragment();
    }

    private void onRestorePreviousRequested() {
        restorePreviousFragment();
    }

    // Tapping the logo ten times enables screenshots
    private void onLogoClicked(View view) {
        // The count keeps growing, so every tap from the tenth on shows the toast again and
        // reapplies the flag change.
        screenshotTapCount++;
        if (screenshotTapCount >= 10) {
            Toast.makeText(this, "Screenshots are now enabled!", Toast.LENGTH_LONG).show();
            screenshotsEnabled = true;
            allowScreenshots();
        }
    }

    private void onReloadClicked(View view) {

        // The toolbar reload button is shown only on the map tab and refreshes that fragment.
        if (getMapFragment() != null) {
            getMapFragment().refresh();
        }

    }

    private void onSearchClicked(View view) {
        // The search button is shown only on the Perille tab and refreshes that page.
        if (getPerilleFragment() != null) {
            getPerilleFragment().refresh();
        }
    }


    /**
     * Returns whatever ErrorHelper.handleError returns for the response.
     */
    public boolean showDialogForState(ApiResponse response) {
        return ErrorHelper.handleError(this.getSupportFragmentManager(), this, response);
    }

    public void showMessage(String message) {
        ToastMessage.getInstance().toast(this, message, -1, -1);
    }

    public void openShareable() {
        // Open the shared ticket view if a share code exists
        String shareCode = WalletSdk.getInstance().getConsumerSession().getShareCode();
        // A stored non-empty share code opens ShareableActivity with it as the SHARECODE extra.
        if (shareCode != null && !shareCode.isEmpty()) {
            Intent newActivity = new Intent();
            newActivity.setClass(this, ShareableActivity.class);
            newActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            newActivity.putExtra("SHARECODE", shareCode);

            startActivity(newActivity);
        }
    }

    public synchronized void dismissAppPinDialogs() {
        // Remove any pin dialog that is still attached
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        // Removes every DialogFragment tagged "AppPinDialog", committing each removal at once.
        for (int i = 0; i < fragments.size(); ++i) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof DialogFragment) {
                String tag = fragment.getTag();
                if (tag != null && tag.equals("AppPinDialog")) {
                    fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                }
            }
        }
    }

    public void startRefreshIfNeeded() {

        // Only a user who is not a virtual consumer and whose PIN lock has expired gets the PIN
        // dialog.
        if (!VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            if (PinLockManager.getInstance().isLockExpired()) {
                scheduleRefresh();
            }
        }
    }

    public void scheduleStartup() {
        // A new handler on each call, so unlike scheduleRefresh, repeated calls each run
        // refreshStartup 100 ms later.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(() -> {
            refreshStartup();
        }, 100);
    }

    public void clearFragments() {
        for (int i = 0; i < fragments.size(); ++i) {
            BaseFragment fragment = fragments.valueAt(i);
            // Page fragments lose their listener before their resources are released.
            if (fragment instanceof WebPageFragment) {
                ((WebPageFragment) fragment).setListener((WebPageFragment.PageStateListener) null);
            }

            if (fragment != null) {
                fragment.releaseResources();
            }
        }
        fragments.clear();
        // The map is emptied and all views are removed from the container.
        container.removeAllViews();
    }

    public void cancelNotifications() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // cancelAll removes every notification the app has posted, not just the ticket one.
        notificationManager.cancelAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);
        // Keeps the screen on until addWebShopFragment clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (FeatureFlags.getInstance().isEnabled("ALLOW_DEMO_SCREENSHOTS")) {
            ImageView logo = (ImageView) findViewById(R.id.toolbar_logo);
            logo.setOnClickListener((view) -> onLogoClicked(view));
        }

        PowerManager powerManager = null;
        try {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The wake lock times out after 1000 * 60 * 1000 ms, which is 60,000,000 ms or about
            // 16.7 hours, unless released first.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "TicketMain::MainWLTag");
            if (wakeLock != null) {
                wakeLock.acquire(1000 * 60 * 1000L);
            } else {
                Log.e("MainActivity", "Acquiring a lock failed");
            }
        } catch (Exception e) {

            Log.e("MainActivity", "Acquiring power manager for a lock failed. " + e.getMessage());
        }

        searchButton = findViewById(R.id.main_search_button);
        reloadButton = findViewById(R.id.reload_button);
        helpButtonView = findViewById(R.id.help_button);
        alertButtonView = findViewById(R.id.alert_button);

        container = findViewById(R.id.container);
        PaymentLayer.initialize(this);


        // Setup Bottom Menu
        bottomNavigation = findViewById(R.id.bottom_navigation);


        bottomNavigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);

        boolean languageChangeRestart = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // FAST_LOGIN is passed to the view model in setupViewModel; LANGUAGE_CHANGE_RESTART
            // skips the PIN check below.
            fastLogin = intent.getBooleanExtra("FAST_LOGIN", false);
            languageChangeRestart = intent.getBooleanExtra("LANGUAGE_CHANGE_RESTART", false);
        }

        BrightnessHelper.getInstance().storeOriginalBrightness(MainActivity.this);

        // Make sure screenshots are disabled
        if (!screenshotsEnabled) {
            blockScreenshots();
        }

        if (reloadButton != null) {
            reloadButton.setOnClickListener((view) -> onReloadClicked(view));
        }

        if (searchButton != null) {
            searchButton.setOnClickListener((view) -> onSearchClicked(view));
        }

        if (helpButtonView != null) {
            helpButtonView.setOnClickListener((view) -> onPerilleHelpClicked(view));
        }

        if (alertButtonView != null) {
            alertButtonView.setOnClickListener((view) -> onSettingsButtonClicked(view));
        }

        registerReceivers();

        TextView titleText = null;
        // With HIDE_MAIN_TITLE the title stays null and updateNavigationSelection skips the title
        // update.
        if (FeatureFlags.getInstance().isEnabled("HIDE_MAIN_TITLE")) {
            LinearLayout layout = findViewById(R.id.layout_toolbar_title);
            layout.setVisibility(View.INVISIBLE);
        } else {
            titleText = (TextView) findViewById(R.id.toolbar_title);
        }
        title = titleText;

        if (intent != null) {
            reloadTransactions = intent.getBooleanExtra("RELOAD_TRANSACTIONS", false);
        }
        // Must exist before startRefreshIfNeeded, which may post startupTask on this handler.
        handler = new Handler(this.getMainLooper());
        startupTask = createStartupRunnable();

        if (!languageChangeRestart) {
            startRefreshIfNeeded();
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are unregistered and the view model paused before the fragments are released.
        unregisterReceivers();
        if (viewModel != null) {
            viewModel.pause();
        }
        clearFragments();
        currentFragment = null;
        previousFragment = null;
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Ignored
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records the time PIN lock expiry is measured from; virtual consumers are left out, as in
        // startRefreshIfNeeded.
        if (!VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
            PinLockManager.getInstance().updateTimeStamp();
        }
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
                if (adapter != null) {
                    CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
                    // Gives up the preferred NFC service that setNfcPreferredService set while the
                    // window had focus.
                    cardEmulation.unsetPreferredService(this);

                }
            }

        } catch (Exception e) {
            Log.e("MainActivity", "Error setting NFC default", e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Below Android Q startup runs from onResume; from Q on it runs from
        // onTopResumedActivityChanged, so each version schedules it once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            scheduleStartup();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            // Reloads the cached background each time the activity becomes visible.
            PicassoHelper.init(this);

            ImageView image = (ImageView) findViewById(R.id.mainBackgroundImage);
            if (!FeatureFlags.getInstance().isEnabled("HIDE_BACKGROUND")) {
                PicassoHelper.load(this, image, "background_main", NetworkPolicy.OFFLINE);
            }

        } catch (Exception e) {
            Log.e("MainActivity", "exception in reloading bg", e);
        }
        // Location lookups run only between onStart and onStop.
        LocationFinder.getInstance().resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationFinder.getInstance().stop();
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // On Q and above startup runs only when the activity becomes the top resumed one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isTopResumedActivity) {
            scheduleStartup();
        }
    }
}
