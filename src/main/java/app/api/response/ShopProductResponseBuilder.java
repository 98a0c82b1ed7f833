package app.api.response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Product2;
import app.model.ProductList;

/**
 * consumershopproduct: every object of the "product" array becomes a Product2.
 */
public class ShopProductResponseBuilder extends JsonResponseBuilder<ProductList> {
    @Override
    public ProductList parse(JSONObject json) {
        ProductList products = new ProductList();
        JSONArray array = json.optJSONArray("product");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject product = array.optJSONObject(i);
                if (product != null) {
                    products.add(Product2.fromJson(product));
                }
            }
        }
        return products;
    }
}
