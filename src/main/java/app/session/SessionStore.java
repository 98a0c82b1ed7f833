package app.session;

import java.util.ArrayList;
import java.util.List;

import app.account.WalletSdk;
import app.model.ApiResponse;
import app.model.ProductList;
import app.security.RequestTimeouts;
import purchase.PurchaseObject;

/**
 * Loads purchase objects: the shop products for a list of product ids with their payment display
 * (consumershopproduct), joined with the consumer's payment account.
 */
public class SessionStore {

    /** Called with the purchase object (null when none) and the response. */
    public interface PurchaseCallback {
        boolean onPurchaseObject(PurchaseObject purchaseObject, ApiResponse response);
    }

    public void fetchProducts(List<String> productIds, PurchaseCallback callback) {
        WalletSdk.getInstance().queryShopProductsWithPayment(null, productIds, response -> {
            PurchaseObject purchaseObject = null;
            if (response != null && response.isAccepted()) {
                ProductList products = response.getTypedData(ProductList.class);
                long validUntil = response.getLongTimestamp()
                        + RequestTimeouts.getInstance().getTimeout("consumershopproduct");
                purchaseObject = new PurchaseObject(products != null ? new ArrayList<>(products) : null,
                        WalletSdk.getInstance().getConsumerAccount(), validUntil);
            }
            return callback.onPurchaseObject(purchaseObject, response);
        });
    }
}
