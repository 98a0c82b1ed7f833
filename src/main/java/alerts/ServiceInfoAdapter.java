/*
 * Shows a list of service alerts from a JSON payload in a RecyclerView, with one extra footer row
 * after the last alert. setData reads the "alerts" array and keeps each alert that has any of the
 * filter tags. It then rebuilds tag display names from "tag_groups", reverses the list and sorts
 * it by the sort tags; setFilterTags and setSortTags re-run setData on the last payload. Each row
 * is filled by AlertViewHolder, which picks a translated text block, lists line ids and named
 * tags, shows service icons and loads pictures with Picasso. Tapping a row toggles the single
 * expanded position shared by all holders and reports the alert to the listener.
 */
package alerts;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.account.WalletSdk;
import app.api.ResponseCache;
import app.dialogs.ImageZoomDialog;
import app.model.PaymentConfig;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceInfoAdapter extends RecyclerView.Adapter<ServiceInfoAdapter.AlertViewHolder> {
    /**
     * Last non-null payload given to setData. Filter and sort changes rebuild the list from it,
     * and hasAlertWithTag searches it, so that search sees unfiltered alerts too.
     */
    private JSONObject alertsJson;
    /**
     * Filtered and sorted alerts shown as rows. It stays null until setData assigns a list, which
     * makes getItemCount return 0.
     */
    private ArrayList<JSONObject> alerts;
    public interface OnItemClickListener {
        void onClick(JSONObject alert, View view);
    }
    private final OnItemClickListener listener;
    /**
     * An alert is listed when it has at least one of these tags. Null turns filtering off, while
     * an empty list filters out every alert.
     */
    private ArrayList<String> filterTags;
    /**
     * Tags in priority order for the comparator in setData; an empty list skips sorting and leaves
     * the reversed payload order.
     */
    private ArrayList<String> sortTags = new ArrayList<>();
    /**
     * Tag groups under "tag_groups" whose values get readable names in buildTagNames.
     */
    private static final ArrayList<String> tagGroupKeys = new ArrayList<>(Arrays.asList(
            "tags_subjects", "tags_categories", "tags_areas"));
    /**
     * Maps raw tag keys to display names; bind only shows non-line tags found here.
     */
    private HashMap<String, String> tagNames = new HashMap<>();

    /**
     * Index of the one expanded row; getItemViewType gives it the large layout, and onItemClick
     * toggles it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION; //Expanded view
    /**
     * Read once when the adapter is built and used by every holder to pick a translation, while
     * buildTagNames asks for the language again on each rebuild.
     */
    private final String language = WalletSdk.getInstance().getCurrentLanguage();

    public ServiceInfoAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * OR match over the filter tags. Callers only call this when filterTags is non-null.
     */
    private boolean matchesFilter(final JSONObject alert) {
        for (String f : filterTags) {
            if (hasTag(alert, f))
                return true;
        }
        return false;
    }

    /**
     * Exact string match against the alert's "tags" array, so "LINEID_1" does not match an alert
     * tagged "LINEID_12".
     */
    private boolean hasTag(final JSONObject alert, final String pattern) {
        JSONArray tags = alert.optJSONArray("tags");
        for (int k = 0; k < tags.length(); k++) {
            String tag = tags.optString(k);
            if (tag != null && tag.equals(pattern))
                return true;
        }
        return false;
    }

    /**
     * For each group in tagGroupKeys, "values" maps a tag key to an object of language code to
     * name, and each key gets one name in the map.
     */
    private void buildTagNames() {
        JSONObject tagDefinition = alertsJson.optJSONObject("tag_groups");
        String currentLang = WalletSdk.getInstance().getCurrentLanguage();
        HashMap<String, String> names = new HashMap<>();
        for (String key : tagGroupKeys) {
            JSONObject definition = tagDefinition != null ? tagDefinition.optJSONObject(key) : null;
            if (definition != null) {
                try {
                    JSONObject values = definition.optJSONObject("values");
                    Iterator<String> itr = values.keys();
                    while (itr.hasNext()) {
                        String valueKey = itr.next();
                        JSONObject translations = values.getJSONObject(valueKey);
                        // Get name for the current language, otherwise the first available translation
                        String text = translations.optString(currentLang, "");
                        // Falls back to the first language in the JSON key order when the current
                        // language is missing or blank.
                        if (text.isEmpty() && translations.keys().hasNext()) {
                            String otherLang = translations.keys().next();
                            text = translations.optString(otherLang);
                        }
                        // If still empty, just use the name itself
                        if (text.isEmpty())
                            text = valueKey;
                        names.put(valueKey, text);
                    }
                } catch (Exception ex) {
                    Log.e("SIAlertsAdapter", "" + ex);
                }
            }
        }
        // Replaces the map as a whole, so a tag no longer defined in the payload loses its name
        // and disappears from the tags line.
        tagNames = names;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the footer, so 5 alerts give 6 rows with the footer at position 5; with
        // no alerts the footer is not shown either.
        if (alerts != null && alerts.size() > 0) {
            return alerts.size() + 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (alerts != null) {
            // The position equal to the list size is the footer, checked before the expanded
            // position.
            if (alerts.size() == position) {
                return R.layout.list_item_footer_service_info;
            } else if (position == selectedPosition) {
                return R.layout.list_item_service_info; // Expanded one
            } else {
                return R.layout.list_item_service_info_small; // Normal news list view
            }
        } else {
            return R.layout.list_item_footer_service_info;
        }
    }

    public boolean hasAlertWithTag(final String match) {
        // Searches every alert in the last payload, ignoring the current filter, and stops at the
        // first match.
        boolean success = false;
        if (alertsJson != null) {
            JSONArray alertArray = alertsJson.optJSONArray("alerts");
            if (alertArray != null) {
                for (int i = 0; i < alertArray.length(); i++) {
                    JSONObject alert = alertArray.optJSONObject(i);
                    if (alert != null) {
                        success = hasTag(alert, match);
                        if (success)
                            break;
                    }
                }
            }
        }
        return success;
    }

    @Override
    public void onBindViewHolder(AlertViewHolder holder, int position) {
        // The footer has no alert behind it, so nothing is bound.
        if (position >= alerts.size()) {
            return;
        }
        try {
            holder.bind(alerts.get(position), position);
        } catch (Exception ex) {
            Log.e("SIAlertsAdapter", "Error updating the view", ex);
        }
    }

    @Override
    public AlertViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id chosen by getItemViewType.
        View itemView = LayoutInflater.from(parent.getContext()).
                inflate(viewType, parent, false);
        // Forces full width and content height whatever params the inflated layout had.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        return new AlertViewHolder(itemView);
    }

    /**
     * One holder class serves all three layouts; views a layout lacks come back null and are
     * skipped or left out of the lists.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder {
        JSONObject data;
        final View itemView;
        final ImageView photo1, photo2, photo3;
        final ImageView scale1, scale2, scale3;
        final TextView titleView;
        final TextView messageView;
        final TextView infoView;
        final TextView linesView;
        final TextView tagsView;
        final TextView dateView;
        final ArrayList<ImageView> iconViews = new ArrayList<>();
        final ArrayList<ImageView> photoViews = new ArrayList<>();
        final ArrayList<ImageView> scaleViews = new ArrayList<>();
        final ArrayList<String> pictureUrls = new ArrayList<>();
        final SparseArray<Target> pictureTargets = new SparseArray<>();
        /**
         * Updated on every bind because RecyclerView reuses holders for other positions; clicks
         * rely on it to know which row was tapped.
         */
        int boundPosition = -1; //This can change after view holder is created, used to handle clicks

        public AlertViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            photo1 = (itemView.findViewById(R.id.image));
            photo2 = (itemView.findViewById(R.id.image1));
            photo3 = (itemView.findViewById(R.id.image2));
            scale1 = (itemView.findViewById(R.id.scale_image));
            scale2 = (itemView.findViewById(R.id.scale_image_1));
            scale3 = (itemView.findViewById(R.id.scale_image_2));
            itemView.findViewById(R.id.information);

            // Only existing views are added, so index i in photoViews and scaleViews lines up with
            // image i when a layout has them in order.
            if (photo1 != null)
                photoViews.add(photo1);
            if (photo2 != null)
                photoViews.add(photo2);
            if (photo3 != null)
                photoViews.add(photo3);

            if (scale1 != null)
                scaleViews.add(scale1);
            if (scale2 != null)
                scaleViews.add(scale2);
            if (scale3 != null)
                scaleViews.add(scale3);

            ImageView icon1 = itemView.findViewById(R.id.icon1);
            ImageView icon2 = itemView.findViewById(R.id.icon2);
            ImageView icon3 = itemView.findViewById(R.id.icon3);
            // Icons are used only when all three exist, so bind can index slots 0 to 2.
            if (icon1 != null && icon2 != null && icon3 != null) {
                iconViews.add(icon1);
                iconViews.add(icon2);
                iconViews.add(icon3);
            }
            titleView = itemView.findViewById(R.id.title);
            messageView = itemView.findViewById(R.id.message);
            infoView = itemView.findViewById(R.id.information);
            linesView = itemView.findViewById(R.id.lines);
            tagsView = itemView.findViewById(R.id.tags);
            dateView = itemView.findViewById(R.id.dateview);

            itemView.setOnClickListener((view) -> {
                onItemClick(view);
            });

            // Each overlay keeps its own index, so a tap on overlay i opens entry i of
            // pictureUrls.
            for (int i = 0; i < scaleViews.size(); i++) {
                ImageView scale_image = scaleViews.get(i);
                if (scale_image != null) {
                    final int picture_num = i;
                    scale_image.setOnClickListener((view) -> {
                        onPictureClick(picture_num, itemView, view);
                    });
                }
            }
        }

        /**
         * "valid" holds start and end times in seconds, multiplied by 1000 for milliseconds; for
         * [1000, 0] only the start time (1,000,000 ms) is formatted, and an end of 0 is left off.
         */
        private String formatValidity(final View rootView, final JSONObject alert) {
            String validity = "";
            JSONArray dates = alert.optJSONArray("valid");
            if (dates.length() > 0) {
                long startTime = dates.optLong(0, 0);
                // A missing or zero start gives an empty string, and the end time is then ignored
                // as well.
                if (startTime > 0) {
                    validity = app.util.FormatUtils.formatDateAndTime(rootView.getContext(), startTime * 1000);
                    long endTime = dates.optLong(1, 0);
                    if (!validity.isEmpty() && endTime > 0) {
                        validity += " - " + app.util.FormatUtils.formatDateAndTime(rootView.getContext(), endTime * 1000);
                    }
                }
            }
            return validity;
        }

        private void onItemClick(final View view) {
            // Collapse the expanded item, otherwise expand this one
            selectedPosition = (selectedPosition == boundPosition) ? RecyclerView.NO_POSITION : boundPosition;
            // Trigger UI update
            notifyDataSetChanged();
            if (listener != null)
                listener.onClick(data, itemView);
        }

        // Click on one of the small pictures
        private void onPictureClick(int pictureNum, final View view, final View pictureView) {
            // Indexes pictureUrls, filled during bind; taps past its end do nothing.
            if (pictureNum < pictureUrls.size()) {
                String url = pictureUrls.get(pictureNum);
                if (url != null && !url.isEmpty()) {
                    ImageZoomDialog imageZoomDialog = new ImageZoomDialog(view.getContext(), url);
                    imageZoomDialog.showZoomFragment(imageZoomDialog);
                }
            }
        }

        /**
         * Shows a placeholder while loading and hides the view if loading fails. Picasso keeps
         * only a weak reference to a Target, so bind stores the returned one in pictureTargets to
         * keep it alive until it is called.
         */
        private Target loadPicture(final String url, final ImageView photoView) {
            Target target = null;
            if (photoView != null) {
                target = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                        photoView.setImageResource(R.drawable.productplaceholder);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable d) {
                        photoView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        photoView.setImageBitmap(bitmap);
                    }
                };
                if (!url.isEmpty())
                    Picasso.get().load(url).into(target);
                // An empty URL hides the view without starting a load.
                photoView.setVisibility(!url.isEmpty() ? View.VISIBLE : View.GONE);
            }
            return target;
        }

        public int iconForService(final String service) {
            // Upper-cases the tag, so "service_bus" also maps to the bus icon; 0 means no icon.
            String key = service.toUpperCase();
            switch (key) {
                case "SERVICE_BUS":
                    return R.drawable.bussi;
                case "SERVICE_BOAT":
                    return R.drawable.vesibussi_foli_sin;
                case "SERVICE_BIKE":
                    return R.drawable.fillari_foli_pinkki;
                default:
                    return 0;
            }
        }

        public void bind(JSONObject item, int position) {
            if (item == null)
                return;
            // The footer position is not bound
            if (alerts == null || alerts.size() != position) {
                boundPosition = position;
                // Hides all icons first so a reused holder does not keep icons from a previous
                // alert.
                for (ImageView icon : iconViews)
                    icon.setVisibility(View.GONE);
                data = item;
                JSONArray tags = item.optJSONArray("tags"); //Raw tags
                String header = item.optString("header");
                String message = item.optString("message");
                String information = item.optString("information");
                JSONArray images = item.optJSONArray("images");
                String validity = formatValidity(itemView, item);
                if (dateView != null) {
                    dateView.setText(validity);
                }
                // Current language
                JSONObject translated = item.optJSONObject(language);
                // Text is chosen from the current language block, then "fi", then the first code
                // in the cached server config that the alert has; if none exists the top-level
                // fields are kept.
                if (translated == null) {
                    // Translation not available for the current key, try Finnish
                    translated = item.optJSONObject("fi");
                }
                if (translated == null) {
                    // Still nothing available, find the first one
                    PaymentConfig config = ResponseCache.getCachedServerInfo();
                    if (config != null) {
                        for (String lang : config.getCodes()) {
                            translated = item.optJSONObject(lang);
                            if (translated != null)
                                break;
                        }
                    }
                }
                // Update translated fields if available
                if (translated != null) {
                    header = translated.optString("header");
                    message = translated.optString("message");
                    information = translated.optString("information");
                }
                StringBuilder lines = new StringBuilder();
                StringBuilder otherTags = new StringBuilder();
                // Gather lines and other readable tags
                int iconsbound = 0;
                // Every LINEID_ tag adds a line number, and every other tag adds its display name
                // when it has one; both are comma-joined.
                for (int i = 0; i < tags.length(); i++) {
                    String tag = tags.optString(i, "");
                    int picId = iconForService(tag);
                    // At most three icons; for tags [SERVICE_BUS, SERVICE_BOAT, SERVICE_BIKE,
                    // SERVICE_BUS] the fourth is skipped because iconsbound is already 3.
                    if (picId != 0 && iconsbound <= 2) {
                        ImageView icon = iconViews.get(iconsbound);
                        icon.setImageResource(picId);
                        icon.setVisibility(View.VISIBLE);
                        iconsbound++;
                    }
                    if (tag.startsWith("LINEID_")) {
                        // "LINEID_12" becomes "12", and two such tags read "12, 5".
                        String id = tag.replace("LINEID_", "");
                        if (lines.length() > 0)
                            lines.append(", ");
                        lines.append(id);
                    } else if (tagNames.containsKey(tag)) {
                        String name = tagNames.get(tag); //Get actual readable name
                        if (name != null && !name.isEmpty()) {
                            if (otherTags.length() > 0)
                                otherTags.append(", "); //Add a comma when listing them with comma
                            otherTags.append(name);
                        }
                    }
                }
                final String linesText = lines.toString();
                final String otherTagText = otherTags.toString();
                // linesView and tagsView are used without null checks, so every layout bound here
                // must contain them.
                linesView.setText(linesText);
                tagsView.setText(otherTagText);
                linesView.setVisibility(linesText.isEmpty() ? View.GONE : View.VISIBLE);
                tagsView.setVisibility(otherTagText.isEmpty() ? View.GONE : View.VISIBLE);
                if (titleView != null) {
                    titleView.setText(header);
                }
                if (messageView != null) {
                    if (message != null && !message.isEmpty()) {
                        messageView.setText(message);
                        messageView.setVisibility(View.VISIBLE);
                    } else {
                        messageView.setText("");
                        messageView.setVisibility(View.GONE);
                    }
                }
                if (infoView != null) {
                    if (information != null && !information.isEmpty()) {
                        infoView.setText(information);
                        infoView.setVisibility(View.VISIBLE);
                    } else {
                        infoView.setText("");
                        infoView.setVisibility(View.GONE);
                    }
                }
                if (images != null) {
                    pictureUrls.clear();
                    // Photo slot i shows image i of the array; extra images beyond the slots are
                    // ignored.
                    for (int i = 0; i < photoViews.size(); i++) {
                        JSONObject image = images.optJSONObject(i);
                        if (image != null) {
                            String url = image.optString("url", "");
                            if (!url.isEmpty()) {
                                Target target = loadPicture(url, photoViews.get(i));
                                // pictureUrls gets only non-empty URLs, in the order they are
                                // found.
                                pictureUrls.add(url);
                                if (target != null)
                                    pictureTargets.put(i, target);
                                photoViews.get(i).setVisibility(View.VISIBLE);
                                if (scaleViews.size() > i) {
                                    ImageView scaleView = scaleViews.get(i);
                                    scaleView.setVisibility(View.VISIBLE);
                                    // The zoom overlay fades in from 0 to 0.75 alpha over 700 ms.
                                    scaleView.setAlpha(0f);
                                    scaleView.animate()
                                            .alpha(0.75f)
                                            .setDuration(700)
                                            .setListener(null);
                                }
                            } else {
                                photoViews.get(i).setVisibility(View.GONE);
                                if (scaleViews.size() > i) {
                                    scaleViews.get(i).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // Drops the stored Target for a slot that has no image.
                            pictureTargets.remove(i);
                            photoViews.get(i).setVisibility(View.GONE);
                            if (scaleViews.size() > i) {
                                scaleViews.get(i).setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    // With no images array, all picture slots and overlays are hidden and no URLs
                    // remain for taps.
                    pictureUrls.clear();
                    for (int i = 0; i < photoViews.size(); i++) {
                        photoViews.get(i).setVisibility(View.GONE);
                    }
                    for (ImageView scaleView : scaleViews)
                        scaleView.setVisibility(View.GONE);
                }
            }
        }
    }

    public void refresh() {
        // Rebinds every row, including the expanded state.
        notifyDataSetChanged();
    }

    /**
     * Rebuilds from the last payload; before any payload, setData(null) only refreshes.
     */
    public void setFilterTags(final ArrayList<String> filterTags) {
        this.filterTags = filterTags;
        setData(alertsJson);
    }

    public void setSortTags(final ArrayList<String> sortTags) {
        // Lock on the adapter while swapping the list reference.
        synchronized (this) {
            this.sortTags = sortTags;
        }
        setData(alertsJson);
    }

    public void setData(JSONObject alertsJson) {
        // A null payload leaves the previous alerts in place and only refreshes.
        if (alertsJson != null) {
            this.alertsJson = alertsJson;
            JSONArray alertArray = alertsJson.optJSONArray("alerts");
            ArrayList<JSONObject> list = new ArrayList<>();
            if (alertArray != null) {
                for (int i = 0; i < alertArray.length(); i++) {
                    JSONObject alert = alertArray.optJSONObject(i);
                    // Non-object entries in the array are skipped.
                    if (alert != null && (filterTags == null || matchesFilter(alert))) {
                        list.add(alert);
                    }
                }
            }
            buildTagNames();
            // Reversal happens before sorting, and Collections.sort is stable, so payload [A, B,
            // C] with no sort tags shows C, B, A, and alerts that tie on every sort tag keep that
            // reversed order.
            Collections.reverse(list);
            try {
                if (!sortTags.isEmpty()) {
                    Collections.sort(list, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject jsonObject, JSONObject t1) {
                            // Earlier sort tags take priority
                            ArrayList<String> copy = new ArrayList<>();
                            synchronized (this) {
                                copy = new ArrayList<>(sortTags);
                            }
                            for (String tag : copy) {
                                boolean first = hasTag(jsonObject, tag);
                                boolean second = hasTag(t1, tag);
                                if (first && !second)
                                    return -1;
                                else if (!first && second)
                                    return 1;
                            }
                            return 0;
                        }
                    });
                }
                // Assigned only after sorting succeeds, so a failure leaves the previous list
                // visible.
                alerts = list;
            } catch (Exception ex) {
                // Keep the previous list if sorting fails
            }
        }
        // Refreshes even for a null payload.
        refresh();
    }
}
