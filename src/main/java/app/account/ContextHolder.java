package app.account;

import android.content.Context;

/**
 * Holds the context WalletSdk was initialized with.
 */
public class ContextHolder {
    private Context context;

    public void set(Context context) {
        this.context = context;
    }

    public Context get() {
        return context;
    }
}
