/*
 * Renders one shop entry's display fields as a nested list, one row per JSON field object in
 * displayItems. getItemViewType turns a field's "type" into a layout resource id, which
 * onCreateViewHolder inflates directly. The holder casts that inflated root to the matching
 * display layout and hands it the field, the owning shopItem, and either the logo cache or a
 * lazily built barcode generator. Logo and barcode loads finish later and call
 * notifyDataSetChanged. bind skips rows that already show the same field object, so these
 * refreshes stay cheap. setDisplayData supplies the data, and setLogoDownloader has to be called
 * before rows bind.
 */
package net.valdeza.turunjoukkoliikenne.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.model.BoughtProduct;
import app.model.ProductGroup;
import app.milafen.QrCodeView;
import app.security.RequestSigner;
import app.util.BarcodeGenerator;
import app.util.MerchantLogoCache;

import display.DisplayItem;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayBarcodeLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayBasicShopItemLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayHistoryLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayIconSetLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayImageLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayPriceLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopItemAdapter extends RecyclerView.Adapter<ShopItemAdapter.ShopItemViewHolder> {
    /**
     * Receives clicks on any row. While it is null, which lasts until setItemClickListener is
     * called, row clicks do nothing.
     */
    private ShopItemClickListener itemClickListener;
    /**
     * The owning shop entry. Price, history and basic-main layouts get it alongside their own
     * field.
     */
    private JSONObject shopItem = null;
    /**
     * One JSON field object per row. Null gives zero rows in getItemCount.
     */
    private JSONArray displayItems = null;
    private MerchantLogoCache logoDownloader = null;
    /**
     * Created on the first barcode bind, because it needs a Context that only an inflated view
     * supplies. After that, every barcode row of this adapter shares it.
     */
    private BarcodeGenerator imageLoader = null;
    public ShopItemAdapter(){

    }
    private BarcodeGenerator getImageLoader(Context context){
        if (imageLoader==null){
            imageLoader = new BarcodeGenerator(context);
            imageLoader.setShowLoading(false);
            // Every finished barcode image triggers a redraw of the whole list.
            imageLoader.setListener((c, img )->{
                onImageLoaded(c, img);
            });
        }
        return imageLoader;
    }
    private void onImageLoaded(QrCodeView qr, Bitmap img){
        /**
         * Update image view with new bitmap
         */
        notifyDataSetChanged();
    }
    /**
     * Image, text, iconset and basic-main layouts receive this callback, so a logo that finishes
     * downloading redraws the list. Every bind hands over this same instance.
     */
    final MerchantLogoCache.LogoLoadedCallback refreshCallback = ()->{
        refreshView();
    };
    private void refreshView(){
        notifyDataSetChanged();
    }
    public class ShopItemViewHolder extends RecyclerView.ViewHolder{
        /**
         * Stays -1 until the first bind and is reported to the click listener as the row index.
         */
        int position = -1;
        public JSONObject item;
        public ShopItemViewHolder(View v){
            super(v);
            v.setOnClickListener(view->onViewClick(view));
        }
        private void onViewClick(View view){
            if (itemClickListener!=null){
                itemClickListener.onItemClick(item, position, itemView);
            }
        }
        /**
         * Unknown names give 0, which matches no case in bind. Such rows only get their display
         * field and a visibility decision.
         */
        private int getTypeId(String typeName){
            int type = 0;
            if (typeName.equals("text")) type = ShopItemAdapter.VIEW_TYPE_TEXT;
            if (typeName.equals("image")) type = ShopItemAdapter.VIEW_TYPE_IMAGE;
            if (typeName.equals("barcode")) type = ShopItemAdapter.VIEW_TYPE_BARCODE;
            if (typeName.equals("history")) type = VIEW_TYPE_HISTORY;
            if (typeName.equals("basic-main")) type = VIEW_TYPE_BASIC_MAIN;
            if (typeName.equals("price")) type = VIEW_TYPE_PRICE;
            if (typeName.equals("iconset")) type = VIEW_TYPE_ICONSET;
            return type;
        }
        public void bind(JSONObject content, int position){
            this.position = position;
            // The position is updated even when binding is skipped below.
            int viewType = getTypeId(content.optString("type"));
            // The comparison is by identity. A refresh from the logo or barcode callbacks
            // therefore does not redo the setup of an unchanged row, while a new JSONObject with
            // equal content is rebound in full.
            if (this.item==content)
                return;
            item = content;
            // Every layout chosen by getItemViewType must implement DisplayItem. Otherwise this
            // cast throws, and onBindViewHolder catches and logs the error.
            DisplayItem dsp = (DisplayItem)itemView;

            // This runs before the type-specific binding and before shouldShow, because the show
            // rules read the field set here.
            dsp.setDisplayField(content);
            switch(viewType) {
                case VIEW_TYPE_IMAGE:
                    DisplayImageLayout imageLayout = (DisplayImageLayout) itemView;
                    imageLayout.bindContent(content, logoDownloader, refreshCallback);
                    break;
                case VIEW_TYPE_BARCODE:
                    DisplayBarcodeLayout barLayout = ((DisplayBarcodeLayout) itemView);
                    BoughtProduct bi = new BoughtProduct();
                    // The key hashes this view's toString together with the field JSON. The same
                    // barcode field shown in two different views therefore gets separate cache
                    // entries.
                    bi.setCacheKey(RequestSigner.md5Hex(barLayout.toString() + content.toString()));
                    bi.parseBarcode(content);

                    ProductGroup pg = new ProductGroup();
                    pg.setTitle("test");
                    bi.setProductGroup(pg);
                    barLayout.setBarcode(getImageLoader(barLayout.getContext()), content, bi, this.position);
                    break;
                case VIEW_TYPE_TEXT:
                case VIEW_TYPE_SEQUENCE:
                    DisplayTextLayout textLayout = ((DisplayTextLayout) itemView);
                    textLayout.bind(content, null, logoDownloader, refreshCallback );
                    break;
                case VIEW_TYPE_HISTORY:
                    DisplayHistoryLayout visitHistory = (DisplayHistoryLayout)itemView;
                    visitHistory.bindHistory(item,shopItem,null);
                    break;
                case VIEW_TYPE_PRICE:
                    DisplayPriceLayout dispPrice = (DisplayPriceLayout)itemView;
                    dispPrice.updatePrices(content, shopItem);
                    break;
                case VIEW_TYPE_ICONSET:
                    DisplayIconSetLayout dispIcon = (DisplayIconSetLayout)itemView;
                    dispIcon.bindIcons(content, logoDownloader, refreshCallback);
                    break;
                case VIEW_TYPE_BASIC_MAIN:
                    DisplayBasicShopItemLayout basicItem = (DisplayBasicShopItemLayout)itemView;
                    basicItem.bind(content, shopItem, logoDownloader, refreshCallback);
            }
            // Visibility is decided last, from the field's "show" rules, after all content is
            // bound.
            if (dsp.shouldShow()==false){
                dsp.hide();
            }else {
                dsp.show();
            }
        }
    }
    public interface ShopItemClickListener{
        void onItemClick(JSONObject item, int position, View view);
    }
    /**
     * These ids are used only by bind's switch. The layout to inflate is chosen separately by
     * getItemViewType.
     */
    static public final int VIEW_TYPE_TEXT = 1;
    static public final int VIEW_TYPE_IMAGE = 2;
    static public final int VIEW_TYPE_BARCODE = 3;
    static public final int VIEW_TYPE_SEQUENCE = 6;
    static public final int VIEW_TYPE_HISTORY = 5;
    static public final int VIEW_TYPE_BASIC_MAIN = 7;
    static public final int VIEW_TYPE_PRICE = 8;
    static public final int VIEW_TYPE_ICONSET = 9;

    @Override
    public int getItemCount() {
        if (displayItems != null) {
            return displayItems.length();
        }
        return 0;
    }
    /**
     * Returns a layout resource id rather than a small index, so onCreateViewHolder can inflate
     * viewType as is. A missing object, or an unknown or absent type, falls back to display_text.
     * For example, {"type":"price"} gives display_price here and VIEW_TYPE_PRICE in bind.
     */
    public int getItemViewType(int position) {
        JSONObject item = displayItems.optJSONObject(position);
        if (item == null) {
            return R.layout.display_text;
        } else {
            String typeName = item.optString("type", "");
            if (typeName.equals("text")) {
                return R.layout.display_text;
            }
            if (typeName.equals("image")) {
                return R.layout.display_image;
            }
            if (typeName.equals("history")) {
                return R.layout.display_history;
            }
            if (typeName.equals("barcode")) {
                return R.layout.display_barcode;
            }
            if (typeName.equals("basic-main")) {
                return R.layout.display_shopitem;
            }
            if (typeName.equals("price")) {
                return R.layout.display_price;
            }
            if (typeName.equals("iconset")) {
                return R.layout.display_iconset;
            }
            return R.layout.display_text;
        }
    }
    @Override
    public void onBindViewHolder(ShopItemViewHolder holder, int position) {
        // Retrieve data from ListData at the position and bind it to the ViewHolder
        JSONObject content = displayItems.optJSONObject(position);
        // Entries that are not JSON objects are not bound, and the recycled view keeps its old
        // content.
        if (content != null) {
            try {
                holder.bind(content, position);
            } catch(Exception ex) {
                Log.e("ShopItemAdapter", "Exception onBindViewHolder item setup!", ex);
            }
        }
    }
    @Override
    public ShopItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate an XML layout resource to create a new view for the ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Each row fills the list width and takes the
        // height of its content.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
        view.setLayoutParams((ViewGroup.LayoutParams)lp);
        return new ShopItemViewHolder(view);
    }
    public void setItemClickListener(ShopItemClickListener listener){
        this.itemClickListener = listener;
    }
    /**
     * Replaces both values together and redraws every row. Holders then rebind only the rows whose
     * field object differs.
     */
    public void setDisplayData(JSONObject shopItem, JSONArray displayItems){
        this.shopItem= shopItem;
        this.displayItems = displayItems;
        notifyDataSetChanged();
    }
    /**
     * The cache is passed to the layouts as it is at bind time, so a null set here reaches them as
     * null.
     */
    public void setLogoDownloader(MerchantLogoCache downloader ){
        this.logoDownloader = downloader;
    }
}
