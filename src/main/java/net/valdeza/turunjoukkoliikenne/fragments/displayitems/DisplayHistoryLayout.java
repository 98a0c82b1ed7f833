/*
 * Displays one history entry in a table of valid-from, valid-to, validity and amount rows, each an
 * icon beside a text. bindHistory stores the parent field, data node and product callback, then
 * builds a HistoryEntry when the field's type is "history" and passes its strings to showHistory,
 * which shows or hides each row. show() rebinds from the stored fields, so a bind must come first
 * for anything to appear. shouldShow takes its answer from the field's "show" object through
 * evaluateRules. onFinishInflate must have run before any bind, since it looks up every child
 * view.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.model.BoughtProduct;

import app.util.HistoryEntry;

import display.DisplayItem;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.TimeProvider;

public class DisplayHistoryLayout extends LinearLayout implements DisplayItem {

    private TableLayout historyTable;
    private TextView validFromText, validToText, amountText, validityText;
    private ImageView validFromIcon, validToIcon, validityIcon, amountIcon;
    /**
     * Returned by getCurrentType; showHistory sets it back to 5 each time it fills the table.
     */
    private int currentType = 5;
    private JSONObject sourceData = null;
    private JSONObject displayField = null;
    private BoughtProduct callback;

    public DisplayHistoryLayout(Context context) {
        super(context);
    }

    public DisplayHistoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayHistoryLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void hide() {
        View target = getCurrentTarget();
        if (target == null) {
            // plain layout does not have target
        } else {
            target.setVisibility(GONE);
        }
        setVisibility(GONE);
    }

    @Override
    public void show() {
        View target = getCurrentTarget();
        if (target == null) {
            // plain layout does not have target
        } else {
            target.setVisibility(VISIBLE);
        }
        // Before any bindHistory call the stored parent is null, so this rebind throws inside its
        // try and returns without touching the views.
        bindHistory(this.displayField, this.sourceData, this.callback);
        setVisibility(VISIBLE);
    }

    @Override
    public boolean shouldShow() {
        return evaluateRules();
    }

    /**
     * Starts from "initial" and flips the result once for each "toggle_at" time already past.
     * optString gives an empty string for a missing "initial", which Boolean.valueOf reads as
     * false. Example: initial "true" with two times, one past and one future, gives false.
     */
    public boolean evaluateRules() {
        JSONObject show = displayField != null ? displayField.optJSONObject("show") : null;
        boolean status = true;
        if (show == null) {
            return true; // "valid" by default
        }
        String initialString = show.optString("initial");
        if (initialString != null) {
            status = Boolean.valueOf(initialString);
        }
        JSONArray timestanps = show.optJSONArray("toggle_at");
        if (timestanps == null) {
            return status;
        }
        long currentTime = TimeProvider.getInstance().getCurrentTime();
        for (int i = 0; i < timestanps.length(); i++) {
            String timestamp = timestanps.optString(i);
            long ts = TimeProvider.getInstance().parseTime(timestamp);
            if (ts < currentTime) {
                status = !status;
            }
        }
        return status;
    }

    public void showHistory(String price, String startTime, String endTime, String duration) {
        currentType = 5;
        historyTable.setVisibility(VISIBLE);
        try {
            // An empty duration hides both the valid-to and validity rows, even when an end time
            // is given. A null string throws here and is logged, leaving the rows set so far.
            if (!duration.isEmpty()) {
                validToText.setText(endTime);
                validityText.setText(duration);
                validToText.setVisibility(VISIBLE);
                validityText.setVisibility(VISIBLE);
                validToIcon.setVisibility(VISIBLE);
                validityIcon.setVisibility(VISIBLE);
            } else {
                validToText.setVisibility(GONE);
                validityText.setVisibility(GONE);
                validToIcon.setVisibility(GONE);
                validityIcon.setVisibility(GONE);
            }
            // An empty start time or price leaves that row's visibility as it already was rather
            // than hiding it.
            if (!startTime.isEmpty()) {
                validFromText.setText(startTime);
                validFromText.setVisibility(VISIBLE);
                validFromIcon.setVisibility(VISIBLE);
            }
            if (!price.isEmpty()) {
                amountText.setText(price);
                amountText.setVisibility(VISIBLE);
                amountIcon.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            Log.e("DisplayHistoryLayout", "Execption in showHistory", e);
        }
    }

    public void bindHistory(JSONObject parentObject, JSONObject dataNode, BoughtProduct callback) {
        try {
            // A null parent throws here, before any field is stored, and the catch returns without
            // logging.
            String type = parentObject.optString("type");
            // Stored before the type check so show() can rebind later with the same inputs.
            this.sourceData = dataNode;
            this.callback = callback;
            this.displayField = parentObject;
            if (type.equals("history")) {
                HistoryEntry entry = HistoryEntry.fromProduct(getContext(), dataNode, callback);
                // A null entry leaves the table as it was.
                if (entry != null) {
                    showHistory(entry.getPrice(), entry.getStartTime(), entry.getEndTime(), entry.getDuration());
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * hide() and show() toggle this table along with the layout itself.
     */
    public View getCurrentTarget() {
        return historyTable;
    }

    public int getCurrentType() {
        return this.currentType;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        int tintColor = ContextCompat.getColor(getContext(),R.color.app_icons_tint_color);

        this.historyTable = (TableLayout)findViewById(R.id.historyTable);
        this.validFromIcon = (ImageView)findViewById(R.id.validFromIcon);
        this.validToIcon = (ImageView)findViewById(R.id.validToIcon);
        this.validityIcon = (ImageView)findViewById(R.id.validityIcon);
        this.amountIcon = (ImageView)findViewById(R.id.amountIcon);
        this.validFromIcon.setImageResource(R.drawable.validfrom);
        this.validToIcon.setImageResource(R.drawable.validto);
        this.validityIcon.setImageResource(R.drawable.validity);
        this.amountIcon.setImageResource(R.drawable.amount);
        this.validFromText = (TextView)findViewById(R.id.validFromText);
        this.amountText = (TextView)findViewById(R.id.amountText);
        this.validToText = (TextView)findViewById(R.id.validToText);
        this.validityText = (TextView)findViewById(R.id.validityText);

        // SRC_IN keeps each icon's shape and replaces its colours with the tint.
        this.validFromIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        this.validToIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        this.validityIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        this.amountIcon.getDrawable().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
    }

    public void setCurrentType(int currentType) {
        this.currentType = currentType;
    }

    @Override
    public void setDisplayField(JSONObject displayField) {
        this.displayField = displayField;
    }
}
