/*
 * Shows a list of bought products. Each product row holds a nested ShopItemAdapter that draws that
 * product's display rows. setProducts sorts the products so currently valid ones come first and
 * wraps each in a ProductItem typed 1 (active) or 0 (inactive). It adds a history header (3), a
 * history toggle (2) and a footer (4), then rebuilds the row list and prunes the barcode cache on
 * a background thread. onCreateViewHolder picks a layout from that type, and
 * ProductViewHolder.bind passes the product's display JSON to its nested adapter. Selection,
 * history visibility and minimum height live in adapter fields that onBindViewHolder reads, so
 * changing them shows only after the rows are rebound.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.milafen.QrCodeView;
import app.util.BarcodeGenerator;
import app.util.MerchantLogoCache;
import app.model.BoughtProduct;
import app.security.TimeProvider;

import java.util.ArrayList;
import java.util.Collections;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.utils.SnappingLinearLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductsRecyclerAdapter extends RecyclerView.Adapter<ProductsRecyclerAdapter.ProductViewHolder> {

  private static final String TAG = "ProductsRecyclerAdapter";

  /**
   * Both listeners stay null until set; clicks arriving while they are null are dropped.
   */
  private ProductClickListener productClickListener = null;
  private HistoryToggleListener historyToggleListener = null;

  /**
   * Obtained lazily by getLogoDownloader and shared by every nested adapter; stays null while
   * MerchantLogoCache.getInstance keeps throwing.
   */
  private MerchantLogoCache logoDownloader = null;
  private final RecyclerView.RecycledViewPool sharedPool = null;

  /**
   * One outer row. Type selects the layout: 0 inactive, 1 active, 2 history toggle, 3 history
   * header, 4 footer. Product is null for types 2 to 4.
   */
  public static class ProductItem {
    private final int type;
    private final BoughtProduct product;
    /**
     * Set only for active products and the toggle row; findNextSelectable and findPrevSelectable
     * treat just these rows as selectable.
     */
    private boolean expanded = false;

    ProductItem(int type, BoughtProduct product) {
      this.type = type;
      this.product = product;
    }

    private void markExpanded() {
      expanded = true;
    }

    BoughtProduct getProduct() {
      return product;
    }

    int getType() {return type;}

    boolean isExpanded() {
      return expanded;
    }

    /**
     * Checked against the clock on every call, so an item built as type 1 reports false once its
     * product has expired; rows without a product are never active.
     */
    public boolean isActive() {
      if (product != null) {
        long timestamp = TimeProvider.getInstance().getCurrentTime();
        return product.isValidAt(timestamp);
      }
      else {
        return false;
      }
    }
  }

  /**
   * Rows in display order, e.g. 2 active and 3 inactive give [active, active, header, inactive x3,
   * toggle, footer], size 8.
   */
  private final ArrayList<ProductItem> items = new ArrayList<>();
  /**
   * Only the products that had display data, in sorted order; getProducts hands this list out
   * directly.
   */
  private final ArrayList<BoughtProduct> products = new ArrayList<>();

  /**
   * Created on the first product view holder and shared by all nested adapters, so one cache
   * serves every barcode row.
   */
  private BarcodeGenerator barcodeImageDownloader = null;


  // Minimum height reference for active items
  private double minItemHeight = 0;

  // Selected 'active'-item index
  private int selectedIndex = -1;

  // Whether the purchase history is shown
  private boolean showHistory = false;

  /**
   * Product counts from the last setProducts, excluding the header, toggle and footer rows;
   * getLastActiveIndex relies on active rows filling indices 0 to activeCount-1.
   */
  private int activeCount = 0;
  private int inactiveCount = 0;

  /**
   * Both the toggle row and the history header button call onToggle; the adapter never flips
   * showHistory itself.
   */
  public interface HistoryToggleListener {
    void onToggle();
  }

  /**
   * Receives the outer ProductItem, the tapped display-row JSON and its view; partialView is the
   * tapped icon, or null for a plain row tap.
   */
  public interface ProductClickListener  {
    void onProductClick(ProductItem item, JSONObject displayRow, View view, View partialView);
  }

  ProductsRecyclerAdapter() {}


  /**
   * Runs on the thread started by setProducts and passes the keys of barcode rows still in use;
   * does nothing until a view holder has created the generator.
   */
  private void updateBarcodes(final @NonNull ArrayList<String> validKeys) {
    if (barcodeImageDownloader != null) {
      barcodeImageDownloader.removeStaleCacheEntries(validKeys);
    }
  }

  /**
   * Appends one key per "barcode" row as cacheKey_index_authCode_value. For example, cache key p1,
   * auth code A and value 123 at row 2 give p1_2_A_123. A null, empty or unparsable string leaves
   * the array empty, so no keys are added.
   */
  private void collectBarcodes(final @NonNull ArrayList<String> codeKeys, final BoughtProduct item, final String displayString) {
      JSONArray displayRows = new JSONArray();

      try {
        if (displayString != null && !displayString.isEmpty()) {
          displayRows = new JSONArray(displayString);
        }
      }
      catch (JSONException e) {
        Log.e(TAG, "Could not make display-json from string!");
      }

      for (int i=0; i< displayRows.length(); i++) {
        JSONObject row = displayRows.optJSONObject(i);
        String type = row.optString("type");
        String value = row.optString("value");

        if (type.equals("barcode")) {
          String cachekey = item.getCacheKey() + "_" + i + "_" + item.getAuthCode() + "_" + value;
          codeKeys.add(cachekey);
        }
      }
  }



  /**
   * Built once with the first context given; its load listener redraws the whole outer list for
   * every barcode that finishes.
   */
  private BarcodeGenerator getBarcodeDownloader(Context context) {
    if (barcodeImageDownloader == null) {
      barcodeImageDownloader = new BarcodeGenerator(context);
      barcodeImageDownloader.setShowLoading(true);
      barcodeImageDownloader.setListener((v,b) -> onBarcodeLoaded(v,b));
    }

      return barcodeImageDownloader;
  }


  /**
   * Returns null if getInstance throws; because the field stays null, the next call tries again.
   */
  @Nullable
  private MerchantLogoCache getLogoDownloader(Context context) {
    if (logoDownloader == null) {
      Log.w(TAG, "MerchantLogoDownloader is not created, creating...");

      try {
        logoDownloader = MerchantLogoCache.getInstance(context);
      }
      catch (Exception e) {
        logoDownloader = null;
      }
    }
    return logoDownloader;
  }

  /**
   * position and selectedIndex are both indices into items.
   */
  private boolean isSelected(int position) {
    return position == selectedIndex;
  }

  private void onBarcodeLoaded(QrCodeView request, Bitmap bitmap) {
    // A barcode image was loaded, refresh the whole list
    notifyDataSetChanged();
  }

  /**
   * Non-positive heights are ignored, keeping the previous value; the initial 0 means no minimum
   * is applied in bind.
   */
  public void setMinItemHeight(int height) {
    if (height>0) {
      minItemHeight = height;
    }
  }


  public void setProductClickListener(ProductClickListener listener) {
    productClickListener = listener;
  }

  // Sort bought products, active first
  private static int compareActive(final long timestamp, BoughtProduct p1, BoughtProduct p2) {
    if (!p1.isValidAt(timestamp) && p2.isValidAt(timestamp)) {
      return 1;
    }
    else if (p1.isValidAt(timestamp) && !p2.isValidAt(timestamp)) {
      return -1;
    }
    return 0;
  }

  /**
   * A null list is ignored and the current rows stay.
   */
  synchronized void setProducts(ArrayList<BoughtProduct> newproducts) {
      if (newproducts == null)
        return;

      // Sorting a copy leaves the caller's list in its original order.
      ArrayList<BoughtProduct> sortedItems = new ArrayList<>(newproducts);

      // One timestamp for the whole sort keeps every comparison consistent.
      final long timestamp = TimeProvider.getInstance().getCurrentTime();

      Collections.sort(sortedItems, (p1,p2) ->
              compareActive(timestamp, p1,p2));

      final ArrayList<String> codeKeys = new ArrayList<>();
      final ArrayList<ProductItem> activeList = new ArrayList<>();
      final ArrayList<ProductItem> inactiveList = new ArrayList<>();

      final ArrayList<BoughtProduct> newProductList = new ArrayList<>();

      for (int i=0; i<sortedItems.size(); i++) {
        BoughtProduct item = sortedItems.get(i);
        boolean active = item.isValidAt(TimeProvider.getInstance().getCurrentTime());

        String display = "";

        // Active products take their display JSON from the service code and fall back to the
        // category; inactive products use the category only. bind makes the same choice.
        if (active) {
            display = item.getServiceCode();

            // Collect barcode cache keys of active products
            collectBarcodes(codeKeys, item, display);

            // Fallback for the active display-string
            if (display.isEmpty()) {
              display = item.getCategory();
            }
        }
        else {
          display = item.getCategory();
        }

        // Skip products that have no display data
        if (display.isEmpty()) {
          continue;
        }
        else {
          newProductList.add(item);
        }

        // These type values double as view types in onCreateViewHolder and onBindViewHolder.
        ProductItem newItem = new ProductItem(
                active ? 1 : 0,
                item);

        if (active) {
          activeList.add(newItem);
          newItem.markExpanded();
        }
        else {
          inactiveList.add(newItem);
        }

      }

      activeCount = activeList.size();
      inactiveCount = inactiveList.size();

      new StringBuilder().append("Found ").append(activeCount).append(" active product(s) and ").append(inactiveCount).append(" inactive");


      //
      // Header of the previous orders
      //
      ProductItem inactiveHeader = new ProductItem(3,null);
      // The header is inserted even when there are no inactive products; onBindViewHolder then
      // hides its button because inactiveCount is 0.
      inactiveList.add(0, inactiveHeader);

      items.clear();
      items.addAll(activeList);
      items.addAll(inactiveList);

    products.clear();
    products.addAll(newProductList);

      // Marked expanded so keyboard or focus navigation can land on the toggle as well as on
      // active products.
      ProductItem toggle = new ProductItem(2,null);
      toggle.markExpanded();
      items.add(toggle);
      ProductItem footer = new ProductItem(4, null);
      items.add(footer);

      // codeKeys is not touched after this point, so the pruning thread is its only user.
      new Thread(() ->
        updateBarcodes(codeKeys))
        .start();

      // selectedIndex is left as it was and still indexes the new list.
      notifyDataSetChanged();
  }

  /**
   * Accepts only an in-range index that differs from the current one and whose row is currently
   * active; header, toggle, footer and inactive rows are refused. Redraws the whole list.
   */
  void setSelectedActive(final int index) {
    if (index >= 0 && index < items.size() && selectedIndex != index && items.get(index).isActive()) {
      new StringBuilder().append("setSelectedActive: selected index ").append(selectedIndex).append(", set to ").append(index);

      selectedIndex = index;
      notifyDataSetChanged();
    }
  }


  void setHistoryToggleListener(HistoryToggleListener listener) {
    historyToggleListener = listener;
  }

  /**
   * Only stores the flag; rows change on their next bind.
   */
  void setShowHistory(boolean isChecked) {
    showHistory = isChecked;
  }


  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(ProductViewHolder holder, int position) {

    if (items == null) return;

    ProductItem item = items.get(position);

    // Binding first lets the nested adapter get its data before the background and visibility are
    // set below.
    holder.bind(item);
    
    switch (holder.getItemViewType()) {
      case 0:   // inactive
        // Inactive rows collapse to zero size unless the history is shown.
        holder.itemView.setBackground(ContextCompat.getDrawable(
                holder.itemView.getContext(),
                R.drawable.inactive_background_drawable));
        holder.setExpanded(showHistory);
        break;

      case 1:   // active

        // A row built as active whose product has since expired keeps whatever background its
        // recycled view had.
        if (!item.isActive()) {
          break;
        }

        if (isSelected(position)) {
          holder.itemView.setBackground(ContextCompat.getDrawable(
                  holder.itemView.getContext(),
                  R.drawable.selected_active_background_drawable));
        }
        else {
          holder.itemView.setBackground(ContextCompat.getDrawable(
                  holder.itemView.getContext(),
                  R.drawable.active_inactive_background_drawable));
        }
        break;

      case 2:   // Show History
        // With history hidden, the header and inactive rows collapse and this trailing toggle
        // reads "show"; with history shown it reads "hide".
        if (showHistory) {
          TextView hideCaption = holder.itemView.findViewById(R.id.toggle_history_text);
          if (hideCaption == null)  break;
          hideCaption.setText(R.string.purchase_history_hide);
        }
        else {
          TextView showCaption = holder.itemView.findViewById(R.id.toggle_history_text);
          if (showCaption == null)  break;
          showCaption.setText(R.string.purchase_history_show);
        }
        break;

      case 3:   // History header
          // The header collapses together with the inactive rows it introduces.
          holder.setExpanded(showHistory);

          View toggle = holder.itemView.findViewById(R.id.history_button);

          // Show button when there are old purchases collected to header
          toggle.setVisibility(inactiveCount == 0 ? View.GONE : View.VISIBLE);

          TextView hideCaption = holder.itemView.findViewById(R.id.toggle_history_text);
          if (hideCaption == null)  break;

          if (showHistory) {
            hideCaption.setText(R.string.purchase_history_hide);
          } else {
            hideCaption.setText(R.string.purchase_history_show);
          }

      case 4:   // footer
      default:
    }
  }

  @Override
  public ProductViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // Used for view types outside 0 to 4, such as -1 from getItemViewType; the holder then finds
    // no product_recyclerview and skips the nested setup.
    int rowid = android.R.layout.simple_list_item_1;

    switch (viewType) {
      case 0: {
        rowid = R.layout.list_item_active_inactive_product;
        break;
      }

      case 1: {
        // Active rows are inflated with night mode forced off, so they keep day colours whatever
        // the system setting.
        ContextThemeWrapper ll = new ContextThemeWrapper(parent.getContext(), R.style.AppTheme);

        // Inflate selected active items with an overridden UI mode
        Configuration newConfig = new Configuration();
        newConfig.uiMode = Configuration.UI_MODE_NIGHT_NO;
        ll.applyOverrideConfiguration(newConfig);

        inflater = inflater.cloneInContext(ll);
        rowid = R.layout.list_item_selected_active_product;
        break;
      }

      case 2: {   // Show History
        rowid = R.layout.list_item_toggle_history;
        break;
      }

      case 3: {   // History header
        rowid = R.layout.list_item_history_header;
        break;
      }

      case 4: {
        rowid = R.layout.list_item_footer;
        break;
      }
    }

    View view = inflater.inflate(rowid, parent, false);

    return new ProductViewHolder(view, viewType);
  }

  @Override
  public void onViewRecycled(ProductViewHolder holder) {
    super.onViewRecycled(holder);
  }

  // The parent's own data maintains the list of active and inactive/expired products. The display-
  // data inside products is bound to the nested ShopItemAdapter.
  public class ProductViewHolder extends RecyclerView.ViewHolder {

    public ProductItem item;
    ShopItemAdapter shopAdapter;
    RecyclerView productRecycler;

    public ProductViewHolder(@NonNull android.view.View itemView, int viewType) {
      super(itemView);

      // The tag lets code that holds only the view get back to this holder.
      itemView.setTag(this);

      //
      // 'Show History' toggle
      //
      if (viewType == 2) {
        View toggle = itemView.findViewById(R.id.toggleHistoryButton);
        toggle.setOnClickListener(
                (v) -> onShowHistoryClicked(v));

        return;
      }

      //
      // History header toggle
      //
      if (viewType == 3) {
        View toggle = itemView.findViewById(R.id.toggleHistoryButton);
        toggle.setOnClickListener(
                (v) -> onHideHistoryClicked(v));

        return;
      }

        // For products items, not just toggle views

        shopAdapter = new ShopItemAdapter();

        // logoListener is a field initializer, so it already exists when the constructor body
        // runs; it reads productRecycler only when a logo arrives.
        shopAdapter.setLogoListener(logoListener);

        productRecycler = itemView.findViewById(R.id.product_recyclerview);

        if (productRecycler == null) {
            return;
        }

        if (sharedPool != null) {
          productRecycler.setRecycledViewPool(sharedPool);
        }

        ((SimpleItemAnimator) productRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        productRecycler.getItemAnimator().setChangeDuration(0);

        // No item animations
      productRecycler.setItemAnimator(null);


        productRecycler.setAdapter(shopAdapter);
        productRecycler.setLayoutManager(new SnappingLinearLayoutManager(
                itemView.getContext(),
                RecyclerView.VERTICAL,
                false));

      // Every product row shares the same logo cache and barcode generator instances.
      shopAdapter.setLogoDownloader(getLogoDownloader(itemView.getContext()));
        shopAdapter.setBarcodeDownloader(getBarcodeDownloader(itemView.getContext()));

        // Taps on the row background are consumed with no action; product clicks come only from
        // the nested display rows.
        itemView.setOnClickListener(v -> ignoreClick(v));

        // Reports this holder's current item, so the listener sees whichever product is bound at
        // the time of the click.
        shopAdapter.setItemClickListener((rowData, index, view, partialView) -> onProductClicked(rowData, index, view, partialView));
    }

    private void onShowHistoryClicked(View v) {
      if (historyToggleListener != null)
        historyToggleListener.onToggle();
    }

    private void onHideHistoryClicked(View v) {
      if (historyToggleListener != null)
        historyToggleListener.onToggle();
    }

    // Consumes clicks on the product item itself
    private static void ignoreClick(android.view.View view) {
    }

    private void onProductClicked(JSONObject rowData, int index, View view, View partialView) {
        if (productClickListener != null) {
            productClickListener.onProductClick(item, rowData, view, partialView);
        }
    }

    void hide() {
        // Zero-size layout params stop a GONE row from taking up space; show restores full width
        // and wrap-content height.
        itemView.setVisibility(View.GONE);
        itemView.setLayoutParams( new RecyclerView.LayoutParams(
                0,
                0));
    }

    void setExpanded(boolean expanded) {
        if (expanded) {
            show();
        }
        else {
            hide();
        }
    }


    /**
     * When a logo arrives, the whole outer list is redrawn if the nested recycler is not in a
     * layout pass. Otherwise a refresh of just the nested adapter is posted to the main thread and
     * checked again there; if layout is still running, that refresh is dropped. Any exception is
     * only logged.
     */
    final MerchantLogoCache.LogoLoadedCallback logoListener = new MerchantLogoCache.LogoLoadedCallback() {
        @Override
        public void onLoaded() {
            try {
                if (!productRecycler.isComputingLayout()) {
                    notifyDataSetChanged();
                } else {
                    new Handler(Looper.getMainLooper()).post(() -> refreshShopAdapter());
                }
            }
          catch (Exception e) {
                Log.e(TAG, "Exception updating logo", e);
          }
        }

        private void refreshShopAdapter() {
            if (!productRecycler.isComputingLayout()) {
                shopAdapter.notifyDataSetChanged();
            }
        }
    };


    // Binds the product's display data to the nested shopAdapter
    public void bind(ProductItem productItem) {

          // A null item hides the view and leaves the previous item in place.
          if (productItem == null) {
              itemView.setVisibility(View.GONE);
              return;
          }
          else {
              item = productItem;
          }

          BoughtProduct singleProduct = productItem.getProduct();

         // Header, toggle and footer rows stop here, after item has been set.
         if (singleProduct == null) {
              return;
          }

          JSONObject product = singleProduct.getJson();

          String display;
          JSONArray displayRows = new JSONArray();
          int displayType = 0;

          if (productItem.isActive()) {
              display = singleProduct.getServiceCode();
              displayType = 1;
              if (display.isEmpty()) {
                  display = singleProduct.getCategory();
              }
          }
          else {
              display = singleProduct.getCategory();
              displayType = 0;
          }

          // On a parse failure displayRows stays empty, so the nested list shows nothing.
          try {
              displayRows = new JSONArray(display);
          }
          catch (JSONException e) {
              Log.e(TAG, "Could not make display-json from string!");
          }

          // The product's own JSON is passed as the merchant data.
          shopAdapter.setProductData(singleProduct, product ,displayRows);


          // Empty display-string: hide the item
          if (display.isEmpty()) {
              itemView.setVisibility(View.GONE);
              productRecycler.setMinimumHeight(0);
              itemView.setMinimumHeight(0);
          }
          else {
              itemView.setVisibility(View.VISIBLE);

              //
              // Active items get a minimum height of 60 % of minItemHeight
              //
              if (productRecycler != null &&  minItemHeight > 0 && displayType != 0 && itemView.getHeight() < (minItemHeight * 0.6)) {
                  productRecycler.setMinimumHeight((int) (minItemHeight * 0.6));
                  itemView.setMinimumHeight((int) (minItemHeight * .6));
                itemView.invalidate();
              }
          }
      }


      void show() {
          itemView.setVisibility(View.VISIBLE);
          itemView.setLayoutParams(new RecyclerView.LayoutParams(
                  RecyclerView.LayoutParams.MATCH_PARENT,
                  RecyclerView.LayoutParams.WRAP_CONTENT));
      }
  }

  /**
   * A copy of the list; the ProductItem objects are the same instances.
   */
  ArrayList<ProductItem> getItems() {
    return new ArrayList<>(items);
  }


  @Override
  public int getItemViewType(int position) {
    if (items == null || items.get(position) == null) {
      return -1;
    }

    return items.get(position).getType();
  }


  /**
   * Walks forward from index inclusive to the first expanded row, returning -1 past the end. With
   * [active, active, header, inactive, inactive, toggle, footer], findNextSelectable(2) returns 5.
   */
  int findNextSelectable(int index) {
    if (index > items.size() -1) {
      return -1;
    }

    if (items.get(index).isExpanded()) {
      return index;
    }

    return findNextSelectable(index+1);
  }

  /**
   * Walks backward to the first expanded row, returning -1 below 0; in the same list
   * findPrevSelectable(4) returns 1.
   */
  int findPrevSelectable(int index) {
    if (index < 0) {
      return -1;
    }

    if (items.get(index).isExpanded()) {
      return index;
    }

    return findPrevSelectable(index-1);
  }

  int getInactiveCount() {
    return inactiveCount;
  }

  /**
   * Gives -1 when there are no active products.
   */
  int getLastActiveIndex() {
    return activeCount-1;
  }

  /**
   * Returns -1 when the item is not in the list.
   */
  int indexOfItem(ProductItem item) {
    return (items != null ? items.indexOf(item) : 0);
  }

  int getActiveCount() {
    return activeCount;
  }

  // Products that have display data
  synchronized ArrayList<BoughtProduct> getProducts() {
    return products;
  }


  boolean isShowHistory() {
    return showHistory;
  }

  /**
   * Null when nothing is selected or the index lies beyond a list that has since shrunk.
   */
  ProductItem getSelectedItem() {
    return (selectedIndex >= 0 && selectedIndex < items.size()  ? items.get(selectedIndex) : null);
  }

  int getSelectedIndex() {
    return selectedIndex;
  }
}
