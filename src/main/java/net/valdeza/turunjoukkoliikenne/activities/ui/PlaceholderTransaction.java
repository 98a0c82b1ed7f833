/*
 * A BoughtProduct with a fixed JSON service code of type placeholder that is valid at every
 * timestamp.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui;

import app.model.BoughtProduct;

class PlaceholderTransaction extends BoughtProduct {

    @Override
    public String getServiceCode() {
        return "[{ \"type\" : \"placeholder\" }]";
    }

    @Override
    public boolean isValidAt(long timestamp) {
        return true;
    }
}
