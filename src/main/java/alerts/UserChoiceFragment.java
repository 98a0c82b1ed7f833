/*
 * Shows alerts for the subjects the user picked, read from the "srvInfoSelections" entry of
 * WebServiceCache, with a button that opens ServiceInfoManageSubjectsActivity to change them.
 * onResume calls clearAlerts, which reloads the selections, re-filters the adapter's last payload
 * and updates the empty-state view, so changes made in that activity show on return. New data
 * comes in through showAlerts after the RefreshListener is asked to reload on view creation or on
 * pull-to-refresh.
 */
package alerts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.WebServiceCache;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo.ServiceInfoManageSubjectsActivity;

import org.json.JSONObject;

public class UserChoiceFragment extends BaseAlertsFragment {
    private ServiceInfoAdapter adapter = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ArrayList<String> subjects;
    private ViewGroup emptyView = null;
    private RefreshListener listener;

    public UserChoiceFragment() {
    }

    private static void ignoreTap(JSONObject alert, View view) {
        //Ignored tapping on the news
    }

    private static void ignoreClick(JSONObject alert, View view) {

    }

    private void updateVisibility() {
        // At most 1 row means no alerts, because the adapter only adds the footer when alerts
        // exist; the empty view is switched only when refreshLayout exists.
        if (adapter != null && adapter.getItemCount() <= 1) {
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            if (refreshLayout != null) {
                refreshLayout.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void clearAlerts() {
        if (adapter != null) {
            // An empty selection gives an empty filter, which hides every alert and shows the "no
            // interests" view.
            ArrayList<String> updated = loadSelectedSubjects();
            setCategories(updated);
            adapter.refresh();
            updateVisibility();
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
            // Visibility is not updated here; it changes in clearAlerts, which onResume calls.
            if (adapter != null && subjects != null)
                adapter.setFilterTags(subjects);
        }
    }

    @Override
    public void setCategories(ArrayList<String> categories) {
        this.subjects = categories;
        // Setting filter tags rebuilds the list from the adapter's last payload right away.
        if (adapter != null && this.subjects != null)
            adapter.setFilterTags(this.subjects);
    }

    @Override
    public void setListener(RefreshListener listener) {
        this.listener = listener;
    }

    private void notifyRefresh() {
        if (listener != null)
            listener.onRefresh();
    }

    private void openManageSubjects() {
        Intent intent = new Intent(getActivity(), ServiceInfoManageSubjectsActivity.class);
        // Reuses the manage activity if it is already on top instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getActivity().startActivity(intent);
    }

    private void onManageClick(final View view) {
        openManageSubjects();
    }

    private ArrayList<String> loadSelectedSubjects() {
        // Returns a new list copied from the cached selections, or an empty list when nothing is
        // cached.
        ArrayList<String> values = new ArrayList<>();
        List<String> selected = new ArrayList<>();
        Object selections = WebServiceCache.getInstance().getObject("srvInfoSelections");
        if (selections != null) {
            // Unchecked cast; the cache entry must hold a List of String values.
            selected = (List<String>)selections;
            values = new ArrayList<>(selected.size());
        }
        values.addAll(selected);
        return values;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_service_userchoice, container, false);
        refreshLayout = rootView.findViewById(R.id.swiperefresh);
        refreshLayout.setVisibility(View.VISIBLE);
        // Keeps an adapter created earlier by showAlerts so its data is not lost.
        if (adapter == null) {
            adapter = new ServiceInfoAdapter((alert, view) -> {
                ignoreClick(alert, view);
            });
        }
        if (subjects != null)
            adapter.setFilterTags(subjects);

        RecyclerView list = rootView.findViewById(R.id.alerts_list);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(adapter);
        emptyView = rootView.findViewById(R.id.no_subjects_to_follow);
        emptyView.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(() -> notifyRefresh());
        Button mainButton = rootView.findViewById(R.id.manage_subjects_button);
        mainButton.setOnClickListener((view) -> {
            onManageClick(view);
        });

        // Tints the button's icons to the app button color; skipped when the fragment has no
        // activity.
        if (getActivity() != null)
            FormatUtils.tintDrawables(mainButton.getCompoundDrawablesRelative(), ContextCompat.getColor(getActivity(), R.color.app_button_icon_color));
        // The spinner stops in showAlerts when the listener delivers a payload.
        refreshLayout.setRefreshing(true);
        if (listener != null)
            listener.onRefresh();

        TextView noInterests = (TextView)rootView.findViewById(R.id.no_subjects_txt);
        // Message shown by the empty view when no alerts match the chosen subjects.
        noInterests.setText(R.string.no_interests);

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
        clearAlerts(); //Reload the selected subjects and refresh the list
    }
}
