/*
 * Builds a checkable, filterable RecyclerView list of subjects from the "tag_groups" section of
 * alerts.json, which it reads through WebServiceCache. The constructor fills mCurrentItems once
 * with key and display-text pairs and sorts them. The filter swaps mCurrentItemsFiltered, which is
 * the list that getItemCount and onBindViewHolder read. Each row keeps the key in a hidden
 * TextView and the text in a CheckBox, and a tap hands the key to the OnSubjectClickListener.
 * Checked state comes from the selectedSubjects list, which the adapter stores as passed and never
 * changes itself.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.serviceinfo;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.WebServiceCache;

import app.util.CurrentLanguage;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

/**
 * Lists the values of alerts.json "tag_groups" entries as checkable rows, filterable by display
 * text. Each item keeps the value key in first and the display text in second.
 */
public class SubjectListAdapter extends RecyclerView.Adapter<SubjectListAdapter.SubjectViewHolder> implements Filterable {
    /**
     * Receives the key of a tapped row. It may be null, and then a tap only toggles the checkbox.
     */
    private final OnSubjectClickListener listener;
    /**
     * Full sorted list built in the constructor; every search runs over it.
     */
    private List<Pair<String, String>> mCurrentItems = new ArrayList<>();
    /**
     * List actually displayed. It starts as the same instance as mCurrentItems and is replaced by
     * each published filter result.
     */
    private List<Pair<String, String>> mCurrentItemsFiltered = null;
    private JSONObject alertsJson = null;
    /**
     * Keys to show as checked. The caller's list is held directly, so the caller's changes show on
     * the next bind.
     */
    private List<String> mSelectedSubjects = null;

    public SubjectListAdapter(OnSubjectClickListener listener, List<String> subject, List<String> selectedSubjects) {
        this.mSelectedSubjects = selectedSubjects;
        this.listener = listener;
        // alertsJson is still null here, so getAlerts reads the file. If that read yields null,
        // tags is null and the list stays empty, showing only the no-content row.
        alertsJson = getAlerts();
        String language = CurrentLanguage.get();
        JSONObject tags = alertsJson != null ? alertsJson.optJSONObject("tag_groups") : null;
        // a single subject lists all of its values, several subjects only the selected ones
        boolean showAll = subject.size() == 1;
        for (String s : subject) {
            JSONObject object = tags != null ? tags.optJSONObject(s) : null;
            if (object != null) {
                try {
                    // An exception in one group, such as a missing "values" object or a value
                    // entry that isn't an object, is caught below and logged. The rest of that
                    // group is skipped, and pairs already added from it remain.
                    JSONObject values = object.optJSONObject("values");
                    // object is reused for each value entry below; the loop iterates values, so
                    // reassigning object doesn't disturb it.
                    for (Iterator<String> it = values.keys(); it.hasNext(); ) {
                        String key = it.next();
                        if (showAll) {
                            object = values.getJSONObject(key);
                            // Display text falls back in three steps: the current language, then
                            // whatever the entry's first key holds, then the value key itself. For
                            // example, {"fi":"X"} with language "en" gives "X", and {} gives the
                            // key.
                            String value = object.optString(language, "");
                            if (value.isEmpty() && object.keys().hasNext())
                                value = object.optString(object.keys().next());

                            if (value.isEmpty())
                                value = key;

                            mCurrentItems.add(new Pair<>(key, value));
                        } else {
                            // With several subjects, a value is kept only if its key is already
                            // selected, so the list shows just the current selection.
                            if (mSelectedSubjects.contains(key)) {
                                object = values.getJSONObject(key);
                                String value = object.optString(language, "");
                                if (value.isEmpty() && object.keys().hasNext())
                                    value = object.optString(object.keys().next());

                                if (value.isEmpty())
                                    value = key;

                                mCurrentItems.add(new Pair<>(key, value));
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("SiSearchAdapter", "" + e);
                }
            }
        }
        // Ordered by display text with String.compareTo, which is case-sensitive: "Bus" sorts
        // before "airport" because uppercase letters come first.
        Collections.sort(mCurrentItems, (s1, s2) -> SubjectListAdapter.compareSubjects(s1, s2));
        // Both fields point to one list here, and a later empty search publishes that same
        // mCurrentItems instance again.
        mCurrentItemsFiltered = mCurrentItems;
        notifyDataSetChanged();
    }

    private JSONObject readAlertsJson() {
        return WebServiceCache.getInstance().getJson(getAlertsFile());
    }

    /**
     * Reads the cached file only while alertsJson is null. A null read is retried on the next
     * call, and a non-null result is kept.
     */
    private JSONObject getAlerts() {
        if(alertsJson == null) {
            JSONObject json = readAlertsJson();
            if (json != null)
                alertsJson = json;
        }
        return alertsJson;
    }

    private File getAlertsFile() {
        return WebServiceCache.getInstance().getFilePath("alerts.json");
    }

    private static int compareSubjects(Pair<String,String> s1, Pair<String,String> s2) {
        if ((s2 == null && s1 == null) || (s2.second == null && s1.second == null))
            return 0;
        return s1.second.compareTo(s2.second);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread, so only publishResults touches the displayed list.
        return new Filter() {
            // We implement here the method that is responsible
            // for doing the filtering and
            // returning a FilterResults object
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Pair<String, String>> filteredArrList = new ArrayList<>();
                if (mCurrentItems == null) {
                    mCurrentItems = new ArrayList<>(
                            mCurrentItemsFiltered); // keeps the original data in mCurrentItems
                }
                /********
                 *
                 *  If constraint(CharSequence that is received) is null returns the mCurrentItems(Original) values
                 *  else does the Filtering and returns filteredArrList(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    filterResults.count = mCurrentItems.size();
                    filterResults.values = mCurrentItems;
                } else {
                    CharSequence filterString = constraint.toString().toLowerCase();
                    for (int i = 0; i < mCurrentItems.size(); i++) {
                        // Matches a case-insensitive substring of the display text only, never the
                        // key: "ntr" matches "Centre".
                        String filteredString = mCurrentItems.get(i).second.toLowerCase(
                                Locale.getDefault());
                        if (filteredString.contains(filterString.toString())) {

                            filteredArrList.add(mCurrentItems.get(i));
                        }
                    }
                    // set the Filtered result to return
                    filterResults.count = filteredArrList.size();
                    filterResults.values = filteredArrList;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                mCurrentItemsFiltered = (List<Pair<String, String>>) results.values;
                notifyDataSetChanged();
            }
        };
    }
    @Override
    public int getItemCount() {
        // An empty result still reports one row so the no-content message can appear;
        // onBindViewHolder tests the same condition to pick that row.
        if(mCurrentItemsFiltered.size() == 0) {
            return 1;
        }
        else
            return mCurrentItemsFiltered.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource itself serves as the view type, and onCreateViewHolder passes it
        // straight to inflate, so all rows share one type.
        return R.layout.list_item_si_subject_search_item;
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        if(mCurrentItemsFiltered.size() == 0) {
            holder.bindNoContent();
        }
        else {
            Pair<String, String> item = mCurrentItemsFiltered.get(position);
            holder.bindSubject(item);
        }
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        boolean shouldAttachToParentImmediately = false;
        // Not attached here because the RecyclerView adds the view itself; the explicit params
        // then force full width and wrapped height.
        View view = inflater.inflate(viewType, parent, shouldAttachToParentImmediately);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new SubjectViewHolder(view);
    }

    public class SubjectViewHolder extends RecyclerView.ViewHolder {

        final TextView keyView;
        final CheckBox titleBox;

        public SubjectViewHolder(View view) {
            super(view);
            keyView = view.findViewById(R.id.key);
            titleBox = view.findViewById(R.id.title);
            titleBox.setChecked(mSelectedSubjects.contains(keyView.getText().toString()));
            // The listener gets the key from the hidden keyView, which bindSubject keeps current,
            // rather than the visible title.
            titleBox.setOnClickListener(view1 -> onItemClicked(view1));
        }

        private void onItemClicked(View view) {
            if (listener != null)
                listener.onSubjectClick(keyView.getText().toString());
        }

        /**
         * Placeholder row: the no-content text goes into keyView and the checkbox is hidden.
         */
        public void bindNoContent() {
            keyView.setText(itemView.getContext().getString(R.string.no_content));
            keyView.setVisibility(View.VISIBLE);
            titleBox.setVisibility(View.GONE);
        }

        public void bindSubject(Pair<String, String> item) {
            // Visibility is reset on every bind because a recycled holder may last have shown the
            // placeholder.
            titleBox.setVisibility(View.VISIBLE);
            keyView.setVisibility(View.GONE);
            String key = item.first;
            String title = item.second;
            // The key is written to the hidden view so a later tap can report it.
            keyView.setText(key);
            titleBox.setText(title);
            // Set on every bind so a recycled checkbox doesn't keep the state of the row it showed
            // before.
            titleBox.setChecked(mSelectedSubjects.contains(key));
        }
    }

    public interface OnSubjectClickListener {
        void onSubjectClick(String s);
    }
}
