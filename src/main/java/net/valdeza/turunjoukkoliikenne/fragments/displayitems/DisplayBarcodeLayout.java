/*
 * Shows one barcode display field as a LinearLayout whose image child is filled by a QrCodeView
 * loader created at inflation. ShopItemAdapter calls setDisplayField, then setBarcode, then
 * shouldShow to decide between hide and show. setBarcode uses the field's own value and content
 * type when both are present, otherwise those of the BoughtProduct. Visibility comes from the
 * field's "show" object: a starting state that is flipped once for each toggle time already
 * passed.
 */
package net.valdeza.turunjoukkoliikenne.fragments.displayitems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.model.BoughtProduct;
import app.milafen.QrCodeView;
import app.security.TimeProvider;
import app.util.BarcodeGenerator;

import display.DisplayItem;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayBarcodeLayout extends LinearLayout implements DisplayItem {
    /**
     * 3 is the same number as ShopItemAdapter.VIEW_TYPE_BARCODE, and showBarcodeImage sets it back
     * to 3.
     */
    private int currentType = 3;
    public ImageView barcodeImage;
    public QrCodeView barcodeLoader;
    /**
     * Starts as true, so the first show() makes the view visible. After that, show() acts only
     * after a hide().
     */
    private boolean hidden = true;
    private JSONObject displayField = null;
    public DisplayBarcodeLayout(Context context) {
        super(context);
    }

    public DisplayBarcodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public DisplayBarcodeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void hide(){
        this.hidden = true;
        barcodeImage.setVisibility(View.GONE);
        setVisibility(View.GONE);
    }
    @Override
    public void show(){
        if (hidden) {
            hidden = false;
            barcodeImage.setVisibility(View.VISIBLE);
            setVisibility(View.VISIBLE);
        };
    }
    @Override
    public boolean shouldShow(){
        boolean shown = evaluateShowRules();
        refreshShowRules();
        return shown;
    }
    public void refreshShowRules(){
        evaluateShowRules();
    }
    /**
     * "initial" goes through Boolean.valueOf, so only a case-insensitive "true" gives true, and an
     * empty or missing value keeps the default true. Each toggle_at time earlier than the current
     * time flips the result. For example, initial "false" with two past times and one future time
     * flips twice and ends false. A field without a "show" object always gives true.
     */
    public boolean evaluateShowRules(){
        JSONObject showVals = null;
        if (this.displayField!=null){
            showVals = this.displayField.optJSONObject("show");
        }
        boolean shown = true;
        if (showVals==null)
           return true;
        String showVal = showVals.optString("initial");
        JSONArray toggleList = showVals.optJSONArray("toggle_at");
        if (showVal!=null && !showVal.isEmpty()){
            shown = Boolean.valueOf(showVal);
        }
        if (toggleList!=null){
            long now = TimeProvider.getInstance().getCurrentTime();
            for(int i=0;i<toggleList.length();i++){
                String whenTime = toggleList.optString(i);
                long whenTimeAsLong = TimeProvider.getInstance().parseTime(whenTime);
                if (whenTimeAsLong<now)
                    shown = !shown;
            }
        }
        return shown;
    }
    public void showBarcodeImage(){
        this.currentType = 3;
        barcodeImage.setVisibility(VISIBLE);
    }
    public int getCurrentType(){
        return currentType;
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain displayBarcodeImage. The loader wraps that image and
        // this layout and is created once per inflated view.
        barcodeImage = findViewById(R.id.displayBarcodeImage);
        barcodeLoader = new QrCodeView(this.getContext(), barcodeImage,this,null);
    }
    public void setBarcode(BarcodeGenerator loader, JSONObject barcodeField, BoughtProduct activeItem, int pos){
        String barCodeContent =barcodeField.optString("value");
        String contentType =barcodeField.optString("content-type");
        // The id is built before the fallback below, so it holds the field's own value even when
        // that value is empty. For example, key "k", position 2, auth "a" and value "123" give
        // "k_2_a_123".
        String barCodeCacheId = activeItem.getCacheKey() + "_" + pos + "_" + activeItem.getAuthCode() + "_" +barCodeContent;
        // Both value and content type must be non-empty for the field's own data to be used.
        // Otherwise both come from the product.
        if (barCodeContent!=null && !barCodeContent.isEmpty() && contentType!=null && !contentType.isEmpty()){

        }else{
            barCodeContent = activeItem.getBarcodeValue();
            contentType = activeItem.getBarcodeTypeName(activeItem.getBarcodeType());
        }
        loader.showBarcode(barcodeLoader, activeItem.getProductGroup().getId(), String.valueOf(activeItem.getBarcodeType()), contentType, barCodeContent, barCodeCacheId);
        showBarcodeImage();
    }
    public void setCurrentType (int type) {
        this.currentType = type;
    }

    @Override
    public void setDisplayField(JSONObject displayField) {
        this.displayField = displayField;

    }
}
