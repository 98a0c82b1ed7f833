/*
 * Shows service alerts in a swipe-to-refresh list and lets the user pick one of three switches
 * (bus, bike, boat) that reorders the alerts. Alert JSON arrives through showAlerts and goes to a
 * ServiceInfoAdapter. The category filter from setCategories is applied again whenever that
 * adapter or its data changes. Creating the view or swiping asks the RefreshListener for new data,
 * which comes back later through showAlerts. onCreateView must run before the switch handler does
 * anything, because the handler returns early while the switch views or the activity are missing.
 */
package alerts;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

public class ServiceAlertsFragment extends BaseAlertsFragment {
    /**
     * Fixed category order placed after the chosen service tag when sort tags are built; every use
     * copies it first, so the shared static list itself is never changed.
     */
    private static final ArrayList<String> alertCategories = new ArrayList<>(Arrays.asList("CATEGORY_EMERGENCY", "CATEGORY_CANCELLATION", "CATEGORY_ANNOUNCEMENT", "CATEGORY_GLOBAL"));
    private ServiceInfoAdapter adapter = null;
    /**
     * Category filter kept so it can be applied to whichever adapter exists; null means none has
     * been given yet, and every place that applies it skips null.
     */
    private ArrayList<String> filterCategories = null;
    private RefreshListener listener;
    private SwipeRefreshLayout refreshLayout = null;
    private View noSubjectsView = null;
    private LinearLayout busSwitch = null;
    private LinearLayout bikeSwitch = null;
    private LinearLayout boatSwitch = null;
    /**
     * Selection state of the three switches: bus starts as the only TRUE one, and each
     * switch-click branch leaves exactly one of them TRUE.
     */
    private Boolean busSelected = Boolean.TRUE;
    private Boolean bikeSelected = Boolean.FALSE;
    private Boolean boatSelected = Boolean.FALSE;
    /**
     * Set in onCreateView; onServiceSwitchClick scrolls it back to the top.
     */
    private RecyclerView alertsList;

    /**
     * Switches visibility between the list and the empty-state view. An adapter with at most one
     * item counts as empty, so a count of 1 shows the empty view and a count of 2 shows the list.
     * With no adapter, the list is shown.
     */
    private void updateEmptyState() {
        ServiceInfoAdapter serviceInfoAdapter = this.adapter;
        if (serviceInfoAdapter != null && serviceInfoAdapter.getItemCount() <= 1) {
            SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setVisibility(8);
                this.noSubjectsView.setVisibility(0);
                return;
            }
            return;
        }
        SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setVisibility(0);
        }
        View view = this.noSubjectsView;
        if (view != null) {
            view.setVisibility(8);
        }
    }

    private static void onAlertClick(JSONObject alert, View view) {
    }

    /**
     * Forwards a swipe to the listener; apart from showAlerts, nothing in this class stops the
     * spinner that the swipe starts.
     */
    private void requestRefresh() {
        RefreshListener refreshListener = this.listener;
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    private static void onAlertLongClick(JSONObject alert, View view) {
    }

    /**
     * Closes the given dialog when its OK button is pressed.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Works like a radio group. A click on a switch that is not already selected makes it the only
     * selected and unclickable switch, and turns the other two back into clickable, unchecked
     * ones. That service's tag is then put ahead of the categories in the sort order. For example,
     * a boat click gives SERVICE_BOAT, CATEGORY_EMERGENCY, CATEGORY_CANCELLATION,
     * CATEGORY_ANNOUNCEMENT, CATEGORY_GLOBAL.
     */
    private void onServiceSwitchClick(View view) {
        // Clicks are ignored until onCreateView has bound all three switches, and whenever the
        // fragment has no activity, because the drawables are loaded through the activity.
        if (getActivity() == null || this.busSwitch == null || this.bikeSwitch == null || this.boatSwitch == null) {
            return;
        }
        ArrayList<String> sortTags;
        if (view.getId() == R.id.services_boat_switch && !this.boatSelected.booleanValue()) {
            this.bikeSwitch.setClickable(true);
            this.bikeSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bike_unchecked));
            Boolean bool = Boolean.FALSE;
            this.bikeSelected = bool;
            this.busSwitch.setClickable(true);
            this.busSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bus_unchecked));
            this.busSelected = bool;
            this.boatSwitch.setClickable(false);
            this.boatSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.boad_checked));
            this.boatSelected = Boolean.TRUE;
            ServiceInfoAdapter serviceInfoAdapter = this.adapter;
            // When no alert carries this tag, the selection still moves to this switch, but the
            // sort order stays as it was and a message dialog is shown instead.
            if (serviceInfoAdapter == null || !serviceInfoAdapter.hasAlertWithTag("SERVICE_BOAT")) {
                createAlertDialog(R.string.no_boat_alerts).show();
            } else {
                sortTags = new ArrayList<>(alertCategories);
                sortTags.add(0, "SERVICE_BOAT");
                this.adapter.setSortTags(sortTags);
            }
        } else if (view.getId() == R.id.services_bike_switch && !this.bikeSelected.booleanValue()) {
            this.boatSwitch.setClickable(true);
            this.boatSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.boat_unchecked));
            this.boatSelected = Boolean.FALSE;
            this.busSwitch.setClickable(true);
            this.busSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bus_unchecked));
            this.busSelected = Boolean.FALSE;
            this.bikeSwitch.setClickable(false);
            this.bikeSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bike_checked));
            this.bikeSelected = Boolean.TRUE;
            ServiceInfoAdapter serviceInfoAdapter = this.adapter;
            if (serviceInfoAdapter == null || !serviceInfoAdapter.hasAlertWithTag("SERVICE_BIKE")) {
                createAlertDialog(R.string.no_bike_alerts).show();
            } else {
                sortTags = new ArrayList<>(alertCategories);
                sortTags.add(0, "SERVICE_BIKE");
                this.adapter.setSortTags(sortTags);
            }
        } else if (view.getId() == R.id.services_bus_switch && !this.busSelected.booleanValue()) {
            this.bikeSwitch.setClickable(true);
            this.bikeSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bike_unchecked));
            this.bikeSelected = Boolean.FALSE;
            this.boatSwitch.setClickable(true);
            this.boatSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.boat_unchecked));
            this.boatSelected = Boolean.FALSE;
            this.busSwitch.setClickable(false);
            this.busSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bus_checked));
            this.busSelected = Boolean.TRUE;
            ServiceInfoAdapter serviceInfoAdapter = this.adapter;
            if (serviceInfoAdapter == null || !serviceInfoAdapter.hasAlertWithTag("SERVICE_BUS")) {
                createAlertDialog(R.string.no_bus_alerts).show();
            } else {
                sortTags = new ArrayList<>(alertCategories);
                sortTags.add(0, "SERVICE_BUS");
                this.adapter.setSortTags(sortTags);
            }
        }
        // Runs on every click that passed the guard, including one on the switch that is already
        // selected, so the list always returns to the top.
        this.alertsList.scrollToPosition(0);
    }

    /**
     * Builds a dialog from the OK layout, with the given string resource as its header text. If
     * the Dialog constructor throws, the exception is swallowed and null is returned. If only the
     * window styling throws, the dialog is still built and returned, just unstyled.
     */
    private Dialog createAlertDialog(int message) {
        Dialog dialog = null;
        try {
            dialog = new Dialog(getContext(), R.style.AppCompatDialogStyle);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().requestFeature(1);
        } catch (Exception e) {
        }
        if (dialog != null) {
            String msg = getResources().getString(message);
            dialog.setContentView(R.layout.dialog_app_ok);
            TextView info_view = (TextView) dialog.findViewById(R.id.text_header);
            info_view.setText(msg);
            // Copy captured by the button's lambda, which needs a variable that does not change.
            final Dialog shownDialog = dialog;
            Button button = (Button) dialog.findViewById(R.id.buttonOk);
            button.setOnClickListener(v -> dismissDialog(shownDialog, v));
        }
        return dialog;
    }

    @Override
    void clearAlerts() {
        // Applies the stored categories again before refresh, so the refreshed content uses the
        // current filter.
        if (this.adapter != null) {
            if (this.adapter != null && this.filterCategories != null) {
                this.adapter.setFilterTags(this.filterCategories);
            }
            this.adapter.refresh();
        }
    }

    @Override
    void showAlerts(JSONObject alertsJson) {
        SwipeRefreshLayout swipeRefreshLayout = this.refreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (alertsJson != null) {
            // Covers data that arrives before onCreateView has built an adapter. This adapter is
            // wired to the long-click handler, while onCreateView always assigns a new one wired
            // to the click handler.
            if (this.adapter == null) {
                this.adapter = new ServiceInfoAdapter((alert, view) -> onAlertLongClick(alert, view));
            }
            this.adapter.setData(alertsJson);
            // The filter is set after setData, so it is applied to the new data.
            if (this.adapter != null && this.filterCategories != null) {
                this.adapter.setFilterTags(this.filterCategories);
            }
            updateEmptyState();
        }
    }

    @Override
    void setCategories(ArrayList<String> categories) {
        this.filterCategories = categories;
        ServiceInfoAdapter serviceInfoAdapter = this.adapter;
        if (serviceInfoAdapter != null && categories != null) {
            serviceInfoAdapter.setFilterTags(categories);
        }
    }

    @Override
    void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also starts the first load: the spinner is turned on and the listener, if one is already
        // set, is asked to refresh, and the result arrives through showAlerts.
        View root = inflater.inflate(R.layout.fragment_service_alerts, container, false);
        this.refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swiperefresh);
        // Always a new adapter, replacing any that showAlerts created earlier.
        this.adapter = new ServiceInfoAdapter((alert, view) -> onAlertClick(alert, view));
        if (this.filterCategories != null) {
            this.adapter.setFilterTags(this.filterCategories);
        }
        View services_lay = root.findViewById(R.id.services_buttons);
        services_lay.setVisibility(View.VISIBLE);
        this.alertsList = (RecyclerView) root.findViewById(R.id.alerts_list);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        this.alertsList.setLayoutManager(lm);
        this.alertsList.setAdapter(this.adapter);
        this.refreshLayout.setOnRefreshListener(() -> requestRefresh());
        // The initial bus-first sort order is set only when categories are already known;
        // otherwise no sort tags are set here.
        if (this.adapter != null && this.filterCategories != null) {
            this.adapter.setFilterTags(this.filterCategories);
            final ArrayList<String> sortTags = new ArrayList<>(alertCategories);
            sortTags.add(0, "SERVICE_BUS");
            this.adapter.setSortTags(sortTags);
        }
        this.refreshLayout.setRefreshing(true);
        if (this.listener != null) {
            this.listener.onRefresh();
        }
        this.noSubjectsView = root.findViewById(R.id.no_subjects_to_follow);
        this.noSubjectsView.setVisibility(View.GONE);
        final TextView no_subjects_txt = root.findViewById(R.id.no_subjects_txt);
        no_subjects_txt.setText(getString(R.string.no_messages_available_at_the_moment));
        this.busSwitch = (LinearLayout) root.findViewById(R.id.services_bus_switch);
        this.busSwitch.setOnClickListener(v -> onServiceSwitchClick(v));
        this.bikeSwitch = (LinearLayout) root.findViewById(R.id.services_bike_switch);
        this.bikeSwitch.setOnClickListener(v -> onServiceSwitchClick(v));
        this.boatSwitch = (LinearLayout) root.findViewById(R.id.services_boat_switch);
        this.boatSwitch.setOnClickListener(v -> onServiceSwitchClick(v));
        // Matches the initial busSelected value: bus starts as the checked, unclickable switch and
        // the other two start unchecked.
        this.busSwitch.setClickable(false);
        this.busSelected = Boolean.TRUE;
        if (getActivity() != null) {
            this.busSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bus_checked));
            this.bikeSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.bike_unchecked));
            this.boatSwitch.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.boat_unchecked));
        }
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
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
    public void onStop() {
        super.onStop();
    }
}
