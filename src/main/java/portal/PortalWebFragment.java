/*
 * Decides how URLs loaded in the embedded web view are handled: paths under /shop/n-buy/ start a
 * purchase, listed hosts and legal pages open in an external viewer, and hosts outside the
 * portal's base host are blocked. The base host is parsed from targetUrl, which refresh sets from
 * the wallet SDK's web URL. Starting a purchase sets pendingBack, and onStart later consumes it by
 * stepping the web view back one page; refresh clears it.
 */
package portal;

import app.account.WalletSdk;
import app.ui.WebShopFragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PortalWebFragment extends WebShopFragment {

  /**
   * Set when a purchase starts; cleared by refresh, or by onStart once it has gone back.
   */
  private boolean pendingBack = false;


  /**
   * Returns true for purchases, external opens and foreign hosts; returns false only for URLs on
   * the base host or its subdomains that match neither list.
   */
  @Override
  protected boolean shouldInterceptUrl(String url) {

    String[] whitelistUrls = {
        "vr.fi", 
        "matkahuolto.fi", 
        "onnibus.com", 
        "savonlinja.fi", 
        "pohjolanliikenne.fi",
        "luxexpress.eu",
        "poriexpress.fi",
        "finnair.com",
        "norwegian.com",
        "airlink.fi",
        "karhu.aero",
        "visitfinland.com",
        "retkipaikka.fi",
        "visitsaimaa.fi",
        "visitsavonlinna.fi",
        "visitporvoo.fi",
        "fiskarsvillage.fi",
        "visitjyvaskyla.fi",
        "visitkotkahamina.fi",
        "visitkouvola.fi",
        "visitkeuruu.fi",
        "vedenjakajareitisto.fi",
        "rautalampi.fi",
        "tuukkalantila.com",
        "kaidankiho.com",
        "anttolanhovi.fi",
        "ranuazoo.com",
        "tuuri.fi",
        "meripaivat.com"
    };

    String[] legalUrls = {
        "https://dev.portal.example/content/TermsOfService", "https://dev.portal.example/fi/content/TermsOfService",
        "https://dev.portal.example/en/content/TermsOfService", "https://dev.portal.example/sv/content/TermsOfService",
        "https://www.portal.example/content/TermsOfService", "https://www.portal.example/fi/content/TermsOfService",
        "https://www.portal.example/en/content/TermsOfService", "https://www.portal.example/sv/content/TermsOfService",
        "https://portal.example/content/TermsOfService", "https://portal.example/fi/content/TermsOfService",
        "https://portal.example/en/content/TermsOfService", "https://portal.example/sv/content/TermsOfService",
        "https://www.portal.example/blog"
    };

    boolean isHandled = false;

    // Same monitor as the synchronized refresh, so targetUrl cannot change partway through this
    // decision.
    synchronized (PortalWebFragment.this) {
      // Unparseable URLs give an empty host and path, so they never count as purchases and are
      // blocked unless the base host is also empty.
      String targetHost = parseHost(url);
      String path = parsePath(url);
      String baseHost = parseHost(targetUrl);

      // Handle buying
      if (path.startsWith("/shop/n-buy/")) {
        // The id is the rest of the path, e.g. "/shop/n-buy/42" gives "42"; it may be empty or
        // contain further slashes.
        String productId = path.substring("/shop/n-buy/".length());
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(productId));
        pendingBack = true;
        this.requestPurchase(list);
        isHandled = true;

        // Open listed sites and legal pages externally
      } else {
        boolean isExternal = false;

        for (String host : whitelistUrls) {
          if (isSameOrSubdomain(targetHost, host)) {
            isExternal = true;
            break;
          }
        }

        if (!isExternal) {
          for (String legalUrl : legalUrls) {
            if (url.startsWith(legalUrl)) {
              isExternal = true;
              break;
            }
          }
        }

        if (isExternal) {
          Intent iWeb = new Intent(Intent.ACTION_VIEW);
          iWeb.setData(Uri.parse(url));
          startActivity(iWeb);
          isHandled = true;

          // Block foreign urls
        } else {
          isHandled = !isSameOrSubdomain(targetHost, baseHost);
        }
      }
    }

    return isHandled;
  }

  private static boolean isSameOrSubdomain(String host, String domain) {
    // The leading dot stops partial matches, e.g. "xvr.fi" against "vr.fi".
    return host.equals(domain) || host.endsWith("." + domain);
  }

  @Override
  protected void sendReloadBroadcast() {
    refresh();
  }

  /**
   * Returns "" instead of null on a parse failure or a missing host, so callers can compare the
   * result directly.
   */
  protected String parseHost(String url) {
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      return host != null ? host : "";
    } catch (Exception e) {
      Log.e("PortalFragment", "Error parsing URL ", e);
    }
    return "";
  }

  protected String parsePath(String url) {
    try {
      URI uri = new URI(url);
      String path = uri.getPath();
      return path != null ? path : "";
    } catch (Exception e) {
      Log.e("PortalFragment", "Error parsing URL ", e);
    }
    return "";
  }

  @Override
  public synchronized void refresh() {

    String url = WalletSdk.getInstance().getWebUrl();

    this.targetUrl = url;
    this.pendingBack = false;
    super.refresh();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View tree = super.onCreateView(inflater, container, savedInstanceState);
    return tree;
  }


  @Override
  public void onStart() {
    super.onStart();

    // Without back history the flag stays set, so a later start can still go back.
    if (pendingBack && webView.canGoBack()) {
      pendingBack = false;
      webView.goBack();
    }
  }
}
