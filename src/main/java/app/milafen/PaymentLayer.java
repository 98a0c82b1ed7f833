/*
 * Configures the payment SDK at startup. initialize loads the asset configuration, builds a
 * user-agent string, sets up the shared WalletSdk with context, languages and API URL, starts
 * LocationFinder, and passes the SDK's region to initWithRegion. initWithRegion loads the
 * properties for that region and reconfigures the SDK and the tracker region only when the shop
 * settings change. initialize is synchronized, but the public initWithRegion is not.
 */
package app.milafen;

import android.content.Context;
import android.util.Log;

import app.account.AppInfo;
import app.account.WalletSdk;
import app.api.HttpApiTask;
import config.FeatureFlags;
import app.security.LocationFinder;
import app.startup.TrackerHub;
import app.util.AssetsPropertyReader;

import java.util.ArrayList;
import java.util.Properties;

public class PaymentLayer {

	public static synchronized void initialize(Context context) {
		// With a null context, the method logs and returns before touching any singleton.
		if (context == null) {
			Log.e("PaymentLayer", "context null!");
			return;
		}
		// The asset reader and setContext receive the application context. WalletSdk.initialize
		// and LocationFinder.init receive the context exactly as passed in.
		Context appContext = context.getApplicationContext();

		AssetsPropertyReader.getInstance().loadConfig(
				appContext.getAssets(),
				"foli-**.properties",
				"foli-eu.properties");

		String USER_AGENT = String.format("%s/%s (Android/%s)", "TransitApp", "3.2.4", AppInfo.PLATFORM);

        WalletSdk.getInstance().setContext(appContext);
        final ArrayList<String> applanguages = FeatureFlags.getInstance().getStringList("APP_LANGUAGES");

        WalletSdk.getInstance().initialize(context, USER_AGENT, applanguages);
        HttpApiTask.setAuthToken(USER_AGENT);

        // The URL is read after loadConfig, so the configuration must be loaded before this point.
        final String apiUrl = AssetsPropertyReader.getInstance().getApiUrl();
        new StringBuilder().append("url is : ").append(apiUrl);
        WalletSdk.getInstance().setApiUrl(apiUrl);
        LocationFinder.getInstance().init(context);

        String region = WalletSdk.getInstance().getRegion();

        // A null or empty region is normalized to "", so initWithRegion always receives a non-null
        // string.
        if (region != null && region.length() > 0) {
            new StringBuilder().append("initPayment. Region is ").append(region);
        } else {
            region = "";
        }


		initWithRegion(appContext, region);
	}

    public static void initWithRegion(Context context, String region) {
        Context appContext = context.getApplicationContext();
        new StringBuilder().append("initPaymentWithRegion ").append(region);
        // Falls back to the properties the reader already holds when the region file yields none.
        // If both are null, the method logs an error and returns.
        Properties props = AssetsPropertyReader.getInstance().loadPropertiesFile(appContext.getAssets(), region);
        if (props == null)
            props = AssetsPropertyReader.getInstance().getProperties();
        if (props == null) {
            Log.e("PaymentLayer", "ERROR Initialized Payment. properties is null !");
            return;
        }
        AssetsPropertyReader.getInstance().logProperties(props);
        String apiUrl = props.getProperty("api_url");
        String shopId = props.getProperty("shop_id");
        String shopPassword = props.getProperty("shop_password");
        // Reconfigures when the shop id, base URL or password differs from the current values.
        // If all three match, the client and tracker region stay unchanged.
        if (!WalletSdk.getInstance().getShopId().equals(shopId) || !WalletSdk.getInstance().getBaseUrl().equals(apiUrl) || !WalletSdk.getInstance().getShopPassword().equals(shopPassword)) {
            final String accountRegion = props.getProperty("region");
            new StringBuilder().append("calling initPayment with url: ").append(apiUrl).append(" shopid : ").append(shopId).append(" password: ").append(shopPassword);
            WalletSdk.getInstance().configure(apiUrl, shopId, shopPassword);
            TrackerHub.getInstance().setRegion(accountRegion);
        }
    }

}
