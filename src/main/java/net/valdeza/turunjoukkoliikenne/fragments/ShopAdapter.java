package net.valdeza.turunjoukkoliikenne.fragments;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.security.JsonHelper;
import app.util.MerchantLogoCache;
import app.util.ShopFieldBuilder;

import androidx.core.util.Pair;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the subcategories of currentPath first, then its products, as one flat list. Positions
 * below filteredCategories.length() are categories and the rest are products.
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ShopViewHolder> {

    private JSONArray products;
    private JSONArray categories;
    private JSONArray filteredProducts;
    private JSONArray filteredCategories;
    private ShopClickListener itemClickListener;
    /**
     * Starts at the root "/". Only navigateTo changes it, and only when the target category is
     * found.
     */
    private String currentPath = "/";
    private MerchantLogoCache logoDownloader = null;

    private Context context = null;
    public interface ShopClickListener{
        void onItemClick(JSONObject item, int position, View view);
    }

    public class ShopViewHolder extends RecyclerView.ViewHolder {

        public int position = 0;
        public final RecyclerView contentList;
        public JSONObject item;
        final ShopItemAdapter itemAdapter = new ShopItemAdapter();

        public ShopViewHolder(View v) {
            super(v);
            // The logo cache is shared. The first holder obtains it through getLogoDownloader, and
            // later holders reuse the same instance.
            itemAdapter.setLogoDownloader(getLogoDownloader(v.getContext()));
            contentList = (RecyclerView)v.findViewById(R.id.shop_category_content);
            contentList.setAdapter(itemAdapter);
            RecyclerView.LayoutManager manager =  new LinearLayoutManager(v.getContext());
            contentList.setLayoutManager(manager);
            v.setOnClickListener(view -> onViewClick(view));
            // A click on an inner display row is turned into a click on this whole row. The
            // listener therefore receives the shop item, not the display field.
            itemAdapter.setItemClickListener((o, i, view) -> onItemClick(o, i, view));
        }
        private void onViewClick(View view){
            if (itemClickListener!=null){
                itemClickListener.onItemClick(item, position, itemView);
            }
        }
        private void onItemClick(JSONObject item, int position, View view){
            if (itemClickListener!=null){
                // callOnClick runs onViewClick, which reports this holder's item and position. The
                // inner row's item and position are dropped.
                itemView.callOnClick();
            }
        }


        /**
         * Bind data to the UI components in the ListAdapter
         */
        public void bind(Pair<JSONObject, Integer> content) {
            JSONObject shopItem = content.first;
            // This holds the type from getItemAt (0 for a category, 1 for a product), and it is
            // the value click listeners receive as position.
            position = content.second;
            JSONArray displayItems = content.first.optJSONArray("display");
            this.item = shopItem;

            // An item's own "display" array takes precedence. Without one, categories get a name
            // header and products get their main fields.
            if (displayItems==null){
                if (position==0){
                    displayItems = ShopFieldBuilder.buildHeaderFields(shopItem);
                }else{
                    displayItems = ShopFieldBuilder.buildMainFields(shopItem);
                }
            }

            /**
             * Expand dynamic elements
             */
            displayItems = ShopFieldBuilder.expandDetailItems(context, displayItems, shopItem);
            itemAdapter.setDisplayData(shopItem, displayItems);
        }
    }
    /**
     * Constructor with empty data
     */
    public ShopAdapter() {
        // Creates a view pool that is not kept
        new RecyclerView.RecycledViewPool();
    }
    /**
     * Fetched lazily. If getInstance throws, the method returns null and the next call tries
     * again.
     */
    private MerchantLogoCache getLogoDownloader(Context context){
        if (logoDownloader==null){
            Log.w("ShopAdapter", "MerchantLogoDownloader is not created, creating...");
            try {
                logoDownloader = MerchantLogoCache.getInstance(context);
            }catch(Exception ex ){

            }
        }
        return logoDownloader;
    }
    /**
     * Maps a flat position to a category or product. Example: with 3 categories and 5 products,
     * position 4 gives product index 1 with type 1. On failure the item is null and type stays 0
     * unless the product lookup already succeeded.
     */
    public Pair<JSONObject, Integer> getItemAt(int position){
        // Returns the object corresponding to index
        int type = 0;
        JSONObject item = null;
        try {
            int categoryCount = filteredCategories == null ? 0 : filteredCategories.length();
            if (position >= categoryCount) {
                position = position - categoryCount;
                item = filteredProducts.getJSONObject(position);
                type = 1;
            } else {
                item = filteredCategories.getJSONObject(position);
            }
        }catch(Exception ex){
            Log.e("ShopAdapter","could not get object with pos"+position);
        }
        return new Pair<>(item, Integer.valueOf(type));
    }
    /**
     * Called by RecyclerView to display the data at the specified position in the ViewHolder
     *
     * @param holder ViewHolder containing the components to bind data to
     * @param position Position of the item in the data set
     */
    @Override
    public void onBindViewHolder(ShopViewHolder holder, int position)
    {
        // Until setCatalog or navigateTo has filtered the lists, the unfiltered arrays are shown.
        if (filteredProducts==null) {
            filteredProducts = products;
        }
        if (filteredCategories==null)
            filteredCategories=categories;
        // Retrieve data from ListData at the position and bind it to the ViewHolder
        Pair<JSONObject, Integer> content = getItemAt(position);
        holder.bind(content);
    }

    /**
     * Called by RecyclerView to create a new ViewHolder with UI components to display data
     *
     * @param parent ViewGroup parent (RecyclerView) that will contain the ViewHolder view
     * @param viewType The view type of the new ViewHolder (for handling multiple view types in ListAdapter)
     * @return A new instance of ShopViewHolder
     */
    @Override
    public ShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate an XML layout resource to create a new view for the ViewHolder
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ShopViewHolder(view);
    }

    /**
     * Returns the total number of items in the ListAdapter
     *
     * @return Total number of items in the data set
     */
    @Override
    public int getItemCount() {
        // Returns the number of items in the ListData
        int count = 0;
        // A null array counts as zero items, for example when the catalog lacks the key.
        if (filteredProducts!=null){
            count+= filteredProducts.length();
        }
        if (filteredCategories!=null){
            count+= filteredCategories.length();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position)
    {
        Pair<JSONObject, Integer> content = getItemAt(position);
        int type = content.second;
        // Returns a layout resource id, which onCreateViewHolder inflates directly. Every row uses
        // the category layout.
        return R.layout.list_item_shop_category;

        }
    /**
     * Uses the same monitor as setCatalog and refreshFilteredLists. An unknown target keeps the
     * current path and still refreshes the lists, and null is returned.
     */
    public JSONObject navigateTo(String target){
        synchronized (this) {
            JSONObject newCategory = JsonHelper.findById(target, categories);
            if (newCategory != null) {
                currentPath = target;
            }
            refreshFilteredLists();
            return newCategory;
        }
    }
    /**
     * Passed to expandDetailItems during bind, so set it before the first bind.
     */
    public void setContext(Context context){
        this.context = context;
    }
    /**
     * Sets the click listener for the ShopAdapter
     *
     * @param listener The listener to be triggered on item click
     */
    public void setItemClickListener(ShopClickListener listener)
    {
        this.itemClickListener = listener;
    }
    /**
     * Keeps the products in currentPath's category and the categories whose parent is currentPath,
     * then redraws every row.
     */
    public void refreshFilteredLists(){
        synchronized (this) {
            filteredProducts = JsonHelper.filterByCategory(currentPath, products);
            filteredCategories = JsonHelper.filterByParent(currentPath, categories);
            notifyDataSetChanged();
        }
    }
    /**
     * A missing "category" or "product" key leaves that array null, which is counted as empty.
     */
    public synchronized void setCatalog(JSONObject catalog){
        this.categories = catalog.optJSONArray("category");
        this.products = catalog.optJSONArray("product");
        refreshFilteredLists();
    }

}
