package com.quavora.app;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Capacitor's WebView client with a few additions: an offline screen for an
 * unreachable main frame, app-settings links handled by the host, and page
 * finished and renderer-gone events passed on to the host.
 */
class MigWebViewClient extends BridgeWebViewClient {

    /** Callbacks into the component that owns the WebView. */
    interface Host {
        void showOffline(WebView view, String url);

        void appSettings();

        void pageFinished(WebView view, String url);

        /** Its result is returned from onRenderProcessGone. */
        boolean rendererGone(WebView view);
    }

    private final Host host;

    MigWebViewClient(Bridge bridge, Host host) {
        super(bridge);
        this.host = host;
    }

    @Override
    public void onReceivedError(WebView view,
                                WebResourceRequest request,
                                WebResourceError error) {
        // The bridge handles the error first.
        super.onReceivedError(view, request, error);
        // Both are checked only after the bridge has seen the error.
        if (request == null || error == null) {
            return;
        }
        // Only main-frame network failures lead to the offline screen.
        if (request.isForMainFrame()
                && isUnreachable(error.getErrorCode(), String.valueOf(error.getDescription()))) {
            // The URL may be null; the host receives it as is.
            host.showOffline(view, request.getUrl() != null ? request.getUrl().toString() : null);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only the settings request is taken here. Any other is passed straight
        // to the bridge, whose answer stands.
        String url = request != null && request.getUrl() != null
                ? request.getUrl().toString() : null;
        // The URL may be null here and is passed on unchanged.
        if (MigOut.isAppSettings(url)) {
            host.appSettings();
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        host.pageFinished(view, url);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The host decides whether the crash was handled.
        super.onRenderProcessGone(view, detail);
        return host.rendererGone(view);
    }

    /**
     * Whether an error means the page could not be reached: a network-level
     * error code, or an unknown error whose description names a network error.
     */
    static boolean isUnreachable(int code, String report) {
        // Proxy authentication and rate-limit failures also count as unreachable, not only
        // connection errors.
        if (code == ERROR_CONNECT || code == ERROR_TIMEOUT || code == ERROR_HOST_LOOKUP
                || code == ERROR_IO || code == ERROR_FAILED_SSL_HANDSHAKE || code == ERROR_PROXY_AUTHENTICATION
                || code == ERROR_TOO_MANY_REQUESTS) {
            return true;
        }
        // Any other specific code is a real page error, not an offline state.
        if (code != ERROR_UNKNOWN) {
            return false;
        }
        // A null report matches nothing, so an unknown error without a description is not treated
        // as offline.
        String r = report != null ? report : "";
        // The last entry is a prefix, so every connection error name starting with it matches.
        return r.contains("ERR_INTERNET_DISCONNECTED")
                || r.contains("ERR_NETWORK_CHANGED")
                || r.contains("ERR_NETWORK_ACCESS_DENIED")
                || r.contains("ERR_ADDRESS_UNREACHABLE")
                || r.contains("ERR_NAME_NOT_RESOLVED")
                || r.contains("ERR_CONNECTION_");
    }
}
