/*
 * Shows the user's bought transit products in a vertical RecyclerView and turns taps on a
 * product's links into actions: starting or self-stamping a ticket through WalletSdk, showing a
 * barcode dialog, opening web pages or maps, sharing a code, or launching capture and repurchase
 * activities. Product data arrives through onTransactionsLoaded, which fills the adapter and then
 * recomputes the selection, the buttons and which of the list, the empty card or the loading panel
 * is visible. onRefreshed later switches the brightness and session helpers and the NFC prompt on
 * or off. Data reloads are requested through local broadcasts, and several boolean fields gate
 * repeated taps, repeated launches and refresh cycles.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.account.WalletSdk;
import app.api.ApiCallback;
import app.callback.ConnectionListener;
import app.auth.LocalPrefs;
import config.FeatureFlags;
import app.dialogs.BarcodeDialog;
import app.dialogs.MessageDialog;
import app.dialogs.PatternDialog;
import draw.DrawAreaListener;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentOptions;
import app.security.JsonHelper;
import app.security.TimeProvider;
import app.util.BrightnessHelper;
import app.util.FormatUtils;
import app.util.RecyclerSwipeHelper;
import app.util.SessionHelper;
import app.util.ShopFieldBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.CaptureActivity;
import net.valdeza.turunjoukkoliikenne.activities.RePurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.WebFragmentActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.consumer_webview.ConsumerGetFileWebViewActivity;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;

import org.json.JSONObject;

public class ProductsListFragment extends BaseFragment {
    private static final String TAG = "ProductsListFragment";

    /**
     * Minimum gap in milliseconds between two ticket starts. startWithConfirmation ignores a tap
     * that comes sooner than this after mLastStartStamp.
     */
    private static final int FIVE_SECONDS = 5 * 1000;

    /**
     * Both launchers are registered in the constructor because AndroidX requires
     * registerForActivityResult to be called before the fragment reaches the CREATED state;
     * registering them later would throw.
     */
    private ActivityResultLauncher<Intent> mCaptureActivityResultLauncher;
    private ActivityResultLauncher<Intent> mRepurchaseActivityResultLauncher;

    private SessionHelper mSessionHelper;

    /**
     * Set to true on the first active refresh and never reset anywhere in this class.
     */
    private boolean mActive = false;

    private RecyclerView mProductsList = null;
    private FrameLayout mListFrame = null;

    private RelativeLayout mLoadingLayout = null;
    private CardView mEmptyView = null;
    private LinearLayout mWaitForProductsView = null;

    private ProductsRecyclerAdapter mAdapter = null;
    private RelativeLayout mFabs = null;
    /**
     * Guards the stamp requests. startTransaction and startPurchase set it, and only their
     * ApiCallback onError or onSuccess clears it.
     */
    private boolean mTransactionPending = false;
    private TextView mOfflineErrorText;
    private Button mHistoryButton;
    private Button mShopButton;

    /**
     * One dialog instance is reused for every draw-area request; its listener and ticket are
     * overwritten on each show.
     */
    private final PatternDialog mDrawAreaController = new PatternDialog();

    /**
     * True from onViewCreated, onStart or onResume until onStop or onDestroy; onDataLost only
     * switches to the loading panel while it is true.
     */
    private boolean mResumed = false;
    /**
     * Blocks a second CaptureActivity launch until onCaptureActivityResult runs.
     */
    private boolean mCaptureActivityStarted = false;
    /**
     * Makes scheduleRefresh post at most one delayed check; the connection listener from
     * createRefreshCallback clears it.
     */
    private boolean mTicketRefreshPending = false;

    /**
     * Adapter position of the item picked by findSelectedPosition; -1 means no item could be
     * found.
     */
    private int mSelectedItemPosition = -1;

    /**
     * Once ensureNfcEnabled clears this, the NFC prompt is not shown again for this fragment
     * instance.
     */
    private boolean mEnsureNFCCheck = true;
    private NfcAdapter mNfcAdapter;
    /**
     * Held so onDetach can dismiss the barcode dialog; onBarcodeDialogDismissed sets it back to
     * null.
     */
    private BarcodeDialog mQrCodeDialog;
    /**
     * Set when the repurchase activity returns RESULT_CANCELED. The next active onRefreshed then
     * skips helpers and updateButtons and clears it, and updateButtons skips showProductsState
     * while it is set.
     */
    private boolean mSuppressWhileRefreshing = false; // To disable issues upon refreshing.

    /**
     * Receives onDone when the shop button is tapped.
     */
    private BaseFragment.Listener mListener;
    /**
     * True when the last setProducts call found no products, which lets updateButtons tell an
     * empty wallet from data that has not arrived yet.
     */
    private boolean mEmptyProducts = false;

    private long mLastStartStamp = 0;// unix time in milliseconds of last start.

    public ProductsListFragment() {
        // Results from the started activities are received by these launchers
        mCaptureActivityResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> onCaptureActivityResult(result));

        mRepurchaseActivityResultLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> onRepurchaseActivityResult(result));
    }

    /**
     * Returns the adapter's product list, or a new empty list while onCreateView has not yet
     * created the adapter.
     */
    private ArrayList<BoughtProduct> getProducts() {
        ArrayList<BoughtProduct> products = new ArrayList<>();
        if (mAdapter != null) {
            return mAdapter.getProducts();
        }
        return products;
    }

    /**
     * Returns the product of the adapter's selected item, or null while the list or adapter does
     * not exist.
     */
    @Override
    public BoughtProduct createTransaction() {
        BoughtProduct product = null;
        if (mProductsList != null && mAdapter != null) {
            product = mAdapter.getSelectedItem().getProduct();
            // When the selected item carries no product, the selection index is recomputed from
            // the visible rows and clamped to at least 0; the returned product stays null in that
            // case.
            if (product == null) {
                ArrayList<ProductsRecyclerAdapter.ProductItem> items = mAdapter.getItems();
                int first = findSelectedPosition();
                mSelectedItemPosition = first;
                if (mSelectedItemPosition < 0)
                    mSelectedItemPosition = 0;
                int last = findLastVisiblePosition();
                if (last < 0)
                    last = 0;
                if (items != null && items.size() > 0)
                    if (items.size() > last) {
                        for (int i = mSelectedItemPosition; i < last && !items.get(i).isActive(); i++) {
                        }
                    }
            }
        }
        return product;
    }

    /**
     * Falls back to the loading panel only while the fragment is resumed.
     */
    @Override
    public void onDataLost() {
        Log.e(TAG, "handleFailed");
        if (mResumed)
            showLoading();
    }

    /**
     * Whenever loading finishes, screen brightness is restored and the session helper is stopped;
     * onRefreshed restarts them once active products exist.
     */
    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
        if (!loading) {
            stopHelpers();
        }
    }

    /**
     * historyMode goes to updateButtons, where 1 shows history rows, 2 hides them and any other
     * value leaves the adapter's setting unchanged. An inactive refresh only stops the helpers.
     */
    @Override
    public void onRefreshed(boolean active, int historyMode) {
        if (active) {
            // Activate product-list and start helpers.
            if (!mActive) {
                mActive = true;
            }
            // Gives each item the list's height as its minimum; before the first layout pass
            // getHeight returns 0, so onStart and this method repeat the call.
            if ((mAdapter != null) && (mProductsList != null))
                mAdapter.setMinItemHeight(mProductsList.getHeight());
            // The up and down buttons are only shown when the last active item sits at position 1
            // or later, that is when there are at least two positions to move between.
            if ((mAdapter != null) && (mAdapter.getLastActiveIndex() >= 1)) {
                mFabs.setVisibility(View.VISIBLE);
            } else {
                // FABs not needed when there is only one active
                mFabs.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
            if (!mSuppressWhileRefreshing) {
                // Brightness, the session helper and the NFC check only run when at least one
                // product is active.
                if (getProductCount() > 0) {
                    startHelpers();
                    checkNfcRequired();
                } else {
                    stopHelpers();
                }
                updateButtons(historyMode);
            } else {
                // skip one refresh cycle
                mSuppressWhileRefreshing = false;
            }
        } else {
            stopHelpers();
        }
    }

    /**
     * Creates the session helper and immediately asks for cached data with a non-smooth broadcast,
     * so the list can be filled before any network reply.
     */
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        mSessionHelper = new SessionHelper();
        mSessionHelper.attach(getActivity());
        // Show cached data at right away
        refreshFromCache();
    }

    /**
     * Inflates the layout, wires the list, adapter, swipe helper, buttons and scroll listener, and
     * keeps the FABs hidden until onRefreshed or updateButtons decide to show them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.fragment_products_list, container, false);

        ViewGroup root = (ViewGroup) v.findViewById(R.id.root);
        LayoutTransition transition = root.getLayoutTransition();
        // CHANGING transitions also animate size changes of children inside root, not only views
        // being added or removed.
        transition.enableTransitionType(LayoutTransition.CHANGING);

        ImageButton buttonDown = (FloatingActionButton) v.findViewById(R.id.down_fab);
        ImageButton buttonUp = (FloatingActionButton) v.findViewById(R.id.up_fab);
        mFabs = v.findViewById(R.id.fabs);
        mFabs.setVisibility(View.GONE);

        Button showLoading = v.findViewById(R.id.showProductsButton);
        mNfcAdapter = NfcAdapter.getDefaultAdapter(getContext());

        showLoading.setOnClickListener(this::onShowProductsClick);

        mLoadingLayout = v.findViewById(R.id.loading_products_layout);
        mLoadingLayout.setVisibility(View.GONE);

        mProductsList = v.findViewById(R.id.product_display_list);
        // Keeps up to four off-screen item views bound so scrolling back to them does not rebind.
        mProductsList.setItemViewCacheSize(4);
        if(getActivity() != null)
            mProductsList.addItemDecoration(new DividerItemDecoration(getActivity(),
                    DividerItemDecoration.HORIZONTAL));

        mListFrame = (FrameLayout) v.findViewById(R.id.listFrame);
        mEmptyView = (CardView) v.findViewById(R.id.emptyView);
        mWaitForProductsView = (LinearLayout) v.findViewById(R.id.waitForProductsView);

        // Always vertical and not reversed; see the nested class below.
        LinearLayoutManager layoutManager = new IgnoreErrorsLinearLayoutManager(getActivity());
        mProductsList.setLayoutManager(layoutManager);
        SimpleItemAnimator animator = (SimpleItemAnimator) mProductsList.getItemAnimator();
        // With change animations off, rebinding an item after a selection or content change swaps
        // it in place instead of cross-fading.
        if (animator != null)
            animator.setSupportsChangeAnimations(false);
        mAdapter = new ProductsRecyclerAdapter();
        mProductsList.setAdapter(mAdapter);

        RecyclerSwipeHelper swipeHelper = new RecyclerSwipeHelper();
        swipeHelper.attachTo(mProductsList);

        mOfflineErrorText = (TextView) v.findViewById(R.id.offlineViewErrorTxt);
        mHistoryButton = v.findViewById(R.id.historyButton);
        // getCompoundDrawablesRelative returns the start, top, end and bottom drawables, some
        // possibly null; they are tinted with the app's button icon colour.
        Drawable[] d = mHistoryButton.getCompoundDrawablesRelative();
        int color = ContextCompat.getColor(getActivity(), R.color.app_button_icon_color);

        FormatUtils.tintDrawables(d, color);
        mHistoryButton.setOnClickListener(this::onHistoryClick);

        mShopButton = (Button) v.findViewById(R.id.shopButton);
        Drawable[] d_s = mShopButton.getCompoundDrawablesRelative();
        FormatUtils.tintDrawables(d_s, color);
        mShopButton.setOnClickListener(this::onShopClick);

        // Selection is recomputed only from scroll state changes; onScrolled adds nothing beyond
        // the default.
        mProductsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateSelection(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        buttonDown.setOnClickListener(this::onDownClick);
        buttonUp.setOnClickListener(this::onUpClick);

        // A history toggle from the adapter leads to toggleHistoryList, and a tap on a product
        // link leads to onProductLinkClick.
        mAdapter.setHistoryToggleListener(this::onListChanged);
        mAdapter.setProductClickListener(this::onProductLinkClick);

        // The list is not laid out yet here, so the height is usually 0; onStart and onRefreshed
        // set it again later.
        if (mAdapter != null && mProductsList != null)
            mAdapter.setMinItemHeight(mProductsList.getHeight());
        return v;
    }

    /**
     * An IndexOutOfBoundsException from a layout pass is only logged, so a mismatch between the
     * adapter's data and the RecyclerView's state does not crash the screen.
     */
    public static class IgnoreErrorsLinearLayoutManager extends LinearLayoutManager {
        // Swallows IndexOutOfBoundsException thrown during layout
        IgnoreErrorsLinearLayoutManager(Context c){
            super(c, LinearLayoutManager.VERTICAL, false);
        }
        @Override
        public void onLayoutChildren(@NonNull RecyclerView.Recycler recycler, @NonNull RecyclerView.State state)
        {
            try {
                super.onLayoutChildren(recycler, state);
            }
            catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "IndexOutOfBoundsException in RecyclerView");
            }
        }
    }

    @Override
    public void onDestroy() {
        mResumed = false;
        super.onDestroy();
    }

    /**
     * Unhooks the click listener and detaches the adapter from the RecyclerView before the view
     * goes away; onCreateView creates a new adapter next time.
     */
    @Override
    public void onDestroyView() {
        if (mAdapter != null)
            mAdapter.setProductClickListener(null);
        if (mProductsList != null)
            mProductsList.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * dismissAllowingStateLoss lets the dialog close even after the activity's state has been
     * saved; any exception is logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            if (mQrCodeDialog != null)
                mQrCodeDialog.dismissAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Exception when dismissing barcode dialog");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * When WalletSdk reports offline, a delayed online check is queued through scheduleRefresh.
     */
    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        if (!WalletSdk.getInstance().isOnline()) {
            scheduleRefresh();
        }
    }

    /**
     * Reattaches the session helper to the current activity, then scrolls to the top and selects
     * the first active item.
     */
    @Override
    public void onStart() {
        super.onStart();
        mSessionHelper.attach(getActivity());

        if ((mAdapter != null) && (mProductsList != null)) {
            mAdapter.setMinItemHeight(mProductsList.getHeight());
            mProductsList.scrollToPosition(0);
            mAdapter.setSelectedActive(0);
        }
        mResumed = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mResumed = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mResumed = true;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void setListener(BaseFragment.Listener listener) {
        mListener = listener;
    }

    @Override
    public void onTransactionsLoaded(PaymentOptions options) {
        setProducts(options);
    }

    /**
     * Posts refreshTickets on the main looper after 500 ms. While a check is pending, further
     * calls return at once; the flag is cleared only when the connection listener reports offline
     * or online.
     */
    public void scheduleRefresh() {
        if (mTicketRefreshPending)
            return;
        mTicketRefreshPending = true;
        (new Handler(Looper.getMainLooper())).postDelayed(this::refreshTickets, 500);
    }

    /**
     * Needs all five views and the adapter, otherwise does nothing. With active products the list
     * shows; with none, the empty card shows if inactive products exist or the shop button feature
     * is off, and otherwise neither shows, leaving room for the shop button. Both loading panels
     * are hidden in every case.
     */
    private void showProductsState() {
        if (mListFrame != null && mEmptyView != null &&
                mWaitForProductsView != null && mAdapter != null &&
                mLoadingLayout != null) {
            if (mAdapter.getActiveCount() <= 0) {
                mListFrame.setVisibility(View.GONE);
                if (mAdapter.getInactiveCount() >0 || !FeatureFlags.getInstance().isEnabled("SHOW_SHOP_BUTTON")) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            } else {
                mListFrame.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
            mWaitForProductsView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows both loading panels and hides the list and the empty card; does nothing until
     * onCreateView has set the views.
     */
    private void showLoading() {
        if (mListFrame != null && mEmptyView != null &&
                mWaitForProductsView != null && mLoadingLayout != null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            mWaitForProductsView.setVisibility(View.VISIBLE);
            mListFrame.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when scrolling goes idle or settling. With more than one active item, the most
     * visible position is clamped to the last active one: with 3 active items and position 5
     * visible, item 2 is selected. A single active item is always reselected at 0, and no active
     * items leaves the selection alone.
     */
    private void updateSelection(RecyclerView recyclerView, int state){
        if (recyclerView != null) {
            int count = mAdapter.getActiveCount();
    
            if (state == RecyclerView.SCROLL_STATE_IDLE || state == RecyclerView.SCROLL_STATE_SETTLING) {
                if (count > 1) {
                    mSelectedItemPosition = findSelectedPosition();
                    if (mSelectedItemPosition != -1) {
                        if (mSelectedItemPosition < count)
                            mAdapter.setSelectedActive(mSelectedItemPosition);
                        else
                            mAdapter.setSelectedActive(count - 1);
                    }
                } else if (count == 1) {
                    mAdapter.setSelectedActive(0); // Select active whener scrolled.
                }
            }
        }
    }

    /**
     * Converts the payment options into products, feeds the adapter, then recomputes the selection
     * and calls updateButtons with mode 3, which leaves the history setting unchanged.
     */
    private void setProducts(PaymentOptions options) {
        View a = getView();
        if (a == null) {
            Log.e(TAG, "View a is null. Just return.");
            return;
        }
        ArrayList<BoughtProduct> products = BoughtProduct.getProducts(options);
        mEmptyProducts = (products == null || products.size() <= 0);

        // Null options put one PlaceholderTransaction at index 0; the scan keeps it from being
        // added a second time when the list already holds one.
        if (options == null) {
            boolean has = false;
            for (BoughtProduct product : products) {
                if (product instanceof PlaceholderTransaction) {
                    has = true;
                    break;
                }
            }
            if (!has) products.add(0, new PlaceholderTransaction());
        }

        mAdapter.setProducts(products);

        updateSelection(mProductsList, RecyclerView.SCROLL_STATE_IDLE);
        updateButtons(3);
    }

    /**
     * Raises screen brightness through BrightnessHelper and starts the session helper; stopHelpers
     * reverses both.
     */
    private void startHelpers() {
        BrightnessHelper.getInstance().adjustBrightness(getActivity());
        if (mSessionHelper != null) {
            mSessionHelper.start();
        }
    }

    private void stopHelpers() {
        BrightnessHelper.getInstance().restoreBrightness(getActivity());
        if (mSessionHelper != null) {
            mSessionHelper.stop();
        }
    }

    /**
     * Offset 0 aligns the item's top with the top of the list.
     */
    private void scrollToPosition(int position) {
        LinearLayoutManager manager = (LinearLayoutManager) mProductsList.getLayoutManager();
        if (manager != null)
            manager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Three gates end the call silently: a request already pending, no activity, or a start less
     * than five seconds after the last one. With a last start at 10 000 ms, a tap at 13 000 gives
     * a difference of 3000 and is ignored, while one at 16 000 goes on. Math.abs makes a clock
     * that moved backwards count the same way.
     */
    private synchronized void startWithConfirmation(View v, final BoughtProduct transaction, boolean confirm) {
        if (mTransactionPending) return; // Avoid starting while stopping or vice versa
        Activity activity = getActivity();
        if (activity == null) return;
        long now = TimeProvider.getInstance().getCurrentTime();
        if (mLastStartStamp > 0) {
            long diff = Math.abs(now - mLastStartStamp);
            if (diff < FIVE_SECONDS) { // 5 seconds
                return;
            }
        }
        // With confirm set, only the dialog's positive button reaches startTransaction.
        if (confirm) {
            MessageDialog.showStringsWithListener(getActivity().getSupportFragmentManager(), null,
                    getString(R.string.dialog_are_you_sure), (dialog, which) -> onTransactionConfirmed(v, transaction, dialog, which));
        } else {
            startTransaction(v, transaction);
        }
    }

    /**
     * Sends a "start" stamp for the product group with a participant map holding a formatted
     * timestamp and a reference of the form ticket_timestamp. The start time is kept per ticket in
     * the user cache under "stamp_start" plus the ticket.
     */
    private synchronized void startTransaction(View v, BoughtProduct transaction) {
        long now = TimeProvider.getInstance().getCurrentTime();
        String ticket = transaction.getTicket();
        String key = "stamp_start" + ticket;
        // Set before the request goes out, so a second tap in startWithConfirmation or
        // startPurchase returns early. It stays set until onError or onSuccess runs.
        mTransactionPending = true;
        // An exact class match, so a subclass of DisplayTextLayout gets no progress display.
        if (v.getClass() == DisplayTextLayout.class) {
            DisplayTextLayout layout = (DisplayTextLayout) v;
            layout.resetContent();
            layout.showProgress();
        }
        // The debounce stamp takes the real current time before now may be replaced by a stored
        // start time below.
        mLastStartStamp = now;
        LocalPrefs prefs = WalletSdk.getInstance().getConsumerSession().getUserCache();
        long stamp = prefs.getLong(key, -1);
        if (stamp > 0) {
            long diff = Math.abs(now - stamp);
            // Reuse the previous start time if it is less than 10 minutes old
            if (diff < 10 * 60 * 1000) {
                now = stamp;
            }
        }
        String timeStamp = TimeProvider.getInstance().formatTime(now);
        String joinnIDKey = ticket + "_" + timeStamp;
        // The reused value is written back, so a chain of repeated starts keeps the first time as
        // long as each start comes within ten minutes of it.
        prefs.putLong(key, now);
        HashMap<String, Object> participant = new HashMap<String, Object>();
        participant.put("timestamp", timeStamp);
        participant.put("reference", joinnIDKey);
        // Each start key is also recorded in the "transaction_stamp_keys" set of the same cache.
        Set<String> keys = prefs.getStringSet("transaction_stamp_keys");
        keys.add(key);
        prefs.putStringSet("transaction_stamp_keys", keys);
        WalletSdk.getInstance().stampConsumer(new ApiCallback() {
            @Override
            public boolean onError(ApiResponse response) {
                // Clears the guard before showing the error; the dialog's button asks for a reload
                // that skips the cache.
                mTransactionPending = false;
                if (getActivity() != null) {
                    String title = getActivity().getResources().getString(R.string.dlg_common_title_error);
                    String message = FormatUtils.getErrorMessage(response, getActivity());
                    MessageDialog.showStringsWithListener(getActivity().getSupportFragmentManager(),
                            title, message, (di, i) -> retryWithoutCache(di, i));
                }
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse response) {
                mTransactionPending = false;
                // A smooth reload that skips the cache so the list shows the stamped ticket's new
                // state.
                sendRefreshBroadcast("force_skip_cache", true);
                return true;
            }

            private void retryWithoutCache(DialogInterface dialog, int which) {
                sendRefreshBroadcast("force_skip_cache", true);
            }
        }, transaction.getProductGroup().getId(), null, "start", null, participant);
    }

    /**
     * Prompts only when an NFC adapter exists, it is switched off and the prompt has not yet been
     * used; a positive answer in onNfcSettingsChosen opens the wireless settings screen.
     */
    private void ensureNfcEnabled() {
        if (mEnsureNFCCheck && mNfcAdapter != null) {
            if (!mNfcAdapter.isEnabled()) {
                mEnsureNFCCheck = false; // Don't ask twice at once
                try {
                    MessageDialog.showMessageWithButtons(getParentFragmentManager(),
                            R.string.nfc_is_not_in_use, R.string.nfc_goto_settings,
                            R.string.dlg_common_button_yes, R.string.dlg_common_button_cancel,
                            (dialog, which) -> onNfcSettingsChosen(dialog, which));
                } catch (Exception e) {
                    Log.e(TAG, "ensureNFCIsOn exception", e);
                }
            }
        }
    }

    /**
     * Each show gets a new DrawAreaListener bound to this fragment; the purpose is set to "start"
     * only for start actions, and the dialog is shown only while an activity exists.
     */
    private synchronized void showDrawArea(BoughtProduct product, boolean start) {
        if (product == null)
            return;
        mDrawAreaController.setListener(new DrawAreaListener(this));
        if (start) {
            mDrawAreaController.setPurpose("start");
        }
        mDrawAreaController.setTicket(product);
        if (getActivity() != null) {
            mDrawAreaController.show(getActivity().getSupportFragmentManager(), "show_draw_area");
        }
    }

    /**
     * Counts active products only; history or inactive ones are excluded.
     */
    private int getProductCount() {
        return (mAdapter != null) ? mAdapter.getActiveCount() : 0;
    }

    /**
     * Counts every product in the adapter, active or not.
     */
    private int getProductListSize() {
        ArrayList<BoughtProduct> products = getProducts();
        return (products != null && products.size() > 0) ? products.size() : 0;
    }

    /**
     * Prefers the first completely visible item. Otherwise, among partially visible items it keeps
     * the one with the largest getViewBottom value; if the layout manager returns the same view
     * for two positions, firstPartial is returned. When only one end of the visible range is
     * known, that end is used, and -1 means nothing is visible.
     */
    private int findSelectedPosition() {
        if (mProductsList != null && mAdapter != null) {
            LinearLayoutManager manager = (LinearLayoutManager) mProductsList.getLayoutManager();
            if (manager == null)
                return -1;
            int first = manager.findFirstCompletelyVisibleItemPosition();
            int firstPartial = manager.findFirstVisibleItemPosition();
            int lastPartial = manager.findLastVisibleItemPosition();
            if(first == -1) {
                if(firstPartial != -1 && lastPartial != -1) {
                    // Pick the most visible of the partially visible items
                    if (firstPartial != lastPartial) {
                        int bottom = 0;
                        View v, previous = null;
                        for (int i = firstPartial; i <= lastPartial; i++) {
                            v = manager.findViewByPosition(i);
                            if (v == null) {
                                v = mProductsList.getLayoutManager().findViewByPosition(i);
                            }
                            if (previous == v) {
                                return firstPartial;
                            }
                            if (v != null) {
                                // Example: item 3 at y -200 with height 600 scores 400, item 4 at
                                // y 700 with height 600 scores -100, so item 3 is chosen.
                                int y = getViewBottom(v);
                                if (y > bottom) {
                                    bottom = y;
                                    first = i;
                                }
                                previous = v;
                            } else {
                                Log.e(TAG, "failed to get child view");
                            }
                        }
                    } else {
                        first = firstPartial;
                    }
                } else {
                    if(firstPartial == -1) {
                        if(lastPartial != -1) {
                            first = lastPartial;
                        }
                    } else {
                        first = firstPartial;
                    }
                }
            }
            return first;
        }
        return -1;
    }

    /**
     * Uses the last completely visible position, falling back to the last partly visible one; -1
     * when nothing is visible or the list is not set up.
     */
    private int findLastVisiblePosition() {
        if (mProductsList != null && mAdapter != null) {
            LinearLayoutManager manager = (LinearLayoutManager) mProductsList.getLayoutManager();
            if (manager == null)
                return -1;
            int pos = manager.findLastCompletelyVisibleItemPosition();
            int posNonPartial = manager.findLastVisibleItemPosition();
            if (pos == -1) {
                if (posNonPartial != -1) {
                    pos = posNonPartial;
                }
            }
            return pos;
        }
        return -1;
    }

    /**
     * Chooses by the product's barcode format: x-consumergetfile opens the file web view with the
     * barcode value as file id, x-url opens the web activity, and any other format shows the
     * barcode dialog with the action JSON.
     */
    private synchronized void handleProductAction(JSONObject link, BoughtProduct product) {
        if (product == null)
            return;
        String contentType = product.getBarcodeFormat();
        if (contentType.equals("x-consumergetfile")) {
            String uuid = product.getBarcodeValue();
            Intent intent = new Intent(getContext(), ConsumerGetFileWebViewActivity.class );
            intent.putExtra("FILE_ID", uuid);
            // A quantity above zero is also passed as the time sync limit.
            if (product.getQuantity() > 0)
                intent.putExtra("TIME_SYNC_LIMIT_ID", product.getQuantity());
            intent.putExtra("WEB_FRAG_TAG_ID", "ExtHtmlTicket");
            // FLAG_ACTIVITY_SINGLE_TOP reuses the activity instead of stacking a new copy when it
            // is already on top.
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity(intent);
        } else if (contentType.equals("x-url")) {
            String url = product.getBarcodeValue();
            Intent intent = new Intent(getContext(), WebFragmentActivity.class );
            intent.putExtra("url", url);
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            startActivity(intent);
        } else {
            mQrCodeDialog = BarcodeDialog.show(getActivity(), getParentFragmentManager(), product, link,
                    (d, i) -> onBarcodeDialogDismissed(d, i));
        }
    }

    /**
     * Like handleProductAction but reads the content type and value from the link JSON; any type
     * other than x-consumergetfile is treated as a plain URL.
     */
    private synchronized void openWebLink(JSONObject link) {
        String contentType = link.optString("content-type", "");
        Intent intent;
        if (contentType.equals("x-consumergetfile")) {
            String uuid = link.optString("value");
            intent = new Intent(getContext(), ConsumerGetFileWebViewActivity.class );
            intent.putExtra("FILE_ID", uuid);
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        } else {
            String url = link.optString("value");
            intent = new Intent(getContext(), WebFragmentActivity.class );
            intent.putExtra("url", url);
            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
        }
        startActivity(intent);
    }

    /**
     * Offline, only an error message is shown. Otherwise the link's value is used as the
     * transaction id, falling back to the product group id when it is empty, and the result
     * arrives in onRepurchaseActivityResult.
     */
    private void startRepurchase(JSONObject link, BoughtProduct product) {
        if (!WalletSdk.getInstance().isOnline()) {
            MessageDialog.showMessage(getParentFragmentManager(), 0, R.string.web_page_error);
            return;
        }
        try {
            FragmentActivity activity = getActivity();
            if (activity == null)
                return;
            String transactionId = link.optString("value");
            if (transactionId.isEmpty()) {
                transactionId = product.getProductGroup().getId();
            }
            Intent intent = new Intent();
            intent.setClass(activity, RePurchaseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("PRODUCT", product);
            intent.putExtra("TRANSACTION_ID", transactionId);
            mRepurchaseActivityResultLauncher.launch(intent);
        } catch (Exception e) {
        }
    }

    /**
     * The link's "method" is parsed as a list of strings. Finger wins over camera:
     * ["camera","finger"] leads to the draw area. With neither, a start goes through
     * startWithConfirmation and anything else becomes a purchase whose item id is the link's
     * "type".
     */
    private synchronized void handleAuthAction(JSONObject link, View clickView,
                                    BoughtProduct product, boolean start, boolean confirm) {
        boolean finger = false, camera = false;
        Activity activity = getActivity();
        if (activity == null)
            return;
        String method = link.optString("method", "");
        if (!method.isEmpty()) {
            ArrayList<String> methods = JsonHelper.parseStringList( method );
            for (String _method : methods) {
                if (_method.equals("finger")) {
                    finger = true;
                }
                if (_method.equals("camera")) {
                    camera = true;
                }
            }
        }

        if (finger) {
            if (confirm) {
                MessageDialog.showStringsWithListener(getActivity().getSupportFragmentManager(),
                        null, getString(R.string.dialog_are_you_sure),
                        (dialog, which) -> onAuthConfirmed(product, start, dialog, which));
            } else {
                showDrawArea(product, start);
            }
        } else if (camera) {
            if (confirm) {
                MessageDialog.showStringsWithListener(getActivity().getSupportFragmentManager(),
                        null, getString(R.string.dialog_are_you_sure),
                        (dialog, which) -> onCaptureConfirmed(clickView, product, start, dialog, which));
            } else {
                startCaptureActivity(clickView, product, start);
            }
        } else {
            if (start) {
                startWithConfirmation(clickView, product, confirm);
            } else {
                String purchaseItemID = link.optString("type", "");
                startPurchase(clickView, product, purchaseItemID);
            }
        }
    }

    /**
     * Shares the link's value as plain text through the system chooser, only when the link also
     * carries a non-empty "code" and an activity exists.
     */
    private synchronized void shareTicketCode(JSONObject action) {
        JSONObject link = action.optJSONObject("link");
        if (link != null) {
            String code = link.optString("value");
            String sharedCode = link.optString("code");
            if (!sharedCode.isEmpty() && getActivity() != null) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_ticket_code));
                sendIntent.putExtra(Intent.EXTRA_TEXT, code);
                sendIntent.setType("text/plain");
                String title = getResources().getString(R.string.share_ticket_code);
                Intent shareIntent = Intent.createChooser(sendIntent, code);
                startActivity(shareIntent);
            }
        }
    }

    /**
     * With any products, the history button shows, the shop button and offline text hide when the
     * shop feature is on, and the FABs show for two or more active items; mode 1 or 2 then shows
     * or hides history rows. With no products, the history button and empty card hide and, when
     * the feature is on, the shop button shows.
     */
    private void updateButtons(int mode) {
        int listSize = getProductListSize();
        int numItems = getProductCount();
        if (listSize > 0) {
            if (mHistoryButton != null) {
                mHistoryButton.setVisibility(View.VISIBLE);
                if (FeatureFlags.getInstance().isEnabled("SHOW_SHOP_BUTTON")) {
                    mOfflineErrorText.setVisibility(View.GONE);
                    mShopButton.setVisibility(View.GONE);
                }
            }
            if (numItems > 1) {
                mFabs.setVisibility(View.VISIBLE);
            } else {
                mFabs.setVisibility(View.GONE);
            }
            if (mAdapter != null) {
                if (mode == 1) {
                    mAdapter.setShowHistory(true);
                    mAdapter.notifyDataSetChanged();
                } else if (mode == 2) {
                    mAdapter.setShowHistory(false);
                    mAdapter.notifyDataSetChanged();
                }
            }
        } else {
            if (mHistoryButton != null) {
                mHistoryButton.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                if (FeatureFlags.getInstance().isEnabled("SHOW_SHOP_BUTTON")) {
                    mOfflineErrorText.setVisibility(View.GONE);
                    mShopButton.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        }
        // Padding is cleared unless exactly one product is active; with one, the layout's own
        // padding is kept.
        if (mProductsList != null)
            if (numItems != 1)
                mProductsList.setPadding(0, 0, 0, 0);
        // An empty list shows the loading panel only while mEmptyProducts is false. Once
        // setProducts has reported an empty wallet, the empty or shop state is shown instead.
        if (listSize <= 0 && !mEmptyProducts) {
            showLoading();
        } else {
            if (!mSuppressWhileRefreshing) {
                showProductsState();
            }
        }
    }

    /**
     * Flips the adapter's history flag. On showing, it scrolls to the first row after the last
     * active one when that row exists: last active 2 with 5 items, 5 ≥ 4, goes to 3, while 3 items
     * stays at 2.
     */
    private void toggleHistoryList() {
        if (!mAdapter.isShowHistory()) {
            // Show
            mAdapter.setShowHistory(true);
            int position = mAdapter.getLastActiveIndex();
            if (mAdapter.getItemCount() >= position+2) {
                mProductsList.scrollToPosition(position+1);
            } else {
                mProductsList.scrollToPosition(position); // No history
            }

        } else {
            // Hide
            mAdapter.setShowHistory(false);
            // With no active products left the list frame would stay empty, so the empty-state
            // view is recomputed.
            if (mAdapter.getActiveCount() <= 0) {
                showProductsState(); // No active products left
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void onNfcSettingsChosen(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * Forgets the dialog so onDetach does not try to dismiss it again.
     */
    private void onBarcodeDialogDismissed(DialogInterface dialog, int which) {
        mQrCodeDialog = null;
    }

    /**
     * Only the positive button opens the draw area; any other answer does nothing.
     */
    private void onAuthConfirmed(BoughtProduct product, boolean start, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            showDrawArea(product, start);
        }
    }

    private void onCaptureConfirmed(View v, BoughtProduct product, boolean start, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startCaptureActivity(v, product, start);
        }
    }

    /**
     * Refuses a null product or a second launch while one is open, shows progress on a
     * DisplayTextLayout, and marks the stamp as a start through the STAMP_ACTION extra.
     */
    private void startCaptureActivity(View v, BoughtProduct product, boolean start) {
        if (product == null) {
            Log.e(TAG, "product is null, return");
            return;
        }
        if (mCaptureActivityStarted) {
            Log.e(TAG, "mCaptureActivityStarted, return");
            return;
        }
        if (v.getClass() == DisplayTextLayout.class) {
            DisplayTextLayout layout = (DisplayTextLayout) v;
            layout.resetContent();
            layout.showProgress();
        }
        Intent intent = new Intent(getContext(), CaptureActivity.class);
        intent.putExtra("product", product);
        if (start) {
            intent.putExtra("STAMP_ACTION", "start");
        }
        mCaptureActivityStarted = true;
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mCaptureActivityResultLauncher.launch(intent);
    }

    /**
     * The first product with the "hce_kitkat_nfc-a_iso-dep" NFC mode triggers the prompt, and the
     * scan stops there.
     */
    private void checkNfcRequired() {
        ArrayList<BoughtProduct> products = getProducts();
        if (products.size() > 0) {
            for (int i = 0; i < products.size(); i++) {
                BoughtProduct product = products.get(i);
                if (product.getNfc().equals("hce_kitkat_nfc-a_iso-dep")) {
                    ensureNfcEnabled();
                    return;
                }
            }
        }
    }

    private void onTransactionConfirmed(View v, BoughtProduct transaction, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startTransaction(v, transaction);
        }
    }

    /**
     * Asks WalletSdk for a cached online check; either answer clears mTicketRefreshPending.
     */
    private void refreshTickets() {
        WalletSdk.getInstance().checkOnlineCached(createRefreshCallback());
    }

    /**
     * Clears the launch guard whatever the result code, so the capture activity can be started
     * again.
     */
    private void onCaptureActivityResult(ActivityResult result) {
        mCaptureActivityStarted = false;
        System.gc();
    }
    
    /**
     * Only a cancel sets the suppression flag; other results let the next refresh run normally.
     */
    private void onRepurchaseActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            mSuppressWhileRefreshing = true;
        }
    }

    /**
     * Shows the list frame with the loading panel over it while products are fetched.
     */
    private void onShowProductsClick(View v) {
        mListFrame.setVisibility(View.VISIBLE);
        mWaitForProductsView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Turns history rows on, goes back to the top and selects the first item; the FABs show when
     * any product is active.
     */
    private void onHistoryClick(View view) {
        try {
            mListFrame.setVisibility(View.VISIBLE);
            mWaitForProductsView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mAdapter.setShowHistory(true);
            mAdapter.notifyDataSetChanged();
            mProductsList.scrollToPosition(0);
            mAdapter.setSelectedActive(0);
            if (mAdapter != null && getProductCount() > 0) {
                mFabs.setVisibility(View.VISIBLE);
            } else {
                mFabs.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Forwards the shop tap to the listener set through setListener, when there is one.
     */
    private void onShopClick(View view) {
        try {
            if (mListener != null)
                mListener.onDone();
        } catch (Exception e) {
        }
    }

    private void onDownClick(View view) {
        moveSelectorDown();
    }

    private void onUpClick(View view) {
        moveSelectorUp();
    }

    /**
     * Dispatches on the link's "type": start and start-confirm differ only in asking first,
     * selfstamp stamps without starting, and the other cases open a barcode, web view, URL, map,
     * repurchase or share. Unknown types or a missing product or link do nothing here, and the
     * tapped item is then scrolled into view.
     */
    private void onProductLinkClick(ProductsRecyclerAdapter.ProductItem item, JSONObject action, View anchorView, View clickInfo) {
        BoughtProduct product = item.getProduct();
        JSONObject link = action.optJSONObject("link");
        if (product != null && link != null) {
            switch (link.optString("type")) {
                case "start": {
                    handleAuthAction(link, anchorView, product, true, false);
                    break;
                }
                case "start-confirm": {
                    handleAuthAction(link, anchorView, product, true, true);
                    break;
                }
                case "selfstamp": {
                    handleAuthAction(link, anchorView, product, false, false);
                    break;
                }
                case "barcode": {
                    handleProductAction(action, product);
                    break;
                }
                case "webview": {
                    openWebLink(link);
                    break;
                }
                case "url": {
                    ShopFieldBuilder.openLink(getActivity(), link);
                    break;
                }
                case "feedback": {
                    // Repurchase starts only when the adapter passed click info.
                    if (clickInfo != null)
                        startRepurchase(link, product);
                    break;
                }
                case "geo":
                    ShopFieldBuilder.openMaps(getActivity(), link);
                    break;
                case "sharecode": {
                    shareTicketCode(action);
                    break;
                }
            }
        }

        // An action whose own type is barcode goes to handleProductAction even when it has no
        // link; that method returns on a null product.
        if (action.optString("type").equals("barcode")) {
            handleProductAction(action, product);
        }

        try {
            // A new RecyclerView.State is passed to smoothScrollToPosition; any exception from the
            // scroll is logged.
            int position = mAdapter.indexOfItem(item);
            RecyclerView.LayoutManager manager = mProductsList.getLayoutManager();
            if (manager != null)
                manager.smoothScrollToPosition(mProductsList, new RecyclerView.State(), position);
        } catch (Exception e) {
            Log.e(TAG, "Exception in smoothScrollToPosition", e);
        }
    }

    private void onListChanged() {
        toggleHistoryList();
    }

    /**
     * Both callbacks only clear the pending flag so that scheduleRefresh can post again; returning
     * true from onOffline reports the case as handled.
     */
    private ConnectionListener createRefreshCallback() {
        return new ConnectionListener() {

            @Override
            public boolean onOffline(ApiResponse response) {
                mTicketRefreshPending = false;
                return true;
            }

            @Override
            public void onOnline() {
                mTicketRefreshPending = false;
            }
        };
    }

    /**
     * Returns the height minus the absolute window y of the view's top, so a view cut off above
     * scores higher the less it is cut, and one pushed down scores lower. Returns 0 without a view
     * or fragment root.
     */
    private int getViewBottom(View v) {
        if (v != null && getView() != null) {
            int[] loc = new int[2];
            v.getLocationInWindow(loc);
            int offset = 0;
            if (loc[1] < 0)
                offset = Math.abs(loc[1]);
            else
                offset = loc[1];
            int bottom = v.getHeight() - offset;
            return bottom;
        }
        return 0;
    }

    /**
     * Asks for the cached product list without smooth view updates.
     */
    private void refreshFromCache() {
        sendRefreshBroadcast("force_cache", false);
    }

    /**
     * Sends a local broadcast through WalletSdk's context with the cache policy, omitted when
     * null, and the smooth flag as extras.
     */
    private synchronized void sendRefreshBroadcast(String policy, boolean smooth) {
        Intent intent = new Intent("ProductsListFragment.ACTION_ON_REFRESH_TICKET");
        if (policy != null) {
            intent.putExtra("ProductsListFragment.CACHE_POLICY_ID", policy);
        }
        intent.putExtra("ProductsListFragment.REFRESH_VIEW_ID", smooth);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext());
        manager.sendBroadcast(intent);
    }

    /**
     * Looks for the next selectable item from the current index plus one; -1 means none, and the
     * selection then stays where it is.
     */
    private void moveSelectorDown() {
        int currentPosition = mAdapter.getSelectedIndex();
        int position = mAdapter.findNextSelectable(currentPosition + 1);
        if (position != -1) {
            scrollToPosition(position);
            mAdapter.setSelectedActive(position);
        }
    }

    /**
     * Searches backwards from the current index minus one; -1 leaves the selection unchanged.
     */
    private void moveSelectorUp() {
        int currentPosition = mAdapter.getSelectedIndex();
        int position = mAdapter.findPrevSelectable(currentPosition - 1);
        if (position != -1) {
            scrollToPosition(position);
            mAdapter.setSelectedActive(position);
        }
    }

    /**
     * Uses the same pending guard as startTransaction but has no five-second debounce; it sends
     * the given item id as the action with no participant data.
     */
    private synchronized void startPurchase(View v, BoughtProduct transaction, String itemId) {
        if (mTransactionPending) return; // Avoid starting while stopping or vice versa
        mTransactionPending = true;
        if (v.getClass() == DisplayTextLayout.class) {
            DisplayTextLayout layout = (DisplayTextLayout) v;
            layout.resetContent();
            layout.showProgress();
        }
        WalletSdk.getInstance().stampConsumer(new ApiCallback() {
            @Override
            public boolean onError(ApiResponse response) {
                // Clears the guard before showing the error; the dialog's button requests a reload
                // that skips the cache.
                mTransactionPending = false;
                if (getActivity() != null) {
                    String title = getActivity().getResources().getString(R.string.dlg_common_title_error);
                    String message = FormatUtils.getErrorMessage(response, getActivity());
                    MessageDialog.showStringsWithListener(getActivity().getSupportFragmentManager(),
                            title, message, (dialog, which) -> retryWithoutCache(dialog, which));
                }
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse response) {
                mTransactionPending = false;
                sendRefreshBroadcast("force_skip_cache", true);
                return true;
            }

            private void retryWithoutCache(DialogInterface dialog, int which) {
                sendRefreshBroadcast("force_skip_cache", true);
            }
        }, transaction.getProductGroup().getId(), null, itemId, null, null);
    }
}
