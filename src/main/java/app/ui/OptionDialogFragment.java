/*
 * Shows one option group as a tappable list in a dialog and reports the chosen value to a
 * listener. The group is a JSON object with "name", "key" and a "values" array. setOptions stores
 * the group, the current selection and the owned items, and refresh copies the group's "values"
 * into the array the adapter reads. refresh does nothing until onCreateView has built the adapter,
 * which is why onCreateView calls it again. When owned items are given, only values that match an
 * owned item under the group's "key" are drawn in normal colors and accept taps.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptionDialogFragment extends DialogFragment {

    /**
     * Stays null until onCreateView runs, and refresh uses that as the sign that the views exist.
     */
    private OptionAdapter adapter = null;
    /**
     * The rows the adapter reads by position. refresh swaps in the group's array, and it starts
     * empty so the list can draw before any options are set.
     */
    private JSONArray values = new JSONArray();
    private TextView titleView;
    private JSONObject optionGroup = null;
    private JSONObject selectedOption = null;
    /**
     * An empty array means every option is selectable. Otherwise it limits both the colors and the
     * clicks.
     */
    private JSONArray ownedItems = new JSONArray();

    public interface OptionSelectionListener {
        void onOptionSelected(JSONObject optionGroup, JSONObject optionValue);
    }

    private OptionSelectionListener selectionListener = null;

    /**
     * With owned items present, a tap passes only if an owned item holds the option's value under
     * the group's key. For example, with key "zone", owned {"zone":"AB"} and option value "AB",
     * the tap passes; with option "C" it returns silently and the dialog stays open.
     */
    private void onOptionClicked(AdapterView<?> parent,View view,int position,long id) {
        JSONObject option = values.optJSONObject(position);
        boolean passed = false;
        if(ownedItems.length() > 0) {
            for (int i = 0; i < ownedItems.length(); i++) {
                JSONObject owned = ownedItems.optJSONObject(i);
                var k = optionGroup.optString("key", "");
                if (option.optString("value").equals(owned.optString(k))) {
                    passed = true;
                    break;
                }
            }
            if(!passed)
                return;

        }

        // The dialog is dismissed only after a listener has been told. Without a listener, a tap
        // does nothing.
        if (selectionListener != null) {
            selectionListener.onOptionSelected(optionGroup, option);
            dismiss();
        }
    }

    public void setSelectionListener(OptionSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * This may be called before the view exists. refresh then returns early, and onCreateView
     * applies the options later.
     */
    public void setOptions(JSONObject optionGroup, JSONObject selectedOption, JSONArray ownedItems) {
        this.optionGroup = optionGroup;
        this.selectedOption = selectedOption;
        this.ownedItems = ownedItems;
        refresh();
    }

    public void refresh() {
        if(adapter == null)
            return;

        // A missing group leaves the previous rows and title in place.
        if (optionGroup == null) {
            return;
        }

        String name = optionGroup.optString("name", "");

        titleView.setText(name);

        JSONArray options = optionGroup.optJSONArray("values");

        // A group without "values" shows an empty list instead of failing in the adapter.
        if (options == null) {
            options = new JSONArray();
        }

        values = options;

        adapter.notifyDataSetChanged();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is given a transparent background and no title bar. Any failure here is
        // swallowed, so a plain dialog is still returned.
        Dialog dlg = new Dialog(getActivity(), R.style.AppCompatDialogStyle);

        try {
            dlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Exception e) {

        }

        return dlg;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_option, container, false);

        titleView = view.findViewById(R.id.title);

        ListView optionList = view.findViewById(R.id.list);

        // Creating the adapter here is what lets later refresh calls take effect.
        optionList.setAdapter(adapter = new OptionAdapter());

        optionList.setOnItemClickListener((parent, view1, position, id) -> onOptionClicked(parent, view1, position, id));

        refresh();

        return view;
    }

    private class OptionAdapter extends BaseAdapter {

        /**
         * Zero means the color has not been captured yet. The first row drawn while owned items
         * exist records its original colors, so matching rows can be restored after the default
         * greying.
         */
        int titleColor = 0;

        int metaColor = 0;

        @Override
        public int getCount() {
            return values.length();
        }

        @Override
        public Object getItem(int position) {
            return values.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // A recycled row is reused as is, so every view state it can carry is reset below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_option, parent, false);
            }

            TextView title = convertView.findViewById(R.id.title);
            TextView meta = convertView.findViewById(R.id.meta);

            ImageView selectedView = convertView.findViewById(R.id.checkImage);

            Context context = getContext();

            Drawable unselectedImage = ContextCompat.getDrawable(context, R.drawable.ic_circle);
            Drawable selectedImage = ContextCompat.getDrawable(context, R.drawable.ic_check_circle);

            String checkedText = getResources().getString(R.string.card_selected_text);

            JSONObject optionValue = values.optJSONObject(position);

            if (optionValue != null) {
                String titleText = optionValue.optString("name", "");
                String metaText = optionValue.optString("description", "");

                title.setText(titleText);

                if (!metaText.isEmpty()) {
                    meta.setText(metaText);
                    meta.setVisibility(View.VISIBLE);
                }
                else {
                    meta.setVisibility(View.GONE);

                }
            }

            // The row is reset to unchecked first, because a recycled row may still show another
            // option's check.
            selectedView.setImageDrawable(unselectedImage);
            selectedView.setContentDescription("");

            if (selectedOption != null) {
                // Check the drawable

                String optionValueId = optionValue.optString("value");

                // The match is made by the "value" string, so an option counts as selected even if
                // it is a different JSON object with the same value.
                if ( selectedOption.optString("value").equals(optionValueId)) {
                    selectedView.setImageDrawable(selectedImage);
                    selectedView.setContentDescription(checkedText);

                }
                else {
                    selectedView.setImageDrawable(unselectedImage);
                    selectedView.setContentDescription("");

                }
            }

            // Every row is greyed first and then restored only on an owned match, using the same
            // key lookup as onOptionClicked, so greyed rows are exactly those that ignore taps.
            if(ownedItems.length() > 0) {
                if(titleColor == 0)
                    titleColor = title.getCurrentTextColor();
                if(metaColor == 0)
                    metaColor = meta.getCurrentTextColor();

                int disableHex = ContextCompat.getColor(parent.getContext(), R.color.app_disabled_element);
                title.setTextColor(disableHex);
                meta.setTextColor(disableHex);

                for (int i = 0; i < ownedItems.length(); i++) {
                    JSONObject owned = ownedItems.optJSONObject(i);
                    var k = optionGroup.optString("key", "");
                    if (optionValue.optString("value").equals(owned.optString(k))) {
                        title.setTextColor(titleColor);
                        meta.setTextColor(metaColor);
                    }
                }
            }

            return convertView;
        }
    }



}
