/*
 * Pairs a Product2 with a count and turns lists of these into the "product" parameter of an
 * ApiRequest. addToRequest also appends each product's locations to the location list the request
 * already holds.
 */
package api.request;

import app.api.response.JsonRequestBuilder;
import app.model.Product2;

import api.form.RequestForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductQuantity implements Serializable {

    private Product2 product;
    
    private int count;
    
    public ProductQuantity() {
    }
    
    public ProductQuantity(Product2 product, int count) {
        this.product = product;
        this.count = count;
    }

    public static void addToRequest(ApiRequest<?> request, List<ProductQuantity> productQuantities) {
        // Replaces any earlier product param. A null list still sends an empty array, because
        // toEntities returns an empty list for it.
        request.putParam("product", new JsonRequestBuilder().toArray(toEntities(productQuantities)));
        // also add locations
        ArrayList<Object> locations = ((ArrayList<Object>) request.getParam("location"));
        if (locations != null && productQuantities != null) {
            for (ProductQuantity pq : productQuantities) {
                locations.addAll(pq.getProduct().getLocations());
            }
        }
    }

    public static ArrayList<Object> toEntities(List<ProductQuantity> productQuantities) {
        ArrayList<Object> entities = new ArrayList<Object>();
        if (productQuantities != null) {
            for (ProductQuantity pq : productQuantities) {
                entities.add(pq.toEntity());
            }
        }
        return entities;
    }

    public int getCount() {
        return count;
    }

    public Product2 getProduct() {
        return product;
    }

    public Object toEntity() {
        RequestForm builder = new JsonRequestBuilder();
        // Each call builds from a new builder, giving an entity that holds the product id and the
        // count.
        synchronized (this) {
            builder.reset();
            builder.put("id", getProduct().getId());
            builder.put("count", getCount());
            return builder.getEntity();
        }
    }
}
