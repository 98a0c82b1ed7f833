/*
 * Gives fragments empty defaults for loading, refresh, data-loss and transaction hooks, so a
 * subclass overrides only what it needs; its only state is a position index.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import androidx.fragment.app.Fragment;

import app.model.BoughtProduct;
import app.model.PaymentOptions;

/** Common base for fragments */
public abstract class BaseFragment extends Fragment {

    private int position;

    public void updateLoadingBar() {}

    public void releaseResources() {}

    public int getPosition() {
        return position;
    }

    /** Create a new product for this fragment */
    public BoughtProduct createTransaction() {
        // The default is a plain BoughtProduct; subclasses may return a specific kind.
        return new BoughtProduct();
    }

    public void onDataLost() {}

    public boolean hasPendingUpdate() {
        // Defaults to no pending update, so callers can skip this fragment.
        return false;
    }

    public synchronized void refresh() {}

    public void onRefresh() {}

    public void setLoading(boolean loading) { }

    public void onRefreshed(boolean success, int dataVersion) {
    }

    public void setPosition(int position) {
        this.position = position;
    }

    void setListener(Listener listener) {}

    public void onTransactionsLoaded(PaymentOptions paymentOptions) {
    }

    /** A simple listener with a single done callback */
    public interface Listener {
        void onDone();
    }
}
