package com.quavora.app;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity implements MigWebViewClient.Host {

    private static final String KEY_PLACE = "mig-place";
    private static final String KEY_INCOMING = "mig-incoming";

    private static final long BACK_ASK_MS = 1000L;

    private final Handler ui = new Handler(Looper.getMainLooper());

    /** A link that arrived in the intent before the app is ready to open it. */
    private String pendingLink;
    /** The incoming link waiting for the page's answer. */
    private String incoming;

    private MigChromeClient chrome;
    private MigWindows windows;
    private MigPullLayout pull;
    /** The bundled offline page, read once and reused every time the net is not there. */
    private String offlineTemplate;
    private String failedUrl;

    private BroadcastReceiver downloadsDone;

    private boolean ready;
    private boolean restoring;
    private boolean handedOff;

    /** The page to return to after the renderer went down. */
    private String gonePlace;
    /** How many times in a row the renderer went down, each within a minute of the last. */
    private static int goneInARow;
    private static long goneAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so this method and onNewIntent can tell a task being restored
        // from a fresh start.
        restoring = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        // Without a bridge there is no WebView to wire up.
        if (bridge == null) return;
        keepWebViewBetweenBars();
        restoreLegacySession();

        WebView app = bridge.getWebView();
        // WebView only calls the chrome client's onCreateWindow when multiple windows are enabled,
        // so MigWindows depends on this flag.
        app.getSettings().setSupportMultipleWindows(true);

        bridge.setWebViewClient(new MigWebViewClient(bridge, this));
        chrome = new MigChromeClient(bridge);
        windows = new MigWindows(this, app, chrome);
        // The chrome client and MigWindows refer to each other, so the windows object is built
        // first and then handed back.
        chrome.setWindows(windows);
        chrome.setProgressBar(findViewById(R.id.mig_progress));
        app.setWebChromeClient(chrome);

        // Saves and shares go through the system, not through the page itself.
        new MigDownloads(this, app, null).install();
        downloadsDone = MigDownloads.listen(this);

        View layout = findViewById(R.id.mig_pull);
        pull = layout instanceof MigPullLayout ? (MigPullLayout) layout : null;
        MigPage.install(this, app, pull);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBack();
            }
        });

        // A non-site link that arrived before this point was already sent to the browser and set
        // handedOff.
        ready = true;
        if (handedOff && pendingLink == null && !restoring) {
            // The handoff is the whole visit: take the task off the stack.
            finish();
            return;
        }

        String saved = savedInstanceState != null ? savedInstanceState.getString(KEY_PLACE) : null;
        String savedIncoming = savedInstanceState != null ? savedInstanceState.getString(KEY_INCOMING) : null;
        // A link from the intent wins over the incoming link saved before the activity was killed.
        String place = MigLinks.restoreUrl(saved, pendingLink != null ? pendingLink : savedIncoming);
        // Cleared so that a later recreation does not open the same link again.
        pendingLink = null;
        if (place != null) app.loadUrl(place);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = siteLink(intent);
        if (url == null) return;

        if (!ready && restoring) return; // the task is reopening, not the user

        if (MigLinks.isAppPage(url)) {
            // Links that arrive before setup finishes are parked and loaded at the end of
            // onCreate.
            if (!ready || bridge == null) {
                pendingLink = url;
                return;
            }
            openIncoming(url);
            return;
        }

        // This WebView would not show a PDF or an APK.
        MigOut.browser(this, url);
        // Lets onCreate finish the activity when this handoff was the only reason it was started.
        if (!ready) handedOff = true;
    }

    /**
     * Hands a link that arrived from outside to the page that opens links, and acts on its answer.
     */
    private void openIncoming(String url) {
        incoming = url;
        windows.callOpen(state -> {
            // Only cleared if no newer link has replaced it while the page was answering.
            if (url.equals(incoming)) incoming = null;
            // The page's answer can arrive after the activity has started closing.
            if (isFinishing() || isDestroyed() || bridge == null) return;
            WebView app = bridge.getWebView();
            // INCOMING_WINDOW opens the link through MigWindows, INCOMING_LOAD loads it in the main
            // page, and any other value asks the user first.
            int step = MigLinks.incomingAction(state, url);
            if (step == MigLinks.INCOMING_WINDOW) {
                windows.openLink(url);
                return;
            }
            if (step != MigLinks.INCOMING_LOAD) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.mig_call_link_title)
                        .setPositiveButton(R.string.mig_call_link_open, (d, w) -> {
                            // The button can be pressed after the activity has started finishing.
                            if (isFinishing() || isDestroyed()) return;
                            windows.closeAll();
                            app.loadUrl(url);
                        })
                        .setNegativeButton(R.string.mig_call_link_stay, (d, w) -> d.dismiss())
                        .show();
                return;
            }
            // Open the link in the main page, closing any extra windows.
            windows.closeAll();
            app.loadUrl(url);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String place = placeToKeep();
        if (place != null) outState.putString(KEY_PLACE, place);
        // A link still waiting for the page's answer is saved so onCreate can try it again after a
        // restore.
        if (incoming != null) outState.putString(KEY_INCOMING, incoming);
    }

    @Override
    public void onStop() {
        keepLegacySession();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        keepLegacySession();
        // Drops a pending back timeout so it cannot run after destroy.
        ui.removeCallbacksAndMessages(null);
        if (windows != null) windows.destroy();
        if (downloadsDone != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered.
            try { unregisterReceiver(downloadsDone); } catch (IllegalArgumentException ignored) {}
            downloadsDone = null;
        }
        super.onDestroy();
    }

    private String placeToKeep() {
        // After the renderer went down, the WebView is destroyed, so the place recorded at that
        // moment is used.
        if (gonePlace != null) return gonePlace;
        if (bridge == null) return null;
        String url;
        try { url = bridge.getWebView().getUrl(); } catch (RuntimeException e) { return null; }
        // The offline page is what failed to load, not a place to return to.
        return MigLinks.restoreUrl(MigLinks.isOfflineOrBlank(url) ? failedUrl : url, null);
    }

    /** Pads the content so the page stays clear of the system bars, the cutout and the keyboard. */
    private void keepWebViewBetweenBars() {
        View root = getWindow().getDecorView();
        int bars = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets cut = insets.getInsets(bars);
            int bottom = cut.bottom;
            // With the keyboard up, the bottom padding is the larger of the two. For example, a 48
            // px bar and a 300 px keyboard give 300.
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                bottom = Math.max(bottom, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom);
            }
            v.setPadding(cut.left, cut.top, cut.right, bottom);
            // The handled insets are passed on as zero, so child views do not pad for them a
            // second time.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(bars, Insets.NONE).build();
        });
        ViewCompat.requestApplyInsets(root);
    }

    /** The link this intent brings, or null when it brings none. */
    private static String siteLink(Intent intent) {
        if (intent == null) return null;
        if (!Intent.ACTION_VIEW.equals(intent.getAction())) return null;
        Uri data = intent.getData();
        return MigLinks.isSiteUrl(data) ? data.toString() : null;
    }

    /**
     * 24 h = 86,400,000 ms.
     */
    private static final long SESSION_KEEP_MS = 24L * 60 * 60 * 1000;
    private static final String LEGACY_URL = MigLinks.HOME + "api/index.php";
    private static final String SESSION_PREFS = "mig_session";

    private void onBack() {
        // A player in fullscreen leaves fullscreen first.
        if (chrome != null && chrome.isFullScreen()) {
            chrome.onHideCustomView();
            return;
        }
        WebView app = bridge.getWebView();
        // Single-slot array so both lambdas share one flag. Only the first of the script answer or
        // the timeout acts.
        final boolean[] answered = new boolean[1];
        Runnable noAnswer = () -> {
            if (answered[0]) return;
            answered[0] = true;
            // No answer within BACK_ASK_MS is treated the same as the answer "true".
            back(app, true);
        };
        try {
            app.evaluateJavascript(
                "(function(){try{var J=window.JANNA_LIVE;if(J&&J.isOpen)return !!J.isOpen();}catch(e){}"
                + "try{return document.documentElement.classList.contains('jnl-on');}catch(e){}return false;})()",
                result -> {
                    if (answered[0]) return;
                    answered[0] = true;
                    back(app, "true".equals(result));
                });
        } catch (RuntimeException e) {
            // No timeout is posted here, so the back step happens now, with false.
            answered[0] = true;
            back(app, false);
            return;
        }
        // The script callback and this runnable both run on the main thread, so the flag needs no
        // lock.
        ui.postDelayed(noAnswer, BACK_ASK_MS);
    }

    private void back(WebView app, boolean callOpen) {
        if (isFinishing() || isDestroyed()) return;
        WebBackForwardList list = app.copyBackForwardList();
        int index = list.getCurrentIndex();
        int size = list.getSize();
        String[] urls = new String[size];
        for (int i = 0; i < size; i++) {
            WebHistoryItem item = list.getItemAtIndex(i);
            urls[i] = item != null ? item.getUrl() : null;
        }
        // The current entry can lack a URL, so the WebView's own address is used for it.
        if (index >= 0 && index < size && urls[index] == null) {
            urls[index] = app.getUrl();
        }
        int step = MigLinks.backOffset(urls, index, failedUrl, callOpen);
        if (step == 0) {
            confirmExit();
            return;
        }
        // A single step back uses goBack, or asks to leave when there is nothing behind.
        if (callOpen && step == -1) {
            if (app.canGoBack()) app.goBack();
            else confirmExit();
            return;
        }
        app.goBackOrForward(step);
    }

    private void confirmExit() {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.mig_exit_title)
                .setMessage(R.string.mig_exit_message)
                .setPositiveButton(R.string.mig_exit_yes, (dialog, which) -> finish())
                .setNegativeButton(R.string.mig_exit_no, (dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void showOffline(WebView view, String failed) {
        // Only site URLs replace the retry target. A failure on any other address keeps the
        // previous target.
        if (MigLinks.isSiteUrl(failed)) failedUrl = failed;
        if (pull != null) pull.setRefreshing(false);

        String html = offlineHtml();
        if (html == null) return;

        // Tells the offline page which address to retry.
        String script = "<script>window.MIG_RETRY_URL="
                + JSONObject.quote(failedUrl != null ? failedUrl : MigLinks.HOME) + ";</script>";
        // The script goes before </head> so it runs before the body. Without a head tag, it is put
        // first.
        int head = html.indexOf("</head>");
        if (head >= 0) html = html.substring(0, head) + script + html.substring(head);
        else html = script + html;

        view.stopLoading();
        view.loadDataWithBaseURL(MigLinks.OFFLINE_URL, html, "text/html", "UTF-8",
                MigLinks.OFFLINE_URL);
    }

    @Override
    public void pageFinished(WebView view, String url) {
        if (pull != null) pull.setRefreshing(false);
    }

    @Override
    public void appSettings() {
        MigOut.appSettings(this);
    }

    @Override
    public boolean rendererGone(WebView view) {
        long now = SystemClock.elapsedRealtime();
        // Goes down within 60,000 ms of the previous time counts as in a row. For example, at 0 s,
        // 30 s and 50 s the count is 1, 2, 3. At 0 s and then 70 s it is 1, 1. The fields are
        // static, so the count survives recreate().
        goneInARow = now - goneAt < 60_000L ? goneInARow + 1 : 1;
        goneAt = now;

        // The place is kept only for the first to go down within the minute.
        String place;
        try { place = view.getUrl(); } catch (RuntimeException e) { place = null; }
        if (MigLinks.isOfflineOrBlank(place)) place = failedUrl;
        // When this is not the first time in a row, no place is kept, so a restart does not go
        // back to the same page.
        gonePlace = goneInARow == 1 ? MigLinks.restoreUrl(place, null) : null;

        if (windows != null) windows.closeAll();
        // The dead WebView is detached before destroy.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        view.destroy();

        Logger.warn("MainActivity", "the page process ended (" + goneInARow + " in a row): starting again");
        // Three in a row, each within a minute of the last, ends the activity.
        if (goneInARow >= 3) {
            finish();
        } else {
            recreate();
        }
        return true;
    }

    /**
     * Reads the bundled offline page once; a missing asset is logged and null is returned.
     */
    private String offlineHtml() {
        // The cache stays null on failure, so the next call tries to read the asset again.
        if (offlineTemplate != null) return offlineTemplate;
        try (InputStream in = getAssets().open("public/offline.html")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
            offlineTemplate = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.error("MainActivity", "offline page missing from the app bundle (run npx cap sync)", e);
        }
        return offlineTemplate;
    }

    private void keepLegacySession() {
        try {
            String cookies = CookieManager.getInstance().getCookie(LEGACY_URL);
            SharedPreferences.Editor edit = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE).edit();
            for (String name : MigLinks.LEGACY_SESSION_COOKIES) {
                String value = MigLinks.cookieValue(cookies, name);
                // A value that fails isSessionId removes the stored copy, so an old session does
                // not linger.
                if (MigLinks.isSessionId(value)) edit.putString("c:" + name, value);
                else edit.remove("c:" + name);
            }
            // The time here starts the 24-hour window checked by restoreLegacySession.
            edit.putLong("at", System.currentTimeMillis()).apply();
        } catch (RuntimeException ignored) {
            // Losing the chance to keep a session must never mean losing the app.
        }
    }

    /** Puts the old API's session cookies back, without overriding a session the jar already has. */
    private void restoreLegacySession() {
        try {
            SharedPreferences prefs = getSharedPreferences(SESSION_PREFS, MODE_PRIVATE);
            // With no time saved, "at" reads 0 and the window has expired, so nothing is restored.
            if (System.currentTimeMillis() - prefs.getLong("at", 0L) > SESSION_KEEP_MS) return;

            CookieManager jar = CookieManager.getInstance();
            String cookies = jar.getCookie(LEGACY_URL);
            boolean put = false;
            for (String name : MigLinks.LEGACY_SESSION_COOKIES) {
                String saved = prefs.getString("c:" + name, null);
                if (!MigLinks.isSessionId(saved)) continue;
                if (MigLinks.cookieValue(cookies, name) != null) continue;
                jar.setCookie(MigLinks.HOME,
                        name + "=" + saved + "; Path=/; Secure; HttpOnly");
                put = true;
            }
            // Cookies are flushed only when at least one was set.
            if (put) jar.flush();
        } catch (RuntimeException ignored) {
            // A stale session is better than a crash at start.
        }
    }
}
