/*
 * Shows alerts filtered by a category list handed in through setCategories, in a RecyclerView
 * inside a pull-to-refresh layout. Creating the view or pulling down asks the RefreshListener to
 * reload. The loaded payload then comes back through showAlerts, which feeds the adapter,
 * re-applies the categories and switches to an empty-state message when no alerts are left. Row
 * taps go to a listener that does nothing.
 */
package alerts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

/**
 * News list component showing alerts filtered by the selected categories
 */

public class ServiceInfoFragment extends BaseAlertsFragment {

    private ServiceInfoAdapter adapter = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ArrayList<String> subjects;
    private View emptyView = null;
    private RefreshListener listener;

    public ServiceInfoFragment() {
    }

    private static void ignoreTap(JSONObject alert, View view) {
        //Ignored tapping on the news
    }

    private static void ignoreClick(JSONObject alert, View view) {

    }

    private void updateEmptyState() {
        // The adapter reports 0 rows when no alerts pass the filter, because the footer is only
        // counted alongside alerts, so at most 1 means the list is empty.
        if (adapter != null && adapter.getItemCount() <= 1) {
            if (refreshLayout != null) {
                emptyView.setVisibility(View.VISIBLE);
                refreshLayout.setVisibility(View.GONE);
            }
        } else {
            if (refreshLayout != null)
                refreshLayout.setVisibility(View.VISIBLE);
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void clearAlerts() {
        if (adapter != null) {
            // Re-applying the categories rebuilds the list from the adapter's last payload.
            if (adapter != null && subjects != null)
                adapter.setFilterTags(subjects);
            adapter.refresh();
        }
    }

    @Override
    public void showAlerts(JSONObject result) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
        if (result != null) {
            if (adapter == null)
                adapter = new ServiceInfoAdapter((JSONObject alert, View view) -> {
                    ignoreTap(alert, view);
                }); // Taps are ignored
            adapter.setData(result);
            // Applies the current categories after the new payload is loaded, so the rows shown
            // match them.
            if (adapter != null && subjects != null)
                adapter.setFilterTags(subjects);
            updateEmptyState();
        }
    }

    @Override
    public void setCategories(ArrayList<String> categories) {
        // Kept so onCreateView and later payloads can apply the categories even when no adapter
        // exists yet.
        this.subjects = categories;
        if (adapter != null && this.subjects != null)
            adapter.setFilterTags(subjects);
    }

    @Override
    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    private void notifyRefresh() {
        if (listener != null)
            listener.onRefresh();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.service_info_fragment, container, false);
        refreshLayout = rootView.findViewById(R.id.swiperefresh);
        adapter = new ServiceInfoAdapter((JSONObject alert, View view) -> {
            ignoreClick(alert, view);
        });
        RecyclerView list = (rootView.findViewById(R.id.alerts_list));
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        if (adapter != null && subjects != null)
            adapter.setFilterTags(subjects);
        // The spinner starts here and stops in showAlerts once the listener delivers a payload.
        refreshLayout.setOnRefreshListener(() -> notifyRefresh());
        refreshLayout.setRefreshing(true);
        if (listener != null)
            listener.onRefresh();

        emptyView = rootView.findViewById(R.id.no_subjects_to_follow);
        // Hidden until updateEmptyState finds no alerts.
        emptyView.setVisibility(View.GONE);
        TextView emptyLabel = (TextView)rootView.findViewById(R.id.no_subjects_txt);
        emptyLabel.setText( getString(R.string.no_messages_available_at_the_moment));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
