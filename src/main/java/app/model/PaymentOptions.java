/*
 * Holds the product groups offered for a payment and a flattened list of all their products,
 * rebuilt each time the groups are set. findGroup, getProducts and setGroups synchronize on the
 * instance, so readers see either the old or the new groups together with their matching products.
 */
package app.model;

import app.security.TimeProvider;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentOptions implements Serializable {
    private String id = "";
    private ArrayList<BoughtProduct> products;
    private ArrayList<ProductGroup> groups;
    private long timestamp;


    /**
     * Returns the first group whose id equals the given one. A null or empty id, or a missing
     * list, gives null; groups that are null or have a null id are skipped.
     */
    public synchronized ProductGroup findGroup(String id) {
        if (id == null || id.isEmpty()) return null;
        if (this.groups == null) {
            return null;
        }

        for (ProductGroup pg : this.groups) {
            if (pg == null) {
                continue;
            }

            String pgId = pg.getId();
            if (pgId == null) {
                continue;
            }

            if (pgId.equals(id)) {
                return pg;
            }
        }

        return null;
    }

    public String getId() {
        return id;
    }

    /**
     * Before setGroups runs, this returns a fresh empty list instead of null.
     */
    public synchronized ArrayList<BoughtProduct> getProducts() {
        if (this.groups == null) {
            return new ArrayList<>();
        }
        return products;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on id.
        if (this == obj) return true;
        if (obj == null) return false;

        if (obj instanceof PaymentOptions) {
            return this.getId().equals(((PaymentOptions) obj).getId());
        }

        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

    // ------------------------------------------------------------------------

    public void setId(String id) {
        this.id = id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;

        TimeProvider.getInstance().getCurrentTime();
    }

    public synchronized void setGroups(ArrayList<ProductGroup> groups) {
        this.groups = groups;

        products = new ArrayList<>();

        // A null groups list, a null group or a group without products throws NullPointerException
        // here, after groups has already been replaced.
        for (ProductGroup pg : this.groups) {
            products.addAll(pg.getProducts());
        }
    }
}
