package app.util;

import android.content.Intent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Pull to refresh for the ticket list: a downward pull of at least a quarter of the list's height,
 * made while the list is at its top, asks for the tickets again without the cache (the refresh
 * broadcast that the main screen handles).
 */
public class RecyclerSwipeHelper extends RecyclerView.SimpleOnItemTouchListener {
    private RecyclerView recyclerView;
    private float startY = -1;

    public void attachTo(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = rv.canScrollVertically(-1) ? -1 : e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (startY >= 0 && e.getY() - startY >= rv.getHeight() / 4f && !rv.canScrollVertically(-1)) {
                    requestRefresh();
                }
                startY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                break;
        }
        return false;
    }

    private void requestRefresh() {
        Intent intent = new Intent("ProductsListFragment.ACTION_ON_REFRESH_TICKET");
        intent.putExtra("ProductsListFragment.CACHE_POLICY_ID", "force_skip_cache");
        intent.putExtra("ProductsListFragment.REFRESH_VIEW_ID", true);
        LocalBroadcastManager.getInstance(recyclerView.getContext()).sendBroadcast(intent);
    }
}
