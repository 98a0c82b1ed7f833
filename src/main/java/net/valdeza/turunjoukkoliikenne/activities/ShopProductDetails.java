/*
 * Shows one shop product: the launching intent carries it as a JSON string in the "Product" extra,
 * and onCreate parses that string and passes the result to the details fragment declared in the
 * layout.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.util.LocaleHelper;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.fragments.ShopProductDetailsFragment;

import org.json.JSONObject;

public class ShopProductDetails extends AppCompatActivity
{
    private JSONObject productJson=null;


    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context with LocaleHelper before the activity uses it, so its resources
        // follow the app's chosen locale.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    public void onBackClick(View view)
    {
        // Layout click handler for the back button, routed to the normal back behavior.
        onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_product_details);

        // Looked up by id in the layout inflated just above, so setContentView must come first.
        ShopProductDetailsFragment details = (ShopProductDetailsFragment) getSupportFragmentManager().findFragmentById(R.id.shopdetailsfragment);

        try
        {
            Intent intent=getIntent();
            Bundle extras=intent.getExtras();

            String productStr = extras.getString("Product", "");
            // If the extras or the string are missing or not valid JSON, the exception is logged
            // below and productJson stays null.
            productJson=new JSONObject(productStr);
        }
        catch (Exception exc)
        {
            Log.e("ShopDetailActivity","error when parsing product!",exc);
        }
        // Called even when parsing failed, in which case the fragment receives null.
        details.setProduct(productJson);

    }

}
