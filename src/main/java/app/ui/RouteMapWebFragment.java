/*
 * Shows an external route-map page in a web view fragment. Links whose host matches the target
 * page's host stay in the view, and links on any other host go to whatever app handles
 * ACTION_VIEW. A static flag shows the optional map warning dialog at most once per process, when
 * a load starts. After the view is created, a page-state listener injects a style rule that hides
 * logo elements when the target is a Digitransit page.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.net.URI;

import config.FeatureFlags;
import app.dialogs.MessageDialog;
import net.valdeza.turunjoukkoliikenne.R;

public class RouteMapWebFragment extends WebExternalPageFragment {
    /**
     * Static, so it is shared by every instance: once any instance has shown the warning, loads in
     * later instances skip it.
     */
    private static boolean mapWarningShown = false;
    @Override
    public void setLoading(boolean isLoading) {
        super.setLoading(isLoading);

        if(isLoading && !mapWarningShown && FeatureFlags.getInstance().isEnabled("SHOW_MAP_WARNING")) {
            mapWarningShown = true;

            MessageDialog.showMessage(getParentFragmentManager(), R.string.moving_to_route_quide_service, 0);
        }
    }

    @Override
    protected boolean handleUrlOverride(final String [] urlParts) {
        final String url = String.join("/", urlParts);

        // Only the hosts are compared, so links that differ only in path, query or scheme count as
        // the same site.
        final String requestedDomain = extractHost(url);
        final String targetDomain = extractHost(targetUrl);

        new StringBuilder().append("requestedDomain : ").append(requestedDomain).append(" targetDomain : ").append(targetDomain);

        if(targetDomain.equals(requestedDomain)) {
            return false;

        } else {
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            // If no installed app accepts the intent, the failure is only logged and true is still
            // returned.
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.e("RouteMapWebFragment", "No app can open URL ", e);
            }
            return true;
        }
    }

    public String extractHost(final String url) {
        // Stays the empty string when URI parsing throws; URI.getHost itself can return null, for
        // example for a relative URL.
        String host = "";

        try {
            URI uri = new URI(url);
            host = uri.getHost();

        } catch (final Exception e) {
            Log.e("MapWebFragment", "Error parsing URL ", e);
        }

        return host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        this.enableStrictErrors();

        this.setPageStateListener(new WebExternalPageFragment.PageStateListener() {
            @Override
            public void onLoadStateChanged(int state) {
                try {
                    // The style is injected only for load state 3 and when the target URL contains
                    // the text digitransit. Any exception from the script call is caught and
                    // logged, so a failed injection does not escape the listener.
                    if (state == 3 && targetUrl.contains("digitransit")) {
                        // for Digitransit, the logos at the bottom need to be removed
                        callJavaScript("var styleEl = document.createElement('style'), styleSheet;\n" +
                                "            document.head.appendChild(styleEl);\n" +
                                "            styleSheet = styleEl.sheet;\n" +
                                "            styleSheet.insertRule('.logo { display:none; max-width:0px; max-height:0px; }', 0);");
                    }
                } catch (Exception e) {
                    Log.e("MapWebFragment", "Exception with javascript", e);
                }
            }

            @Override
            public void onResumed() {
            }
        });

        return view;
    }
}
