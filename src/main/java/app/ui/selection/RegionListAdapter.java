package app.ui.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Properties;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.adapters.RegionSelectLayout;

/**
 * Adapter for the list of regions.
 */
public class RegionListAdapter extends BaseAdapter {

    /**
     * The list is kept, not copied, so later changes to it show once the adapter is notified.
     */
    private final ArrayList<Properties> regions;
    private final LayoutInflater inflater;
    private final Properties currentRegion;
    /**
     * Compared by reference in getView, so these must be the same instances as in the list. An
     * equal copy is not highlighted.
     */
    private final Properties selectedRegion;

    /**
     * The adapters constructor needs the context to instantiate the layout inflater,
     * and the list of regions to be displayed.
     *
     * @param context the application context, to instantiate the layout inflater
     * @param data the list of regions to display.
     * @param selectedRegion the region shown as selected
     * @param currentRegion the region shown as current
     */
    public RegionListAdapter(Context context,
                             ArrayList<Properties> data,
                             Properties selectedRegion,
                             Properties currentRegion) {
        this.regions = data;
        this.inflater = LayoutInflater.from(context);
        this.selectedRegion = selectedRegion;
        this.currentRegion = currentRegion;
    }

    /**
     * The data for a the view produced by this adapter.
     * @param position the position in the ListView
     * @return the item data
     */
    @Override
    public Properties getItem(int position) {
        return this.regions.get(position);
    }

    /**
     * The size of the data.
     * @return the number of items, or size of the collection, (ArrayList in this case),
     *         that contains the data that this adapter copies into the different views.
     */
    @Override
    public int getCount() {
        // regions must not be null.
        return this.regions.size();
    }

    /**
     * The data are not organized in a database, so we simply assign the position as an ID.
     * @param position the position in the ListView
     * @return the adapter item position in the data.
     */
    @Override
    public long getItemId(int position) {
        // IDs are positions, so they are not stable if the list is reordered.
        return position;
    }

    /**
     * This method is called by the ListView, necessary to render the list.
     * @param position   The position of the item within the adapter's data set of the
     *                   item whose view we want.
     * @param convertView The old view to reuse, if possible. Note: It is assumed that you
     *                    only reuse Views of the same layout that you inflated here.
     *                    Note: You should check that this view is non-null and of an appropriate
     *                    type before using. If it is not possible to convert this view to display
     *                    the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return a view for 1 row in the list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse old views as often as possible, to limit heap activity.
        RegionSelectLayout view = (RegionSelectLayout) convertView;
        // convertView is cast to RegionSelectLayout. This holds because the adapter has a single
        // row layout.
        if (view == null) {
            LayoutInflater inflater = this.inflater;
            view = (RegionSelectLayout) inflater.inflate(R.layout.list_item_region, parent, false);
        }

        Properties region = getItem(position);
        // Reference equality marks the selected and current rows.
        view.showRegion(region, region == this.selectedRegion, region == this.currentRegion);
        return view;
    }
}
