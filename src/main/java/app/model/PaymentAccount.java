/*
 * Represents a payment account whose identity, for equals and hashCode, is its type and number.
 * The balance is kept only for limited accounts, and hasEnoughBalance checks a charge against it.
 * putAccountParams copies the type and number onto an outgoing ApiRequest.
 */
package app.model;

import api.request.ApiRequest;
import api.request.RequestUtils;

import java.io.Serializable;

public class PaymentAccount extends RequestUtils implements Serializable {

    private String type;
    private boolean limited;
    private double balance = 0;
    private String number;

    private boolean enabled = true;
    private String displayName = "";

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * Defaults to false; only setPrimary changes it.
     */
    private boolean primary = false;

    public PaymentAccount() {
    }

    /**
     * Sets identity only; the balance stays 0 and the account starts enabled and not limited.
     */
    public PaymentAccount(String accountType, String value) {
        this.type = accountType;
        this.number = value;
    }

    @Override
    /**
     * Check if account number and type matches
     *
     * @param other object to compare equality with
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // An account with a null type or number equals only itself. Two accounts of type "card"
        // with number "123" are equal whatever their other fields.
        if (this.type == null || this.number == null || !(other instanceof PaymentAccount)) {
            return false;
        }
        final PaymentAccount otherAccount = (PaymentAccount)other;
        if (this.type.equals(otherAccount.getType()) && this.number.equals(otherAccount.getNumber())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: an account with a null type or number equals only itself.
        if (this.type == null || this.number == null) {
            return System.identityHashCode(this);
        }
        return 31 * this.type.hashCode() + this.number.hashCode();
    }

    /**
     * Put account parameters to a given request
     *
     * @param paymentRequest to set account parameters in
     */
    public void putAccountParams(ApiRequest<?> paymentRequest) {
        // Sent under the keys account_type and account_number.
        RequestUtils.putIfNotNull(paymentRequest, "account_type", getType());
        RequestUtils.putIfNotNull(paymentRequest, "account_number", getNumber());
    }

    private int status;

    public boolean hasEnoughBalance(double value) {
    /*
     * A zero value or an account without a limit always passes.
	 * The balance is only checked if value is non-0 and the account is limited.
	 */
        if (value != 0 && isLimited()) {
            "enoughLeft:".concat(String.valueOf(this.balance)).concat(" value:").concat(String.valueOf(value));
            // Example: a limited account with balance 5 fails for 7 and passes for 5. A value of 0
            // or any unlimited account skips the check.
            if (this.balance < value) {
                // not enough to proceed
                return false;
            }
        }
        return true;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return this.status;
    }

    public double getBalance() {
        return this.balance;
    }

    public String getNumber() {
        return this.number;
    }

    public String getType() {
        return this.type;
    }

    public boolean isLimited() {
        return this.limited;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isPrimary() {
        return this.primary;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setLimited(boolean limited) {
        this.limited = limited;
    }

    @Override
    public String toString() {
        // Falls back to the type, which can be null for an account made with the no-argument
        // constructor.
        if (this.displayName != null && !"".equals(this.displayName)) {
            return displayName;
        }
        return type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Ignored unless the account is already limited, so setLimited(true) must come first;
     * setBalance(10) before it leaves the balance at 0.
     */
    public void setBalance(double balance) {
        if (this.isLimited()) {
            this.balance = balance;
        }

    }

    @SuppressWarnings("EmptyMethod")
    public void setLimit(double data) { }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(String type) {
        this.type = type;
    }
}
