package app.model;

import java.io.Serializable;

/**
 * Parsed consumerpayment reply.
 */
public class PaymentDetails implements Serializable {
    private long timestamp;
    private double amount;
    private String currency;
    private String shopId;
    private String orderId;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
