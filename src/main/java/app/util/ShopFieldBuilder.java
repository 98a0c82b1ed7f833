/*
 * Builds JSON field descriptors for a shop product detail screen, as objects with type, value,
 * style, icon and link keys, and launches map and link intents. expandDetailItems walks a list of
 * items. It replaces each "shopdetails" placeholder with the image, bus-name heading, price,
 * purchase and icon-set fields built from the shop JSON, and each "infodetails" placeholder with
 * the icon-set fields; all other items pass through unchanged. A JSONException inside a builder is
 * logged, and the partly built or null result is returned.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.security.JsonHelper;

public class ShopFieldBuilder {

    /**
     * Returns a new array in the original order. Every element of items must be a JSON object,
     * because optString is called on it directly. Icon-set fields are built from the shop object,
     * not from the placeholder item.
     */
    public static JSONArray expandDetailItems(Context appContext, JSONArray items, JSONObject shop) {
        JSONArray newArr = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String type = item.optString("type", "");
            if (type.equals("shopdetails")) {
                JSONObject imageField = buildImageField(item, shop);
                JSONObject heading = buildBusNameField(item, shop);
                JSONObject priceField = buildPriceField(item, shop);
                JsonHelper.getAmount(shop);
                JSONArray purchaseField = buildPurchaseHeading(appContext, item, shop);
                JSONArray iconSetFields = buildIconSetFields(appContext, items, shop);

                newArr.put(imageField);
                newArr.put(heading);
                newArr.put(priceField);
                appendAll(newArr, purchaseField);
                appendAll(newArr, iconSetFields);
            } else if (type.equals("infodetails")) {
                appendAll(newArr, buildIconSetFields(appContext, items, shop));
            } else {
                newArr.put(item);
            }
        }

        return newArr;
    }

    /**
     * Copies the elements of toAdd, in order, onto the end of newArr.
     */
    private static void appendAll(JSONArray newArr, JSONArray toAdd) {
        try {
            for (int i = 0; i < toAdd.length(); i++) {
                newArr.put(toAdd.get(i));
            }
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception  appeding arrays!", e);
        }
    }

    /**
     * Returns a single heading1 text field with the shop name (empty if missing), an "about" left
     * icon and a forward-arrow right icon.
     */
    public static JSONArray buildHeaderFields(JSONObject shop) {
        JSONArray fields = new JSONArray();

        String title = shop.optString("name", "");

        try {
            JSONObject heading = new JSONObject();
            heading.put("type", "text");
            heading.put("value", title);
            heading.put("style", "heading1");

            JSONObject leftIcon = new JSONObject();
            leftIcon.put("value", "about");
            JSONObject rightIcon = new JSONObject();
            rightIcon.put("value", "ic_arrow_forward");
            heading.put("icon-left", leftIcon);
            heading.put("icon-right", rightIcon);
            fields.put(heading);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fields;
    }

    /**
     * A buyable shop gives one button linked to "buy". Otherwise the method first adds a heading2
     * message for the reason, then a button only for travel-card reasons (linked to "travelcard")
     * or "require_address" (linked to "usersettings"); the heading object is shared by these two
     * cases. The early return means the final put runs only for buyable shops. For example,
     * "require_address" gives [message, settings button].
     */
    public static JSONArray buildPurchaseHeading(Context appContext, JSONObject item, JSONObject shop) {
        JSONArray fields = new JSONArray();

        try {
            boolean purchaseable = shop.optBoolean("buyable", false);
            String reason = shop.optString("buyable_reason", "");

            JSONObject heading = new JSONObject();
            heading.put("type", "text");

            if(purchaseable) {
                String txt = appContext.getString(R.string.buy_button_title);
                heading.put("style", "button");
                heading.put("value", txt);
                JSONObject link = new JSONObject();
                link.put("type", "buy");
                heading.put("link", link);
            }
            else {
                heading.put("style", "heading2");
                JSONObject link = new JSONObject();
                String text = getPurchaseMessage(reason, appContext);
                JSONObject reasonItem = new JSONObject();
                reasonItem.put("type", "text");
                reasonItem.put("style", "heading2");
                reasonItem.put("value", text);
                heading.put("link", link);

                fields.put(reasonItem);

                if(reason.startsWith("require_travelcard_")) {
                    link = new JSONObject();
                    heading.put("style", "button");
                    link.put("type", "travelcard");
                    heading.put("link", link);
                    heading.put("value", appContext.getString(R.string.add_travel_card_title));
                    fields.put(heading);
                }

                if(reason.equals("require_address")) {
                    link = new JSONObject();
                    heading.put("style", "button");
                    link.put("type", "usersettings");
                    heading.put("link",link);
                    heading.put("value", appContext.getString(R.string.user_settings));
                    fields.put(heading);
                }

                return fields;
            }

            fields.put(heading);
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception when creating heading field!", e);
        }

        return fields;
    }

    /**
     * optString returns "" for a missing key, so no description gives null; otherwise the result
     * is an info field with the "about" icon.
     */
    public static JSONObject buildDescriptionField(JSONObject shop) {
        String desc = shop.optString("description");

        if(desc == null || desc.isEmpty())
            return null;

        return buildInfoField(desc, "about");
    }

    /**
     * The object carries only the type "price"; neither argument is read.
     */
    public static JSONObject buildPriceField(JSONObject purchaseField, JSONObject reasonField) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("type", "price");
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception when creating heading field!", e);
        }

        return obj;
    }

    /**
     * The heading text comes from the second argument's "name", with a local bus icon on the left.
     */
    public static JSONObject buildBusNameField(JSONObject purchaseField, JSONObject reasonField) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();

            String title = reasonField.optString("name", "");
            obj.put("type", "text");
            obj.put("value", title);
            obj.put("style", "heading1");

            JSONObject icon = new JSONObject();
            icon.put("content-type", "localfile");
            icon.put("value","ic_directions_bus");
            obj.put("icon-left", icon);
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception when creating heading field!", e);
        }

        return obj;
    }

    /**
     * Prefers the item's own "image" object, which is changed in place by adding a type key and
     * then returned. Otherwise it builds a secured remote image keyed "product:" plus the shop id,
     * or the local default image when the id is null or empty.
     */
    public static JSONObject buildImageField(JSONObject purchaseField, JSONObject reasonField) {
        JSONObject obj = null;
        try {
            if (purchaseField != null) {
                JSONObject imgInfo = purchaseField.optJSONObject("image");
                if (imgInfo != null) {
                    imgInfo.put("type", "image");
                    obj = imgInfo;
                }
            }

            if (obj == null) {
                String merchantId = JsonHelper.getId(reasonField);
                if (merchantId != null && !merchantId.isEmpty()) {
                    obj = new JSONObject();
                    obj.put("type", "image");
                    obj.put("content-type", "x-consumergetfile");
                    obj.put("value", "product:" + merchantId);
                    obj.put("style", "security");
                } else {
                    obj = new JSONObject();
                    obj.put("type", "image");
                    obj.put("content-type", "localfile");
                    obj.put("value", "purchase-default-image");
                }
            }
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception when creating image field!", e);
        }
        return obj;
    }

    /**
     * Builds an info-styled text field with a local-file left icon. Description, validity,
     * date-range and start-count entries all use it.
     */
    public static JSONObject buildInfoField(String text, String icon) {
        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("type", "text");
            obj.put("value", text);
            obj.put("style", "info");
            JSONObject iconObj = new JSONObject();
            iconObj.put("content-type", "localfile");
            iconObj.put("value", icon);
            obj.put("icon-left", iconObj);
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception when creating description field!", e);
        }

        return obj;
    }

    /**
     * The result is an optional description followed by one iconset object, which is added even
     * when it is empty. Its values array is filled after it has been put into obj; this works
     * because the object keeps a reference to the array. Validity adds a duration entry, e.g. 7200
     * s -> "2" plus the hours unit. Combo products add an effective-validity duration and a
     * max-starts count, each only when it is positive.
     */
    public static JSONArray buildIconSetFields(Context appContext, JSONArray items, JSONObject reasonField) {
        JSONArray result = new JSONArray();

        JSONObject descObject = buildDescriptionField(reasonField);
        if(descObject != null)
            result.put(descObject);

        try {
            JSONObject obj = new JSONObject();
            obj.put("type", "iconset");

            JSONArray iconArray = new JSONArray();
            obj.put("values", iconArray);

            result.put(obj);

            long validity = JsonHelper.getValiditySeconds(reasonField);
            if(validity > 0) {
                JSONObject item = buildInfoField(FormatUtils.formatDuration(appContext, validity), "validity");
                iconArray.put(item);
            }

            boolean axistpassConcent = JsonHelper.hasCombo(reasonField);
            if(axistpassConcent) {
                long limitFrom = JsonHelper.getEffectiveValiditySeconds(reasonField);
                if(limitFrom > 0) {
                    JSONObject item = buildInfoField(FormatUtils.formatDuration(appContext, limitFrom), "ic_date_range");
                    iconArray.put(item);
                }

                long limit = JsonHelper.getComboMaxStarts(reasonField);
                if(limit > 0) {
                    JSONObject item = buildInfoField(Long.toString(limit), "ic_replay");
                    iconArray.put(item);
                }
            }
        } catch (JSONException e) {
            Log.e("ContentValues", "Exception when creating description field!", e);
        }

        return result;
    }

    /**
     * First tries a navigation intent restricted to the Google Maps package. If nothing resolves
     * it, the method falls back to a generic geo: URI, and logs when no app can handle that
     * either.
     */
    public static void openMaps(Activity appContext, JSONObject item) {
        String lat = item.optString("latitude");
        String lon = item.optString("longitude");
        if(lat != null && lon != null) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lon);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(appContext.getPackageManager()) != null) {
                appContext.startActivity(mapIntent);
            }
            else {
                Uri locationUri =  Uri.parse("geo:"+lat+","+lon);
                Intent intent = new Intent(Intent.ACTION_VIEW, locationUri);
                try {
                    appContext.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("ContentValues", "No app to show the location", e);
                }
            }
        }
    }

    /**
     * Starts the view intent only when some activity resolves the URI; otherwise nothing happens.
     */
    public static void openLink(Activity appContext, JSONObject link) {
        String data = link.optString("value");
        if(data != null) {
            Uri webpage = Uri.parse(data);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            if (webIntent.resolveActivity(appContext.getPackageManager()) != null) {
                appContext.startActivity(webIntent);
            }
        }
    }

    /**
     * Returns a single "basic-main" placeholder; the shop name read here is not added to the
     * field.
     */
    public static JSONArray buildMainFields(JSONObject reasonField) {
        JSONArray fields = new JSONArray();

        String title = reasonField.optString("name", "");

        try {
            JSONObject heading = new JSONObject();
            heading.put("type", "basic-main");
            fields.put(heading);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fields;
    }

    /**
     * Returns a single "shopdetails" placeholder, the type that expandDetailItems later expands.
     */
    public static JSONArray buildShopDetailsField(JSONObject purchaseField) {
        JSONArray fields = new JSONArray();

        try {
            JSONObject heading = new JSONObject();
            heading.put("type", "shopdetails");
            fields.put(heading);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return fields;
    }

    /**
     * Maps reason codes to string resources. Every "require_travelcard_" prefix shares one
     * message, and an unknown reason falls back to the generic not-available text. reason must be
     * non-null.
     */
    public static String getPurchaseMessage(String reason, Context context) {
        int res = R.string.product_not_available_for_purchase;

        if (reason.equals("require_real_user")) {
            res = R.string.require_real_user;
        } else if (reason.startsWith("require_travelcard_")) {
            res = R.string.product_requires_travelcard;
        } else if (reason.equals("emailverify_pending")) {
            res = R.string.common_emailverify_pending;
        } else if (reason.equals("require_address")) {
            res = R.string.require_address;
        } else if (reason.equals("require_app_update")) {
            res = R.string.require_app_update;
        }
        else if (reason.equals("not_buyable_now")) {
            res = R.string.not_buyable_now;
        }
        else if (reason.equals("too_many_active")) {
            res = R.string.too_many_active;
        }
        else if (reason.equals("out_of_stock")) {
            res = R.string.out_of_stock;
        }

        return context.getString(res);
    }
}
