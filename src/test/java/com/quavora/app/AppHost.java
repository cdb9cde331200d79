/*
 * The host's part of a start under Robolectric, for the start command and the tests alike: what a
 * device's WebView gives the app and Capacitor's Bridge and Robolectric does not (a WebView package,
 * a ServiceWorkerController through this shadow, and the AndroidX WebView features that the app
 * asks for: web message listeners, document-start scripts and the back-forward cache, and the
 * system's print service, through the shadows below, which keep what the app hands them), then the real MainActivity, built and resumed.
 */
package com.quavora.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(ServiceWorkerController.class)
public class AppHost {

    /** The device's controller: it keeps the client the app hands it; no service worker runs. */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            private ServiceWorkerClient client;

            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
                this.client = client;
            }
        };
    }

    /** Starts MainActivity with this intent (its launch intent when null) and takes it to resumed. */
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "135.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The features a current device's WebView has, of those the app asks about. */
    @Implements(WebViewFeature.class)
    public static class Features {
        private static final List<String> SUPPORTED = Arrays.asList(WebViewFeature.WEB_MESSAGE_LISTENER,
                WebViewFeature.DOCUMENT_START_SCRIPT, WebViewFeature.BACK_FORWARD_CACHE);

        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return SUPPORTED.contains(feature);
        }
    }

    /** The page side of a WebView: the bridges (by name) and scripts each view was given. */
    @Implements(WebViewCompat.class)
    public static class Pages {
        static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS = new WeakHashMap<>();
        static final Map<WebView, Map<String, Set<String>>> ORIGINS = new WeakHashMap<>();
        static final Map<WebView, Map<String, Set<String>>> SCRIPTS = new WeakHashMap<>();

        @Implementation
        public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) {
            LISTENERS.computeIfAbsent(view, v -> new HashMap<>()).put(name, listener);
            ORIGINS.computeIfAbsent(view, v -> new HashMap<>()).put(name, origins);
        }

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView view, String script, Set<String> origins) {
            SCRIPTS.computeIfAbsent(view, v -> new HashMap<>()).put(script, origins);
            return () -> SCRIPTS.get(view).remove(script);
        }

        /** A top-frame page at this address posts to the bridge, if the bridge is exposed to it. */
        static void post(WebView view, String page, String bridge, String message) {
            Uri from = Uri.parse(page);
            if (!ORIGINS.get(view).get(bridge).contains(from.getScheme() + "://" + from.getHost())) return;
            LISTENERS.get(view).get(bridge).onPostMessage(view, new WebMessageCompat(message), from, true, null);
        }
    }

    /** The WebView settings the app turns on through AndroidX. */
    @Implements(WebSettingsCompat.class)
    public static class Settings {
        static final Map<WebSettings, Boolean> BACK_FORWARD_CACHE = new WeakHashMap<>();

        @Implementation
        public static void setBackForwardCacheEnabled(WebSettings settings, boolean enabled) {
            BACK_FORWARD_CACHE.put(settings, enabled);
        }
    }

    /** The system's print service: it keeps the names of the jobs it is given. */
    @Implements(PrintManager.class)
    public static class Printer {
        static final List<String> JOBS = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            JOBS.add(name);
            return null;
        }
    }
}
