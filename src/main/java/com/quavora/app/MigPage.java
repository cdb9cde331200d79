package com.quavora.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.ContextMenu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Page-level WebView behaviour, kept off the Activity: printing, pull-to-refresh
 * answers from the page, the back-forward cache and the link context menu.
 * Each feature is installed only when the WebView reports support for it.
 */
final class MigPage {

    /** Name of the bridge the page prints through. */
    private static final String PRINT = "MIGAppPrint";

    /**
     * Name of the bridge the page uses to say, on each touch, whether a pull to
     * refresh may start.
     */
    private static final String PULL = "MIGAppPull";

    /** Minimum time between two print requests. */
    private static final long PRINT_GAP_MS = 1500;

    /**
     * Injected at document start in the top frame: routes window.print to the
     * print bridge and, on each single-finger touch, reports whether the page
     * is at the top with nothing under the finger that scrolls or handles the
     * gesture itself.
     */
    static final String SCRIPT =
            "(function(){if(window.__migApp)return;window.__migApp=1;"
                    + "var top=false;try{top=window.top===window;}catch(e){}if(!top)return;"
                    + "window.print=function(){try{if(window.MIGAppPrint)window.MIGAppPrint.postMessage('print');}catch(e){}};"
                    + "function ok(t){var d=document,de=d.documentElement,b=d.body;if(!de||!b)return false;"
                    + "if((window.pageYOffset||de.scrollTop||b.scrollTop||0)>0)return false;"
                    + "var c=' '+de.className+' ';if(c.indexOf(' jnl-on ')>=0||c.indexOf(' nav-open ')>=0)return false;"
                    + "var cs=window.getComputedStyle,hs=cs(de),bs=cs(b);"
                    + "if(hs.overflowY==='hidden'||bs.overflowY==='hidden')return false;"
                    + "var ho=hs.overscrollBehaviorY||'',bo=bs.overscrollBehaviorY||'';"
                    + "if(ho==='none'||ho==='contain'||bo==='none'||bo==='contain')return false;"
                    + "for(var e=t;e&&e.nodeType===1&&e!==b&&e!==de;e=e.parentNode){"
                    + "var n=String(e.nodeName).toLowerCase();"
                    + "if(n==='iframe'||n==='canvas'||n==='video'||n==='textarea'||n==='select'||(n==='input'&&e.type==='range'))return false;"
                    + "if(n==='svg'&&e.getBoundingClientRect().height>120)return false;"
                    + "var s=cs(e);if(s.position==='fixed')return false;"
                    + "var ta=s.touchAction||'auto';if(ta!=='auto'&&ta!=='manipulation'&&ta.indexOf('pan-y')<0)return false;"
                    + "if((s.overflowY==='auto'||s.overflowY==='scroll')&&e.scrollHeight>e.clientHeight+1)return false;}"
                    + "return true;}"
                    + "window.addEventListener('touchstart',function(ev){"
                    + "if(!window.MIGAppPull||!ev.touches)return;var y=false;"
                    + "if(ev.touches.length===1){try{y=ok(ev.target);}catch(e){}}"
                    + "try{window.MIGAppPull.postMessage(y?'1':'0');}catch(e){}"
                    + "},{capture:true,passive:true});})();";

    /** The only origins the bridges and the injected script are exposed to. */
    static final Set<String> ORIGINS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                    "https://site.example",
                    "https://www.site.example")));

    private MigPage() {
    }

    /**
     * Installs what the page needs from outside it, and does nothing that the
     * running WebView does not support.
     */
    static void install(Activity activity, WebView web, MigPullLayout pull) {
        // These two run before the feature check, so they apply even on a WebView without message
        // listeners.
        backForwardCache(web.getSettings());
        linkMenu(activity, web);
        // Without message listeners none of the rest is installed: no print or pull bridge, no
        // refresh listener and no injected script.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }

        // Time of the last print, so repeated requests are dropped.
        final long[] last = {0};

        WebViewCompat.addWebMessageListener(web, PRINT, ORIGINS,
                (view, message, origin, main, reply) -> {
                    // Messages from subframes are ignored; the script also only installs itself in
                    // the top frame.
                    if (!main) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        long now = SystemClock.elapsedRealtime();
                        // elapsedRealtime is monotonic, so clock changes cannot block or release
                        // prints. Example: requests 1000 ms apart drop the second; 1500 ms apart
                        // lets it through. The initial 0 only blocks a request within 1.5 s of
                        // boot.
                        if (now - last[0] < PRINT_GAP_MS || activity.isFinishing()) {
                            return;
                        }
                        // Set only when a print goes ahead, so dropped requests do not extend the
                        // gap.
                        last[0] = now;
                        print(activity, web);
                    });
                });

        if (pull != null) {
            WebViewCompat.addWebMessageListener(web, PULL, ORIGINS,
                    (view, message, origin, main, reply) -> {
                        if (main) {
                            // Any data other than exactly "1" counts as a refusal. The field
                            // written here is volatile because this callback is not on the touch
                            // path.
                            pull.pageAnswer("1".equals(message.getData()));
                        }
                    });
            pull.setOnRefreshListener(() -> web.reload());
        }

        // Without document-start scripts the bridges still exist, but nothing in the page is
        // routed to them.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, SCRIPT, ORIGINS);
        }
    }

    /** Opens the system print service with the current page. */
    static void print(Activity activity, WebView web) {
        PrintManager manager = (PrintManager) activity.getSystemService(
                Context.PRINT_SERVICE);
        // The print service can be unavailable, in which case the request is silently dropped.
        if (manager == null) {
            return;
        }
        String title = web.getTitle();
        // A missing or blank page title falls back to the app name, so the print job is never
        // untitled.
        if (title == null || title.trim().isEmpty()) {
            title = activity.getString(R.string.app_name);
        } else {
            title = title.trim();
        }
        try {
            manager.print(title, web.createPrintDocumentAdapter(title),
                    new PrintAttributes.Builder().build());
        } catch (Exception e) {
            // Any failure to start the print job ends in a toast rather than a crash.
            MigOut.toast(activity, R.string.mig_print_failed);
        }
    }

    /** A page left in the back-forward cache is a page kept warm, not rebuilt. */
    static void backForwardCache(WebSettings settings) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.BACK_FORWARD_CACHE)) {
            WebSettingsCompat.setBackForwardCacheEnabled(settings, true);
        }
    }

    /** Offers copy, share and open-in-browser on a long-pressed web link. */
    static void linkMenu(Activity activity, WebView web) {
        web.setOnCreateContextMenuListener((menu, view, info) -> {
            WebView.HitTestResult hit = web.getHitTestResult();
            if (hit == null) {
                return;
            }
            String href;
            if (hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                // For a plain anchor the hit result's extra is the link itself.
                href = hit.getExtra();
            } else if (hit.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                // For an image inside a link the extra is the image address, so the link is read
                // from the "url" entry of this message's data.
                Message asked = new Handler(Looper.getMainLooper()).obtainMessage();
                web.requestFocusNodeHref(asked);
                href = asked.getData().getString("url");
            } else {
                href = null;
            }
            // Only links passing isWeb get menu items; other hit types reach here with a null
            // href.
            if (MigLinks.isWeb(href)) {
                add(menu, activity, href);
            }
        });
    }

    private static void add(ContextMenu menu, Activity activity, String href) {
        menu.setHeaderTitle(href);
        menu.add(R.string.mig_link_copy)
                .setOnMenuItemClickListener(i -> {
                    MigOut.copy(activity, href);
                    // Returning true marks the click as handled.
                    return true;
                });
        menu.add(R.string.mig_link_share)
                .setOnMenuItemClickListener(i -> {
                    MigOut.share(activity, href);
                    return true;
                });
        menu.add(R.string.mig_link_browser)
                .setOnMenuItemClickListener(i -> {
                    MigOut.browser(activity, href);
                    return true;
                });
    }
}
