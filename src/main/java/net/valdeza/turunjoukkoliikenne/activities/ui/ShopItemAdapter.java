/*
 * Renders one product's display rows from a JSON array. Each object's "type" chooses a layout
 * resource, which also serves as the view type, and the DisplayItem view class that binds it.
 * setProductData installs the product, merchant JSON and rows, and records which rows carry a
 * "timer" or "show" object. It starts or stops a once-per-second main-thread runnable that calls
 * notifyItemChanged on just those rows. The logo cache, logo callback, barcode generator and click
 * listener are injected by the owning product row and handed to each row view at bind; detaching
 * stops the timer and drops both caches.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import display.DisplayItem;
import app.util.BarcodeGenerator;
import app.util.MerchantLogoCache;
import app.model.BoughtProduct;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayBarcodeLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayBasicShopItemLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayHistoryLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayIconSetLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayImageLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayLineLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayPriceLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShopItemAdapter extends RecyclerView.Adapter<ShopItemAdapter.ShopItemViewHolder> {
  private final static String TAG = "ShopItemAdapter";

  /**
   * partialView is null for whole-row taps and is the tapped icon for the left or right icon of
   * text rows.
   */
  public interface ItemClickListener {
    void onItemClick(JSONObject rowData, int index, View view, View partialView);
  }

  private JSONObject shopInfo = null;
  private JSONArray displayRows = null;
    private MerchantLogoCache logoDownloader = null;
    private MerchantLogoCache.LogoLoadedCallback logoListener = null;
  private BarcodeGenerator barcodeDownloader = null;
      private ItemClickListener itemClickListener = null;
  /**
   * Bound to the main looper, so the refresh runnable and its adapter notifications run on the UI
   * thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  private BoughtProduct product = null;

  /**
   * True while refreshRunnable is posted; setProductData and onDetachedFromRecyclerView keep it in
   * step.
   */
  private boolean timerRunning = false;
  /**
   * Replaced whole under lock, never changed in place, so the runnable always iterates a complete
   * list.
   */
  private ArrayList<Integer> timedPositions = new ArrayList<Integer>();
  private final Object lock = new Object();


  /**
   * Reposts itself from finally, so an exception from a notify call does not end the cycle; only
   * removeCallbacks stops it.
   */
  private final Runnable refreshRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        synchronized(lock) {
          for (Integer index : timedPositions) {
            notifyItemChanged(index);
          }
        }
      }
      finally {
        handler.postDelayed(this, 1000);
      }
    }
  };

  @Override
  public int getItemCount() {
    return (displayRows != null) ? displayRows.length() : 0;
  }

  @Override
  public int getItemViewType(int position) {

    JSONObject row = displayRows.optJSONObject(position);

    if (row == null) return R.layout.display_none;


    String type = row.optString("type", "");

    if (type.equals("text"))          return R.layout.display_text;
    else if (type.equals("image"))    return R.layout.display_image;
    else if (type.equals("history"))  return R.layout.display_history;
    else if (type.equals("barcode"))  return R.layout.display_barcode;
    else if (type.equals("basic-main"))  return R.layout.display_shopitem;
    else if (type.equals("price"))  return R.layout.display_price;
    else if (type.equals("iconset"))  return R.layout.display_iconset;
    else if (type.equals("line"))  return R.layout.display_line;
    else if (type.equals("placeholder")) return R.layout.display_placeholder;
    else return R.layout.display_none;
  }

    @Override
  public void onBindViewHolder(@NonNull ShopItemViewHolder holder, int position) {
    // Entries that are not JSON objects are not bound. If binding throws, the row is rebound with
    // null, which only records its position.
    JSONObject row = displayRows.optJSONObject(position);
    if (row == null) return;


    try {
      holder.bind(row, position);
    }
    catch (Exception e) {
      Log.e(TAG, "Exception onBindViewHolder item setup!", e);
      holder.bind(null, position);
    }
  }

  @NonNull
  @Override
  public ShopItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
    view.setLayoutParams(new RecyclerView.LayoutParams(
           RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT));
    return new ShopItemViewHolder(view);
  }

  @Override
  public void onViewRecycled(@NonNull ShopItemViewHolder holder) {
    super.onViewRecycled(holder);
  }


  //
  // This adapter has its own data, so is not dependent of parent -adapter (the product item -adapter)
  //
  public class ShopItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * The row object bound last. It is compared by identity to skip rebuilding content and is
     * handed to the click listener.
     */
    public JSONObject item = null;

    int position = -1;

    public ShopItemViewHolder(@NonNull android.view.View itemView) {
      super(itemView);

      itemView.setOnClickListener(
              v -> onRowClicked(v));
    }


    private void onRowClicked(android.view.View v) {
      if (itemClickListener != null) {
        itemClickListener.onItemClick(item, position, itemView, null);
      }
    }

    private void onLeftIconClicked(android.widget.ImageView icon, android.view.View v) {
      if (itemClickListener != null) {
        itemClickListener.onItemClick(item, position, itemView, icon);
      }
    }

    private void onRightIconClicked(android.widget.ImageView icon, android.view.View v) {
      if (itemClickListener != null) {
        itemClickListener.onItemClick(item, position, itemView, icon);
      }
    }

    /**
     * Separate from getItemViewType: "placeholder" and unknown types give 0, so such rows get only
     * the shared DisplayItem steps below.
     */
    private int rowTypeCode(String strval) {
      if (strval.equals("text")) return 1;
      else if (strval.equals("image")) return 2;
      else if (strval.equals("barcode")) return 3;
      else if (strval.equals("history")) return 5;
      else if (strval.equals("basic-main")) return 7;
      else if (strval.equals("price")) return 8;
      else if (strval.equals("iconset")) return 9;
      else if (strval.equals("line")) return 10;
      else return 0;
    }

    public void bind(JSONObject row, int index) {
      position = index;

      if (row == null) {
        new StringBuilder().append("Displayrow is null for index").append(index);
        return;
      }

      String type = row.optString("type");
      int code = rowTypeCode(type);

      // Every layout's root view must be a DisplayItem; setDisplayField runs on every bind,
      // including the per-second refreshes.
      DisplayItem itemrow =  (DisplayItem)itemView;
      itemrow.setDisplayField(row);

      // The row content is set up only when a different row object is bound
      if (item != row) {
        item = row;

      switch (code) {
        case 2: {
          DisplayImageLayout rowview = (DisplayImageLayout) itemView;

          rowview.bindContent(row, logoDownloader, logoListener);
          break;
        }

        case 1:
        case 6: {
          DisplayTextLayout rowview = (DisplayTextLayout) itemView;
          rowview.bind(row, product, logoDownloader, logoListener);

          ImageView left = rowview.getLeftIconImageView();
          ImageView right = rowview.getRightIconImageView();

          // Icon taps are reported with the icon as partialView.
          left.setOnClickListener(
                  v -> onLeftIconClicked(left, v));
          right.setOnClickListener(
                  v -> onRightIconClicked(right, v));
          break;
        }

        case 3: {
          DisplayBarcodeLayout rowview = (DisplayBarcodeLayout) itemView;
          rowview.setBarcode(barcodeDownloader, row, product, position);
          break;
        }

        case 5: {
          DisplayHistoryLayout rowview = (DisplayHistoryLayout) itemView;
          rowview.bindHistory(row, shopInfo, product);
          break;
        }

        case 7: {
          DisplayBasicShopItemLayout rowview = (DisplayBasicShopItemLayout) itemView;
          rowview.bind(row, shopInfo, logoDownloader, logoListener);
          break;
        }

        case 8: {
          DisplayPriceLayout rowview = (DisplayPriceLayout) itemView;
          rowview.updatePrices(row, shopInfo);
          break;
        }

        case 9: {
          DisplayIconSetLayout rowview = (DisplayIconSetLayout) itemView;
          rowview.bindIcons(row, logoDownloader, logoListener);
          break;
        }

        case 10: {
          DisplayLineLayout rowview = (DisplayLineLayout) itemView;
          rowview.show();
          break;
        }
        default:
          break;
      }
      }

      // Visibility is recomputed from shouldShow on every bind, including the per-second
      // refreshes.
      if (!itemrow.shouldShow()) {
        itemrow.hide();
      }
      else {
        itemrow.show();
      }

    }
  }


  public void setBarcodeDownloader(BarcodeGenerator d) {
    barcodeDownloader = d;
  }

  public void setItemClickListener(ItemClickListener listener) {
    itemClickListener = listener;
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);

    stopRefreshTimer();
    timerRunning = false;
    barcodeDownloader = null;
    logoDownloader = null;
  }

    public ShopItemAdapter() {

  }

  /**
   * A null merchant falls back to the product's JSON. Rows [text, barcode with "timer", text with
   * "show"] give timed positions [1, 2] and start the timer if it is not already running.
   */
  public void setProductData(BoughtProduct rowp,
                             JSONObject merchant,
                             JSONArray display) {

      shopInfo = merchant;
      product = rowp;

      displayRows = display;

      if (merchant == null) {
        shopInfo = rowp.getJson();
      }

      ArrayList<Integer> times = new ArrayList<Integer>();
      boolean found = false;
      if (displayRows != null) {
        for (int i=0; i< displayRows.length(); i++) {
          JSONObject one = displayRows.optJSONObject(i);

          if (one != null && (one.optJSONObject("timer") != null || one.optJSONObject("show") != null)) {
            times.add(Integer.valueOf(i));
            found = true;
          }
        }
      }

      // Starting only when not running and stopping only when running keeps a single runnable
      // chain posted.
      if (!timerRunning && found) {
        startRefreshTimer();
      }
      else if (timerRunning && !found) {
        stopRefreshTimer();
      }
      timerRunning = found;

      synchronized (lock) {
        timedPositions = times;
      }

      // A full refresh is needed because the row count and row types may both have changed.
      notifyDataSetChanged();
  }

    public void setLogoListener(MerchantLogoCache.LogoLoadedCallback listener) {
        logoListener = listener;
    }

    public void setLogoDownloader(MerchantLogoCache downloader) {
        logoDownloader = downloader;
    }


  /**
   * setProductData calls this only while timerRunning is false, so one chain is posted.
   */
  public void startRefreshTimer() {
    handler.postDelayed(refreshRunnable, 1000);
  }

  public void stopRefreshTimer() {
    if (handler != null && refreshRunnable != null) {
      // Removes every pending post of the runnable, which ends the self-reposting cycle.
      handler.removeCallbacks(refreshRunnable);
    }
  }

}
