/*
 * Serializable holder for one group of bought products, with its id, code, texts, status and
 * timestamp. PaymentOptions.setGroups flattens the products of each group into one list, and
 * findGroup looks groups up by id.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ProductGroup implements Serializable {
    private String id;
    private String code;
    private String title;
    private String subtitle;
    private String hint;
    private String status;
    private long timestamp;
    /**
     * Null until setProducts is called; PaymentOptions.setGroups passes it to addAll, which throws
     * on null.
     */
    private ArrayList<BoughtProduct> products;

    public ProductGroup() {
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getHint() {
        return hint;
    }

    public ArrayList<BoughtProduct> getProducts() {
        return products;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True only for the exact, case-sensitive status "accept"; a null status gives false.
     */
    public boolean isAccepted() {
        return "accept".equals(status);
    }

    // ------------------------------------------------------------------------

    public void setIconUrl(String iconUrl) {
    }

    public void setColor(String color) {
    }

    public void setWeight(double weight) {
    }

    public void setTooltip(String tooltip) {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Keeps the caller's list. Later changes to it show in getProducts but not in a list
     * PaymentOptions has already flattened with addAll.
     */
    public void setProducts(ArrayList<BoughtProduct> products) {
        this.products = products;
    }

    public void setNote(String note) {
    }

    public void setAction(String action) {
    }

    public void setDetail(String detail) {
    }

    public void setFooter(String footer) {
    }
}
