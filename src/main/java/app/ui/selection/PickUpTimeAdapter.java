package app.ui.selection;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import app.util.FormatUtils;
import app.util.TimeSelectListener;

import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.adapters.PickUpTimeLayout;

/**
 * Adapter for the list of pickup times
 */
public class PickUpTimeAdapter extends BaseAdapter {

    /**
     * Milliseconds since the epoch, as DateUtils.isToday expects.
     */
    private final List<Long> times;
    private final LayoutInflater inflater;
    private final TimeSelectListener listener;

    /**
     * The adapters constructor needs the context to instantiate the layout inflater,
     * and the list of times to be displayed.
     *
     * @param context the application context, to instantiate the layout inflater
     * @param data the list of pickup times to display.
     * @param listener notified with the position of the selected time
     */
    public PickUpTimeAdapter(Context context, List<Long> data, TimeSelectListener listener) {
        // data may be null, and the list is then empty.
        this.times = data;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * The data for a the view produced by this adapter.
     * @param position the position in the ListView
     * @return the item data
     */
    @Override
    public Long getItem(int position) {
        return this.times.get(position);
    }

    /**
     * The size of the data.
     * @return the number of items in the collection that contains the data
     *         that this adapter copies into the different views, or 0 if there is none.
     */
    @Override
    public int getCount() {
        // A null list renders no rows, so getItem is never called for it.
        return this.times != null ? this.times.size() : 0;
    }

    /**
     * Create a pseudo id, in this case, just return the position.
     * The pickup times are not organized in a database,
     * so we simply assign the position as an ID.
     *
     * @param position the position in the ListView
     * @return the adapter item position in the data.
     */
    @Override
    public long getItemId(int position) {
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
        PickUpTimeLayout view = (PickUpTimeLayout) convertView;
        if (view == null) {
            LayoutInflater inflater = this.inflater;
            view = (PickUpTimeLayout) inflater.inflate(R.layout.list_item_pickup_time, parent, false);
        }

        // Unboxing throws if the list holds a null element.
        long data = getItem(position);

        String dateTime24 = FormatUtils.formatDateTime24(view.getContext(), data);
        // Times today show only the clock time, in the device's 12- or 24-hour setting. Other days
        // show the full 24-hour date and time.
        String dateTime = DateUtils.isToday(data) ? DateFormat.getTimeFormat(view.getContext()).format(data) : dateTime24;

        Button selectBtn = view.findViewById(R.id.selectBtn);
        // The position is stored on the button because recycled rows reuse it. onTimeClick reads
        // the tag at click time, and rebinding replaces the earlier listener.
        selectBtn.setTag(position);
        selectBtn.setOnClickListener(v -> onTimeClick(v));

        view.setPickUpTime(dateTime);
        return view;
    }

    private void onTimeClick(View v) {
        if (this.listener != null) {
            // The listener gets the position, not the time. getItem maps it back.
            this.listener.onTimeSelected((Integer) v.getTag());
        }
    }
}
