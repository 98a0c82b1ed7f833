/*
 * Renders one JSON-described text item: HTML text with a style (heading, link, info or button), an
 * alignment, an optional color, left and right icons, and a "{timer}" placeholder filled from
 * timer data. bind stores the JSON, starts merchant-logo loads for remote icons and calls
 * updateContent, which applies the style, text and icon visibility. show re-renders the item and
 * then calls shouldShow, which evaluates the time-based show rules and refreshes the timer text.
 * onFinishInflate must run first, because it binds the views and captures the default text size
 * and color that applyStyle restores on every pass. The hidden flag, which hide and show set,
 * stops updateTimer from writing text while the item is hidden.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import display.DisplayItem;

import app.util.FormatUtils;
import app.util.MerchantLogoCache;
import app.util.ColorUtil;

import androidx.core.text.HtmlCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.JsonHelper;
import app.security.TimeProvider;

import app.model.Product;

public class DisplayTextLayout extends LinearLayout implements DisplayItem {
    private TextView nameText;
    private LinearLayout textArea;
    /**
     * Assigned only in bind, because setDisplayField ignores its argument; show, updateTimer and
     * evaluateShowRules all read it.
     */
    private JSONObject displayField;
    private ImageView iconRight, iconLeft;
    private ProgressBar progressBar;
    /**
     * Remembers the last applied style so updateContent can leave the right icon gone for "info"
     * items.
     */
    private String style = "";
    /**
     * Replaced in onFinishInflate by the inflated text color, and by the app text tint when that
     * color is white.
     */
    private int textColor = 0xFFFFFFFF;
    private float textSize = 0;
    private int currentType = 1;
    /**
     * Starts true, so updateTimer writes no timer text until show has been called.
     */
    private boolean hidden = true;

    public DisplayTextLayout(Context context) {
        super(context);
    }

    public DisplayTextLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisplayTextLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Maps "heading1" to "heading3" to levels 1 to 3; null or any other style gives 0, which means
     * no heading appearance.
     */
    private int headingLevel(String headingStyle) {
        if (headingStyle == null) return 0;

        if (headingStyle.equals("heading1")) {
            return 1;
        } else if (headingStyle.equals("heading2")) {
            return 2;
        } else if (headingStyle.equals("heading3")) {
            return 3;
        }

        return 0;
    }

    private void applyStyle(JSONObject contentJson) {
        String contentStyle;
        String align;
        int originalTextColor = textColor;

        // Restores the inflated size and a normal typeface on every pass, so a heading or button
        // look from an earlier bind does not carry over.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        nameText.setTypeface(null, Typeface.NORMAL);

        if (textColor == Color.WHITE) {
            textColor = ContextCompat.getColor(getContext(), R.color.app_main_text_tint);
        }

        contentStyle = contentJson.optString("style", "");

        style = contentStyle;
        align = contentJson.optString("align", "");

        // Only "right" and "left" are recognised; any other value, including a missing one,
        // centers the text.
        switch (align) {
            case "right":
                nameText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                break;

            case "left":
                nameText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                break;

            default:
                nameText.setGravity(Gravity.CENTER);
                break;
        }

        if (!contentStyle.isEmpty()) {
            nameText.setTypeface(null, Typeface.NORMAL);

            int headingLevel = headingLevel(contentStyle);

            if (headingLevel > 0) {
                switch (headingLevel) {
                    case 1:
                        TextViewCompat.setTextAppearance(nameText, R.style.Heading1);
                        break;

                    case 2:
                        TextViewCompat.setTextAppearance(nameText, R.style.Heading2);
                        break;

                    case 3:
                        TextViewCompat.setTextAppearance(nameText, R.style.Heading3);
                        break;
                }

                nameText.setTypeface(null, Typeface.BOLD);
            }
            if (contentStyle.equals("link")) {
                int textLinkColor = ContextCompat.getColor(getContext(), R.color.app_link_color);

                nameText.setTextColor(textLinkColor);
            }
            // An "info" item is always start-aligned with no right icon, whatever "align" says.
            if (contentStyle.equals("info")) {
                nameText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                iconRight.setVisibility(View.GONE);
            } else if (align.isEmpty()) {
                nameText.setGravity(Gravity.CENTER);
            }

            // Called for every non-empty style so that a view reused after being a button loses
            // its background and margins again.
            applyButtonStyle(contentJson, contentStyle.equals("button"));

            // Captures the color the style left on the text, which is kept when the field gives no
            // usable "color".
            originalTextColor = nameText.getCurrentTextColor();
        } else {
            style = "";
            applyButtonStyle(contentJson, false);
            nameText.setTypeface(null, Typeface.NORMAL);
            nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.app_main_text_tint));
        }

        String textColorString = contentJson.optString("color");

        int newTextColor = 0;

        if (textColorString != null) {
            // An app-defined color name is tried first, then a literal such as "#FF0000" through
            // Color.parseColor. A result of 0 is treated as no color and returns early; this
            // includes a fully transparent "#00000000".
            newTextColor = ColorUtil.resolveColor(getContext(), textColorString);

            if (newTextColor == 0) {
                try {
                    newTextColor = Color.parseColor(textColorString);
                } catch (Exception e) {                }
            }

            if (newTextColor == 0) {
                return;
            }

            nameText.setTextColor(newTextColor);
        } else {
            nameText.setTextColor(ContextCompat.getColor(getContext(), originalTextColor));
        }
    }

    /**
     * Button items get the Heading1 appearance, bold white text, the button background and
     * padding. Their side margins equal the icon size, so they line up with icon rows, unless an
     * icon is present, in which case the margins are 0 because the icons take that space. Other
     * items lose the background and get icon-margin sides.
     */
    private void applyButtonStyle(JSONObject contentJson, boolean isButton) {
        if (isButton) {
            TextViewCompat.setTextAppearance(nameText, R.style.Heading1);
            nameText.setTypeface(null, Typeface.BOLD);

            nameText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_button));

            int paddingInPx = getResources().getDimensionPixelOffset(R.dimen.display_button_padding);

            nameText.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx);
            nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.white));

            String iconRight = contentJson.optString("icon-right", "");
            String iconLeft = contentJson.optString("icon-left", "");
            LayoutParams buttonParams = (LayoutParams) nameText.getLayoutParams();
            int sideMarginInPx = getResources().getDimensionPixelOffset(R.dimen.display_icon_size);

            if (!iconRight.isEmpty() || !iconLeft.isEmpty()) {
                sideMarginInPx = 0;
            }

            buttonParams.setMargins(sideMarginInPx, 0, sideMarginInPx, 0);
            nameText.setLayoutParams(buttonParams);
        } else {
            int sideMarginInPx = getResources().getDimensionPixelOffset(R.dimen.display_icon_margin);

            nameText.setBackgroundResource(0);

            LayoutParams buttonParams = (LayoutParams) nameText.getLayoutParams();

            buttonParams.setMargins(sideMarginInPx, 0, sideMarginInPx, 0);
        }
    }

    /**
     * Resets currentType to 1 even when the text is null, so any later updateTimer call fills the
     * timer again.
     */
    private void setText(String text) {
        currentType = 1;
        if (text == null) return;
        nameText.setText(HtmlCompat.fromHtml(text, 0), TextView.BufferType.SPANNABLE);
    }

    @Override
    public void hide() {
        // Every child is hidden as well as the root, and the flag stops timer ticks from
        // re-rendering the item.
        hidden = true;
        this.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        textArea.setVisibility(View.GONE);
        iconRight.setVisibility(View.GONE);
        iconLeft.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        hidden = false;
        // updateContent makes the text visible again, and shouldShow is called here to refresh the
        // timer text; its boolean result is not used.
        hideProgress();
        updateContent(displayField);
        shouldShow();
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldShow() {
        boolean show = evaluateShowRules();
        updateTimer();

        return show;
    }

    public void resetContent() {
        hideProgress();
        nameText.setText("");
        iconLeft.setImageBitmap(null);
        iconRight.setImageBitmap(null);
        iconRight.setVisibility(GONE);
        iconLeft.setVisibility(GONE);
        progressBar.setVisibility(GONE);
    }

    public Drawable loadDrawable(String drawableName) {
        // Resolves a drawable resource by name in the app package; an id of 0 means there is no
        // such resource, and null is returned.
        int id = getContext().getResources().getIdentifier(drawableName, "drawable", getContext().getPackageName());

        if (id > 0) {
            Drawable d = ContextCompat.getDrawable(getContext(), id);
            final int color =  ContextCompat.getColor(getContext(), R.color.app_icons_tint_color);

            if (d != null) {
                // SRC_IN replaces the icon's colors with the app icon tint while keeping its alpha
                // shape.
                d.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }

            return d;
        } else {
            return null;
        }
    }

    public View getCurrentTarget() {
        return textArea;
    }

    public int getCurrentType() {
        return currentType;
    }

    public ImageView getLeftIconImageView() {
        return iconLeft;
    }

    public ImageView getRightIconImageView() {
        return iconRight;
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds the timer string and puts it in place of "{timer}" in the field's value. With no
     * "from" and no "to", the "timestamp" (or the current time when that is 0 or less) is
     * formatted as a date. A positive "from" or "to" instead gives a countdown formatted with
     * "format". When both are set, "to" wins because it is applied last.
     */
    public void updateTimer() {
        if (displayField == null) return;

        JSONObject timerData = displayField.optJSONObject("timer");

        if (timerData != null) {
            String format = timerData.optString("format");

            long start = TimeProvider.getInstance().parseTime(timerData.optString("from"));
            long end = TimeProvider.getInstance().parseTime(timerData.optString("to"));
            long timestamp = TimeProvider.getInstance().parseTime(timerData.optString("timestamp"));
            long now = TimeProvider.getInstance().getCurrentTime();
            String timerDisplayText = "";

            if (timestamp <= 0) {
                timestamp = now;
            }

            if (currentType == 1) {
                if (format != null) {
                    Locale locale = FormatUtils.getLocale(getContext());
                    TimeProvider.getInstance().createDateFormat().setTimeZone(SimpleTimeZone.getDefault());

                    if (start == 0 && end == 0) {
                        // "{longtime}", "timediff" or an empty format gives the short date-time.
                        // Any other value is used as a SimpleDateFormat pattern; one that is not a
                        // valid pattern leaves the text empty.
                        if (format.equals("{longtime}") || format.equals("timediff") || format.isEmpty()) {
                            timerDisplayText = FormatUtils.formatDateTimeShort(timestamp);
                        } else {
                            try {
                                SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
                                timerDisplayText = sdf.format(new Date(timestamp));
                            } catch (Exception e) {
                            }
                        }
                    }
                } else
                    timerDisplayText = FormatUtils.formatDateTimeShort(timestamp);
            }

            if (start > 0) {
                // Example: a start of 5000 with a current time of 3000 gives 2000; a start already
                // in the past is clamped to 0, so the countdown stops at zero.
                long diff = start - TimeProvider.getInstance().getCurrentTime();

                if (diff < 0) diff = 0;

                timerDisplayText = FormatUtils.formatWithPattern(getContext(), format, diff);
            }

            if (end > 0) {
                long diff = end - TimeProvider.getInstance().getCurrentTime();

                if (diff < 0) diff = 0;

                timerDisplayText = FormatUtils.formatWithPattern(getContext(), format, diff);
            }

            if (currentType == 1) {
                if (!hidden)
                {
                    // updateContent re-applies the style and icons, but skips writing the text
                    // because the field has a timer; setText below then writes the text with the
                    // timer filled in.
                    updateContent(displayField);
                }

                if (hidden)
                {
                    return;
                }

                String text = displayField.optString("value");

                if (text != null) {
                    text = text.replace("{timer}", timerDisplayText);

                    setText(text);
                }
            }
      }
    }

    public boolean evaluateShowRules() {
        JSONObject showRules = displayField != null ? displayField.optJSONObject("show") : null;

        if (showRules == null) return true;

        String initialShow = showRules.optString("initial");
        JSONArray toggleAt = showRules.optJSONArray("toggle_at");

        boolean showField = true;

        // Unlike a missing key passed to Boolean.valueOf, an empty or missing "initial" leaves the
        // item visible. Example: no "initial" and one passed toggle_at time gives false.
        if (initialShow != null && initialShow.length() > 0) {
            showField = Boolean.valueOf(initialShow);
        }

        if (toggleAt != null) {
            long now = TimeProvider.getInstance().getCurrentTime();

            // every toggle time already passed flips the visibility
            for (int t = 0; t < toggleAt.length(); t++) {
                String toggleAtTimestamp = toggleAt.optString(t);

                if (toggleAtTimestamp != null) {
                    long toggleAtTime = TimeProvider.getInstance().parseTime(toggleAtTimestamp);

                    if (toggleAtTime < now) {
                        showField = !showField;
                    }
                }
            }
        }

        return showField;
    }

    /**
     * Swaps the text and icons for the spinner; hideProgress only hides the spinner, and
     * updateContent or show bring the text back.
     */
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.GONE);
        iconLeft.setVisibility(View.GONE);
        iconRight.setVisibility(View.GONE);
    }

    public void updateContent(JSONObject item) {
        hideProgress();

        try {
            item.optString("type");
            JSONObject iconRightJson = item.optJSONObject("icon-right");
            JSONObject iconLeftJson = item.optJSONObject("icon-left");
            String contentType = "";
            String iconRightStr = "";
            String iconRightCType = "";
            String iconLeftStr = "";

            if (iconRightJson != null) {
                iconRightCType = iconRightJson.optString("content-type", "");
                iconRightStr = iconRightJson.optString("value", "");
            }

            if (iconLeftJson != null) {
                iconLeftStr = iconLeftJson.optString("value", "");
                contentType = iconLeftJson.optString("content-type", "");
            }

            textArea.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
            // The style is applied before the text is set, so the HTML spans are laid over the
            // chosen appearance. Timed fields get their text from updateTimer instead.
            applyStyle(item);

            if (displayField.optJSONObject("timer") == null)
                setText(item.optString("value", ""));

            // An icon with no content-type is treated as a local drawable name;
            // "x-consumergetfile" icons skip this step, so the logo bind set on them is kept.
            if (iconRightCType.isEmpty() && iconRightStr != null) {
                iconRightCType = "localfile";
            }

            if (contentType.isEmpty() && iconLeftStr != null) {
                contentType = "localfile";
            }

            if (iconRightCType.equals("localfile")) {
                try {
                    iconRight.setImageDrawable(loadDrawable(iconRightStr));
                } catch (Exception e) {
                    Log.e("DisplayTextLayout", "Exception setting right image", e);
                }
            }

            if (contentType.equals("localfile")) {
                try {
                    iconLeft.setImageDrawable(loadDrawable(iconLeftStr));
                } catch (Exception e) {
                    Log.e("DisplayTextLayout", "Exception setting right image", e);
                }
            }

            // With only one icon present, the opposite slot is INVISIBLE rather than GONE, so it
            // still takes space across from the shown icon; with neither icon present, both slots
            // are gone.
            if (iconLeftJson != null)
                iconLeft.setVisibility(View.VISIBLE);
            else {
                if (iconRightStr.length() > 0) {
                    iconLeft.setVisibility(View.INVISIBLE);
                } else {
                    iconLeft.setVisibility(View.GONE);
                }
            }


            if (iconRightJson != null)
                iconRight.setVisibility(View.VISIBLE);
            else {
                if (iconLeftStr.length() > 0 && !style.equals("info"))
                    iconRight.setVisibility(View.INVISIBLE);
                else
                    iconRight.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e("DisplayTextLayout", Log.getStackTraceString(e));
        }
    }

    /**
     * Stores the JSON as the display field, loads merchant logos for "x-consumergetfile" icons,
     * and renders the item. Items whose type is not "text" are stored but not rendered.
     */
    public void bind(JSONObject contentJson, Product product, MerchantLogoCache merchantLogoCache, MerchantLogoCache.LogoLoadedCallback logoLoadedCallback) {
        displayField = contentJson;

        hideProgress();

        try {
            String type = contentJson.optString("type");
            String iconRightStr = "";
            String iconLeftStr = "";
            String iconRightCType = "";
            String iconLeftCType = "";
            String iconLeftJsonString = contentJson.optString("icon-left");
            String iconRightJsonString = contentJson.optString("icon-right");

            if (iconLeftJsonString != null && iconLeftJsonString.length() > 0) {
                // The icon objects are read back as JSON text and parsed into string maps for
                // their "value" and "content-type".
                HashMap<String, String> iconLeftValues = JsonHelper.parseStringMap(iconLeftJsonString);
                iconLeftStr = iconLeftValues.get("value");
                iconLeftCType = iconLeftValues.get("content-type");
            }

            if (iconRightJsonString != null && iconRightJsonString.length() > 0) {
                HashMap<String, String> iconRightValues = JsonHelper.parseStringMap(iconRightJsonString);
                iconRightStr = iconRightValues.get("value");
                iconRightCType = iconRightValues.get("content-type");
            }


            if (type.equals("text")) {
                if (iconLeftCType != null && iconLeftCType.equals("x-consumergetfile")) {
                    // The bitmap the cache returns right away is shown now. The image view and
                    // callback are passed along so the cache can deliver the logo later.
                    Bitmap logo = merchantLogoCache.loadLogo(iconLeftStr, getLeftIconImageView(), 0, logoLoadedCallback);
                    getLeftIconImageView().setImageBitmap(logo);
                }

                if (iconRightCType != null && iconRightCType.equals("x-consumergetfile")) {
                    Bitmap logo = merchantLogoCache.loadLogo(iconRightStr, getRightIconImageView(), 0, logoLoadedCallback);
                    getRightIconImageView().setImageBitmap(logo);
                }

                updateContent(contentJson);
            }
        } catch (Exception e) {
            Log.e("DisplayTextLayout", Log.getStackTraceString(e));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Captures the inflated text color and size before any style is applied; applyStyle resets
        // to these values each time.
        nameText = (TextView) this.findViewById(R.id.text_name);
        textColor = nameText.getCurrentTextColor();
        textSize = nameText.getTextSize();
        textArea = (LinearLayout) findViewById(R.id.text_area);
        iconRight = (ImageView) findViewById(R.id.iconRight);
        iconRight.setImageResource(R.drawable.feedback);
        final int color = ContextCompat.getColor(getContext(), R.color.app_icons_tint_color);
        nameText.setTypeface(null, Typeface.NORMAL);

        if (textColor == Color.WHITE) {
            textColor = ContextCompat.getColor(getContext(), R.color.app_main_text_tint);
        }

        // The default right icon is set just above, so getDrawable has an image to tint here.
        iconRight.getDrawable().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        iconLeft = (ImageView) findViewById(R.id.iconLeft);
        progressBar = (ProgressBar) findViewById(R.id.display_item_progress);
    }

    public void setCurrentType(int type) {
        currentType = type;
    }

    @Override
    public void setDisplayField(JSONObject field) {}
}
