/*
 * Shows a shop product row: a styled name from a display field, a formatted price, and a left icon
 * that is either a local drawable or a logo fetched through MerchantLogoCache. ShopItemAdapter
 * calls setDisplayField, then bind, then shouldShow, and uses the same view again for other
 * fields. onFinishInflate records the inflated text color and size, and applyStyle resets to them
 * on each bind so a style from an earlier field does not carry over. bind chooses the icon source,
 * resolves the name and price, applies style properties from the field JSON, and then sets the
 * text.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import app.account.WalletSdk;
import app.security.JsonHelper;
import app.security.TimeProvider;
import app.util.FormatUtils;
import app.util.MerchantLogoCache;

import display.DisplayItem;

import androidx.core.text.HtmlCompat;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

public class DisplayBasicShopItemLayout extends LinearLayout implements DisplayItem {
    private int currentType = 1;
    private TextView nameText;
    private TextView priceText;
    /**
     * Replaced in onFinishInflate with the inflated text color. It is the fallback color when no
     * style or color property applies.
     */
    private int defaultTextColor = 0xFFFFFFFF;
    /**
     * Filled with the inflated text size in pixels, which applyStyle restores on every bind.
     */
    private float textSize = 0.0f;
    private LinearLayout textArea;
    private ImageView leftIcon;
    private JSONObject displayField = null;

    public DisplayBasicShopItemLayout(Context context) {
        super(context);
    }
    public DisplayBasicShopItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DisplayBasicShopItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * Maps the six palette names to theme colors. Any other name returns 0, which applyStyle takes
     * as "not a palette name" and then parses as a color string.
     */
    private int getColorForName(String name) {
        switch(name){
            case "highlight":
                return ContextCompat.getColor(getContext(), R.color.highlight);
            case "main":
                return ContextCompat.getColor(getContext(), R.color.app_main_text_tint);
            case "secondary":
                return ContextCompat.getColor(getContext(), R.color.secondary);
            case "success":
                return ContextCompat.getColor(getContext(), R.color.success);
            case "warning":
                return ContextCompat.getColor(getContext(), R.color.warning);
            case "critical":
                return ContextCompat.getColor(getContext(), R.color.critical);
        }
        return 0;
    }
    /**
     * Only heading1, heading2 and heading3 give levels 1 to 3. Every other style name, and null,
     * gives 0.
     */
    private int getHeadingLevel(String styleName){
        int headingLevel = 0;
        if (styleName==null)
            return headingLevel;

        if (styleName.equals("heading1")){
            headingLevel = 1;
        }else if (styleName.equals("heading2")){
            headingLevel = 2;
        }else if(styleName.equals("heading3")){
            headingLevel = 3;
        }
        return headingLevel;
    }
    /**
     * Resets size and color, then applies, in this order, heading appearance, link color, button
     * or plain layout, and finally an explicit "color" property.
     */
    private void applyStyle(HashMap<String, String> viewproperties){
        /**
         * Reset the value
         */
        int color = this.defaultTextColor;
        // Heading or button appearances change the size, so a recycled view would keep an earlier
        // field's size without this reset.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
        String styleName = viewproperties.get("style");
        if (styleName!=null) {
            nameText.setTypeface(null, Typeface.NORMAL);
            int headingLevel = getHeadingLevel(styleName);
            if (headingLevel > 0) {
                switch (headingLevel) {
                    case 1 :
                        TextViewCompat.setTextAppearance(nameText, R.style.Heading1);
                        break;
                    case 2 :
                        TextViewCompat.setTextAppearance(nameText, R.style.Heading2);
                        break;
                    case 3 :
                        TextViewCompat.setTextAppearance(nameText, R.style.Heading3);
                        break;
                }
                // Headings are forced bold after the appearance is applied.
                nameText.setTypeface(null, Typeface.BOLD);
            }
            if (styleName.equals("link")) {
                color = ContextCompat.getColor(getContext(), R.color.app_link_color);
                nameText.setTextColor(color);
            }
            // Only the style name "button" turns on button layout. Every other style takes the
            // plain-layout path.
            applyLayoutStyle(viewproperties, styleName.equals("button"));
            // Reads back whatever color the heading, link or button steps left. The final
            // setTextColor then keeps that color when no "color" property is given.
            color = nameText.getCurrentTextColor();
        }else{
            applyLayoutStyle(viewproperties, false);
            nameText.setTypeface(null, Typeface.NORMAL);

        }
        // A "color" property is tried first as a palette name and then as a color string such as
        // "#FF0000". If neither yields a value, the method returns before setTextColor and the
        // color from the earlier steps stays.
        String textColorName = viewproperties.get("color");
        if (textColorName!= null){
            color = getColorForName(textColorName);
            if (color==0) {
                try {
                    color = Color.parseColor(textColorName);
                } catch (Exception ex) {

                }
            }
            if (color==0)
                return;
        }
        nameText.setTextColor(color);
    }
    /**
     * Button mode restyles the name as a padded, bold Heading1 on the app button background.
     */
    private void applyLayoutStyle(HashMap<String, String> viewproperties, boolean isButton){
        if (isButton){
            TextViewCompat.setTextAppearance(nameText, R.style.Heading1);
            nameText.setTypeface(null, Typeface.BOLD);
            int paddingPx = getResources().getDimensionPixelOffset(R.dimen.display_button_padding);
            nameText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            nameText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.app_button));
            nameText.setTextColor(ContextCompat.getColor(getContext(), R.color.button_text_color));
            String iconRight = viewproperties.get("icon-right");
            String iconLeft = viewproperties.get("icon-left");
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)nameText.getLayoutParams();
            int rightMargin = getResources().getDimensionPixelOffset(R.dimen.display_icon_size);
            // With a left or right icon the button gets no side margin. Otherwise it gets an
            // icon-sized margin on both sides.
            if (iconLeft!=null || iconRight!=null){
                rightMargin = 0;
            }
            params.setMargins(rightMargin, 0, rightMargin, 0);
            nameText.setLayoutParams(params);
        }else{
            // Plain mode drops any button background left from an earlier bind and uses the
            // smaller icon margin on both sides.
            int rightMargin = getResources().getDimensionPixelOffset(R.dimen.display_icon_margin);
            nameText.setBackgroundResource(0);
            /**
             * Reset side margins
             */
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)nameText.getLayoutParams();
            params.setMargins(rightMargin, 0, rightMargin, 0);
        }
    }
    /**
     * A flag of 0 in fromHtml is legacy mode, so basic HTML tags in the value are rendered. A null
     * text keeps the previous text.
     */
    private void setText(String text){
        currentType = 1;
        if (text==null)
            return;
        Spanned htmlText = HtmlCompat.fromHtml(text, 0);
        nameText.setText(htmlText, TextView.BufferType.SPANNABLE);
    }
    @Override
    public void hide(){
        this.setVisibility(View.GONE);
    }
    @Override
    public void show(){
        this.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.VISIBLE);
    }
    @Override
    public boolean shouldShow(){
        return evaluateShowRules();
    }
    /**
     * getIdentifier returns 0 for an unknown drawable name, and this method then returns null. A
     * found drawable is tinted with the app icon color in SRC_IN mode.
     */
    public Drawable getIconDrawable(String iconValue){
        int iconId = getContext().getResources().getIdentifier(iconValue, "drawable", getContext().getPackageName());
        if (iconId>0){
            Drawable icon = ContextCompat.getDrawable(getContext(), iconId);
            /**
             * Todo, get the tint from theme xml
             */
            int tintColor =  ContextCompat.getColor(getContext(), R.color.app_icons_tint_color);
            icon.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
            return icon;
        }
        return null;
    }
    public View getCurrentTarget(){
        return textArea;
    }
    public int getCurrentType(){
        return currentType;
    }

    public ImageView getLeftIconImageView(){
        return leftIcon;
    }
    /**
     * Unlike the barcode layout, toggle_at here is read as a string and split by
     * JsonHelper.parseStringList. Each parsed time earlier than the current time flips the result,
     * starting from Boolean.valueOf of "initial".
     */
    public  boolean evaluateShowRules(){
        JSONObject showVals = null;
        if (this.displayField!=null){
            showVals = this.displayField.optJSONObject("show");
        }
        boolean shown = true;
        if (showVals==null)
            return true;
        String showVal = showVals.optString("initial");
        String toggleAt = showVals.optString("toggle_at");
        if (showVal!=null ){
            shown = Boolean.valueOf(showVal);
        }
        ArrayList<String> toggleList = JsonHelper.parseStringList(toggleAt);
        long now = TimeProvider.getInstance().getCurrentTime();
        for(String whenTime : toggleList){
            long whenTimeAsLong = TimeProvider.getInstance().parseTime(whenTime);
            if (whenTimeAsLong<now)
                shown = !shown;
        }
        return shown;
    }
    /**
     * The whole bind runs inside one try. A failure is logged, and the view keeps whatever had
     * been set before it.
     */
    public void bind(JSONObject field, JSONObject merchantItem, MerchantLogoCache cache, MerchantLogoCache.LogoLoadedCallback cb){
        Bitmap image = null;
        try {
            String value = field.optString("value", "");
            /**
             * Load left icon
             */
            String iconLeftField = field.optString("icon-left");
            String contentType = "";
            String iconValue="";
            HashMap<String, String> properties = JsonHelper.parseStringMap(field.toString());
            // icon-left holds a JSON string that is parsed into a map with "value" and
            // "content-type" keys.
            if (iconLeftField!=null && !(iconLeftField.isEmpty())){
                HashMap<String, String> iconProperties = JsonHelper.parseStringMap(iconLeftField);
                iconValue = iconProperties.get("value");
                contentType = iconProperties.get("content-type");
            }else {
                // Without icon-left, a merchant id gives a "product:" key that is fetched through
                // the logo cache. The cart drawable is shown in the meantime.
                String merchantId = JsonHelper.getMerchantId(merchantItem);
                if (merchantId != null && !merchantId.isEmpty()) {
                    iconValue = "product:"+merchantId;
                    leftIcon.setImageDrawable(getIconDrawable("cart"));
                    contentType = "x-consumergetfile";
                }
            }
            if (contentType!=null){
                if (contentType.equals("x-consumergetfile")){
                    // The cache may return a bitmap right away. Only one wider than one pixel
                    // replaces the placeholder, and a later download is reported through cb, which
                    // redraws the list.
                    image = cache.loadLogo(iconValue, getLeftIconImageView(), 0L, cb);
                    if (image!=null && image.getWidth()>1) {
                        getLeftIconImageView().setImageBitmap(image);
                    }
                }else {
                    leftIcon.setImageDrawable(getIconDrawable("cart"));
                    contentType = "localfile";
                }
            }else {
                leftIcon.setImageDrawable(getIconDrawable("cart"));
                contentType = "localfile";
            }
            // An empty field value falls back to the merchant item's name.
            if (value.isEmpty()){
              value = JsonHelper.getName(merchantItem);
            }
            String itemPriceVal = WalletSdk.getInstance().getConsumerSession().getDisplayName(merchantItem);
            String formatedPrice = FormatUtils.formatPriceWithCurrency(itemPriceVal, JsonHelper.getCurrency(merchantItem));

            // Styling happens before setText so that the new text is drawn with this field's
            // appearance.
            applyStyle(properties);
            priceText.setText(formatedPrice);
            textArea.setVisibility(VISIBLE);
            setText(value);
            // For local icons, iconValue names a drawable resource. An unknown name makes
            // getIconDrawable return null, and the left icon is cleared.
            if (contentType.equals("localfile") || contentType.isEmpty()) {
                /**
                 * This must be a local icon
                 */
                if (iconValue != null && !iconValue.isEmpty()) {
                    try {
                        leftIcon.setImageDrawable(getIconDrawable(iconValue));
                    } catch (Exception ex) {
                        Log.e("DisplayTextLayout", "Exception setting left image", ex);
                    }
                }
            }
            if (iconLeftField!=null){
                leftIcon.setVisibility(View.VISIBLE);
            }
        }catch(Exception ex) {
            Log.e("DisplayTextLayout", Log.getStackTraceString(ex)
            );
        }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameText = findViewById(R.id.text_name);
        // The inflated color and size are captured once, before any bind changes them, and serve
        // as reset values in applyStyle.
        defaultTextColor= nameText.getCurrentTextColor();
        textSize = nameText.getTextSize();
        textArea =  findViewById(R.id.text_area);

        leftIcon =  findViewById(R.id.iconLeft);
        ProgressBar progress = findViewById(R.id.display_item_progress);
        priceText = findViewById(R.id.priceText);
    }
    public void setCurrentType (int type) {
        this.currentType = type;
    }


    @Override
    public void setDisplayField(JSONObject displayField) {
        this.displayField = displayField;
    }
}
