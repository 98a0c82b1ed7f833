/*
 * Shows service alerts in a tabbed pager whose data comes from a ServiceInfoViewModel shared at
 * activity scope. onCreateView builds the pager, adapter and tab strip and observes the view
 * model's alerts JSON. If cached alerts exist it fills the tabs at once; otherwise it shows a
 * loading state and arms a 10-second timeout. A later non-empty delivery fills every tab, and a
 * timeout with nothing cached shows a retry button that forces a refresh. The SERVICE_INFO_TABS
 * feature-flag list picks the tabs, and tabCount mirrors tabFragments so the adapter's count
 * matches its items.
 */
package alerts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.api.WebServiceCache;
import app.dialogs.ActionCallback;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.BaseFragment;
import net.valdeza.turunjoukkoliikenne.utils.CustomViewPager;

import org.json.JSONObject;

import config.FeatureFlags;

public class ServiceInfoPagerFragment extends BaseFragment {

    /**
     * Stays null until onCreateView; fillTabs returns early while it is null, so data arriving
     * before the view exists is ignored.
     */
    private ServiceInfoPagerAdapter pagerAdapter= null;
    /**
     * Doubles as a flag: non-null means a timeout is posted. scheduleTimeout posts only when it is
     * null, and onTimeout, applyServiceInfoJson and releaseResources reset it.
     */
    private Runnable timeoutRunnable;
    private ActionCallback listener;
    private CustomViewPager viewPager =null;

    private TextView statusText;
    private View noServiceView;
    private Button retryButton;
    private ProgressBar progressBar;
    /**
     * The adapter's getItem reads straight from this list, so its order is the order of the ids in
     * the SERVICE_INFO_TABS flag list.
     */
    private final List<Fragment> tabFragments = new ArrayList<>();

    /**
     * Returned by the adapter's getCount. It is set in createTabFragments and reset to 0 in
     * onCreateView.
     */
    private int tabCount = 0;
    private ServiceInfoViewModel viewModel = null;
    private boolean active = false;
    /**
     * Bound to the main looper so the timeout runs on the UI thread, where it touches views.
     */
    private final Handler  handler = new Handler( Looper.getMainLooper() );
    /**
     * A single instance is handed to every tab so any tab can trigger a forced refresh. releaseResources
     * detaches it again.
     */
    private final RefreshListener reloadAction = ()-> reloadData();

    public ServiceInfoPagerFragment() {
        // callback instance is created but never registered
        new ActionCallback() {
            @Override
            public void onAction() {
                if( viewModel != null ) {
                    viewModel.cancel();
                }

                if (listener != null)
                    listener.onAction();
            }
        };
    }

    private BaseAlertsFragment createNewsTab() {
        BaseAlertsFragment newsTab = new ServiceInfoFragment();
        newsTab.setListener(reloadAction);
        ArrayList<String> categories = new ArrayList<>();
        categories.add("CATEGORY_NEWS");
        categories.add("CATEGORY_OTHER");
        newsTab.setCategories(categories);
        return newsTab;
    }

    private BaseAlertsFragment createTrafficTab() {
        BaseAlertsFragment srvTab = new ServiceAlertsFragment();
        srvTab.setListener(reloadAction);
        ArrayList<String> categories = new ArrayList<>();
        categories.add("CATEGORY_EMERGENCY");
        categories.add("CATEGORY_GLOBAL");
        categories.add("CATEGORY_CANCELLATION");
        categories.add("CATEGORY_CANCELLATIONS");
        categories.add("CATEGORY_ANNOUNCEMENT");
        srvTab.setCategories(categories);

        return srvTab;
    }

    private BaseAlertsFragment createOwnTab() {
        BaseAlertsFragment ownTab = new UserChoiceFragment();
        ownTab.setListener(reloadAction);
        ownTab.setCategories(getSavedSelections());
        return ownTab;
    }

    /**
     * Returns a new list holding the cached "srvInfoSelections" entries, or an empty list when
     * nothing is cached. The unchecked cast throws ClassCastException if the cached object is not
     * a List.
     */
    private ArrayList<String> getSavedSelections() {
        List<String> savedSelections = new ArrayList<>();
        ArrayList<String> selectionsResult = new ArrayList<>();
        Object val =  WebServiceCache.getInstance().getObject("srvInfoSelections");
        if( val!= null ) {
            savedSelections =  (List<String>) val;
            selectionsResult = new ArrayList<>(savedSelections.size());
        }

        selectionsResult.addAll(savedSelections);
        return selectionsResult;
    }

    /**
     * Posts a 10 * 1000 ms = 10 second timeout. Calls made while one is still pending add nothing,
     * so the first deadline stands.
     */
    private void scheduleTimeout() {
        if( timeoutRunnable == null ) {
            timeoutRunnable = createTimeoutRunnable();
            handler.postDelayed(timeoutRunnable, 10 * 1000);
        }
    }

    private void reloadData() {
        viewModel.refresh(true);
    }

    /**
     * Acts only while the status text equals the no-access string, which only onTimeout sets.
     * Clicks in any other state do nothing. A click resets the view to loading and arms a new
     * timeout.
     */
    private void onRetryClick(View view) {
        String statusString = getString(R.string.no_access_to_the_service);
        if (statusText.getText().toString().equals(statusString)) {
            viewModel.refresh(true);

            retryButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(R.string.app_loading);
            scheduleTimeout();
        }
    }

    /**
     * Observer callback for the view model's alerts. A null or empty object leaves the views as
     * they are but still cancels the timeout. If parsing throws, the catch skips the cancellation,
     * so a pending timeout still fires.
     */
    private void applyServiceInfoJson(String result) {
        try {
            if (result != null) {
                JSONObject jObj = new JSONObject(result);
                if (jObj.length() > 0) {
                    noServiceView.setVisibility(View.GONE);
                    retryButton.setVisibility(View.GONE); // hide retry button
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setText(R.string.app_loading);
                    fillTabs(jObj);
                }
            }
            if (handler != null && timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
        } catch (final Exception e) {
            Log.e("ServiceInfoFragment", "", e);
        }
    }

    /**
     * With cached alerts present the view is left as it is. Clearing the field lets a later
     * scheduleTimeout post again.
     */
    private void onTimeout() {

        if( viewModel.getCachedAlerts() == null ) {
            statusText.setText(R.string.no_access_to_the_service);
            noServiceView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.startup_no_network_retry_button_text);
        }
        timeoutRunnable = null;
    }

    private Runnable createTimeoutRunnable() {
        return () -> onTimeout();
    }

    /**
     * Tabs are created lazily on the first non-empty fill. On later calls the existing tab
     * fragments are reused and only their data is replaced.
     */
    private void fillTabs( JSONObject jsonObject ) {

        if( jsonObject == null || jsonObject.length() <= 0 )
            return;

        if( tabFragments == null || pagerAdapter == null )
            return;

        if( tabFragments.size() == 0 ) {
            noServiceView.setVisibility(View.GONE);
            createTabFragments();
        }

        for( int i=0; i < tabFragments.size(); i++ ) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append( "set data for fragment inx " ).append(i);
                // The adapter's getItem returns the tabFragments entry, and every entry comes from a
                // create*Tab method, so the cast holds. The first exception stops filling the
                // remaining tabs.
                BaseAlertsFragment fragment = (BaseAlertsFragment)pagerAdapter.getItem(i);
                fragment.showAlerts(jsonObject);
                fragment.clearAlerts();
                // Runs once per tab, so the adapter is told about changes after each fragment gets
                // its data.
                pagerAdapter.notifyDataSetChanged();
            } catch( Exception e ) {
                Log.e( "ServiceInfoFragment", "", e);
                return;
            }
        }
    }

    /**
     * Ids 0, 1 and 2 map to the own, traffic and news tabs, and other ids add no tab. For example,
     * flags [1, 2] give a traffic tab then a news tab, and tabCount 2. getPageTitle indexes the
     * same flag list by position, so titles line up with tabs only while every id is 0, 1 or 2.
     */
    private void createTabFragments() {
        tabFragments.clear();

        List<Integer> tabTypes = FeatureFlags.getInstance().getIntegerList("SERVICE_INFO_TABS");
        for( int id : tabTypes ) {
            switch( id ) {
                case 0:
                    tabFragments.add(createOwnTab());
                    break;
                case 1:
                    tabFragments.add(createTrafficTab());
                    break;
                case 2:
                    tabFragments.add(createNewsTab());
                    break;
            }
        }

        tabCount = tabFragments.size();
        // Needed so the ViewPager reads the new tabCount through getCount.
        pagerAdapter.notifyDataSetChanged(); // define tab content
    }

    public void setListener(ActionCallback listener) {
        this.listener = listener;
    }

    /**
     * Serves tabFragments by position, with the count taken from tabCount rather than the list
     * size.
     */
    public class ServiceInfoPagerAdapter extends FragmentPagerAdapter {

        public ServiceInfoPagerAdapter(FragmentManager fm, int behavior) {
            super(fm, behavior);
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Looks up the flag id at this position and maps it to the matching title string. An
            // unknown id gives a null title.
            int id = FeatureFlags.getInstance().getIntegerList("SERVICE_INFO_TABS").get(position);
            switch( id ) {
                case 1:
                    return getString(R.string.alerts_traffic_announcements);
                case 0:
                    return getString(R.string.alerts_own);
                case 2:
                    return getString(R.string.alerts_news);
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }
    }

    /**
     * Runs from both onDestroyView and onDestroy, so it must tolerate a second call. On that call
     * no timeout is pending and the tab list is already empty. Detaching reloadAction stops
     * removed tabs from triggering refreshes.
     */
    @Override
    public void releaseResources() {
        if( handler != null && timeoutRunnable != null ) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }

        // detach the tab fragments from the reload listener
        for( Fragment fragment : tabFragments ) {
            BaseAlertsFragment alertsFragment = (BaseAlertsFragment)fragment;
            if( alertsFragment != null ) {
                alertsFragment.setListener(null);
            }
        }
        tabFragments.clear();
        listener = null;
        if( viewPager != null ) {
            viewPager.removeAllViews();
        }
    }

    @Override
    public void setLoading( boolean val ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "setActive: " ).append(val);

        if( val ) {
            if( !active )
                active = true;

            if( viewModel != null )
                viewModel.refresh(true);

            if( viewModel.getCachedAlerts() == null  ) {
                retryButton.setVisibility(View.GONE); // hide retry button
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(R.string.app_loading);
                noServiceView.setVisibility(View.VISIBLE);

                scheduleTimeout();
            }
            // With nothing cached this passes null, and fillTabs returns at once.
            fillTabs(viewModel.getCachedAlerts());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_service_info, container, false);
        noServiceView = root.findViewById(R.id.noService);
        noServiceView.setVisibility(View.GONE);

        statusText = root.findViewById(R.id.textView);
        statusText.setText(R.string.app_loading);

        retryButton = root.findViewById(R.id.button);
        retryButton.setVisibility(View.GONE); // hide retry button
        retryButton.setOnClickListener(v -> onRetryClick(v));

        LinearLayout pagerContainer = root.findViewById(R.id.container);
        // Empties the container so it holds only the pager created below.
        pagerContainer.removeAllViews();

        viewPager = new CustomViewPager(getActivity(), null);
        // A generated id is given because FragmentPagerAdapter tags its child fragments with the
        // container view's id.
        viewPager.setId(View.generateViewId());
        pagerContainer.addView(viewPager);

        progressBar = root.findViewById(R.id.progressSpinner);
        progressBar.setVisibility(View.VISIBLE);

        // The value 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
        // visible tab reaches the resumed state.
        pagerAdapter = new ServiceInfoPagerAdapter(getChildFragmentManager(), 1 );
        viewPager.setSaveFromParentEnabled(false);
        viewPager.setPagingEnabled(true);
        // Keeps up to three pages on each side alive, so tab fragments are not destroyed when the
        // user swipes between the configured tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        // Starts the adapter at zero pages; the tabs are built later by the cached path below or
        // by the first fillTabs.
        tabFragments.clear();
        tabCount = 0;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
            }
        });

        TabLayout pageTabs = (TabLayout) root.findViewById(R.id.pageTabs);
        pageTabs.setupWithViewPager(viewPager);
        // Activity scope lets cached alerts outlive this fragment's view. The observer is tied to
        // the view lifecycle, so it detaches in onDestroyView.
        viewModel = new ViewModelProvider(getActivity()).get(ServiceInfoViewModel.class);
        viewModel.getAlerts().observe(getViewLifecycleOwner(), srvInfo -> applyServiceInfoJson(srvInfo));
        viewModel.initialize(getActivity());
        // Cached data fills the tabs immediately. Otherwise the user sees the loading state until
        // the observer delivers data or the timeout fires.
        if( viewModel.getCachedAlerts() != null ) {
            createTabFragments();
            fillTabs(viewModel.getCachedAlerts());
        } else {
            statusText.setText(R.string.app_loading);
            retryButton.setVisibility(View.GONE); // hide retry button
            progressBar.setVisibility(View.VISIBLE);
            noServiceView.setVisibility(View.VISIBLE);

            scheduleTimeout();
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A second pass here is harmless because releaseResources has already emptied what it
        // cleans up.
        releaseResources();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the tab fragments with the view. The next onCreateView builds them again from
        // cached or fresh data.
        releaseResources();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
