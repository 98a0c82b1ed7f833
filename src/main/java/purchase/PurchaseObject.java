package purchase;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.PaymentAccount;
import app.model.Product2;

/**
 * What the shop offers for one purchase: the shop products answered for the requested ids (the
 * first one is the main product), the payment account to pay with, the product the user selected
 * and when the prices must be asked again. Passed between screens as the "PURCHASEOBJECT" extra.
 */
public class PurchaseObject implements Serializable {
    private Product2 product;
    private ArrayList<Product2> products = new ArrayList<>();
    private Product2 selectedProduct;
    private PaymentAccount paymentMethod;
    private long validUntil;
    private String variantId = "";
    private String ticket;

    public PurchaseObject(ArrayList<Product2> products, PaymentAccount paymentMethod, long validUntil) {
        if (products != null) {
            this.products = products;
        }
        this.product = this.products.isEmpty() ? null : this.products.get(0);
        // the main product is the selection until a variant is chosen
        this.selectedProduct = this.product;
        this.paymentMethod = paymentMethod;
        this.validUntil = validUntil;
    }

    public Product2 getProduct() {
        return product;
    }

    public void setProduct(Product2 product) {
        this.product = product;
    }

    public ArrayList<Product2> getProducts() {
        return products;
    }

    /** The products that can be bought. */
    public ArrayList<Product2> getItems() {
        return products;
    }

    public Product2 getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(Product2 selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public PaymentAccount getPaymentMethod() {
        return paymentMethod;
    }

    public long getValidUntil() {
        return validUntil;
    }

    public String getVariantId() {
        return variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }
}
