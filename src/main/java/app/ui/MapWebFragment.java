/*
 * Web page fragment that hands links to a host other than targetUrl's host to an external app
 * through an ACTION_VIEW intent. Links on the same host are left to the parent class.
 * handleUrlOverride rebuilds the URL from its slash-split parts and compares hosts through
 * extractHost. onCreateView turns on the parent's strict error handling after the view is built.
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

public class MapWebFragment extends WebExternalPageFragment {

    @Override
    protected boolean handleUrlOverride(String[] parts) {

        boolean handled = false;
        String requestedUrl = String.join("/", parts);

        String requestedDomain = extractHost(requestedUrl);
        String targetDomain = extractHost(targetUrl);

        // Equal hosts return false, which leaves the URL to the parent class. A URL that cannot be
        // parsed yields an empty host, so it matches only when targetUrl also fails to parse.
        if(targetDomain.equals(requestedDomain)) {
            return handled;
        }

        // Links to another host are opened outside the app
        Intent i = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(requestedUrl);
        i.setData(uri);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e("MapWebFragment", "No app can open URL ", e);
        }
        // Returns true even when no app could open the link, so the URL counts as handled either
        // way.
        handled = true;
        return handled;
    }


    /**
     * Returns null when the URI has no host part, and an empty string when parsing throws.
     */
    public String extractHost(String url) {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            return domain;
        } catch (Exception e) {
            Log.e("MapWebFragment", "Error parsing URL ", e);
            return "";
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        enableStrictErrors();
        return rootView;
    }

}
