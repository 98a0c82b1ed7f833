package app.ui;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView shadow with the device's answer to restoreState(null): the platform
 * WebView returns null for a null bundle (fragments pass their saved state, null on first
 * creation), where ShadowWebView throws a NullPointerException.
 */
@Implements(WebView.class)
public class NullSafeShadowWebView extends ShadowWebView {
    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        return inState == null ? null : super.restoreState(inState);
    }
}
