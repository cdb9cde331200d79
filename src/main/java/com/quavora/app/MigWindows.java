/*
 * Keeps a stack of extra web views, at most MAX, each shown as a full-screen dialog above the main
 * web view. Windows come in through open, when a page asks for one, or through openLink. Each Win
 * decides once, from its first real address, whether it stays a site window, becomes a window on
 * another site, or hands the address to another app or the browser. Leaving the site inside a
 * window needs callOpen to find an open call on the main page or in a site window. The wins list
 * holds open windows oldest first. close removes a window from it, and the ui handler runs the
 * window's timers and later tear-down.
 */
package com.quavora.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentDialog;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Extra windows opened from the app's pages, each shown as a
 * full-screen dialog over the main page.
 */
final class MigWindows {

    /** How many windows may be open together. */
    static final int MAX = 3;

    /** A new window that has not named its address by then is closed. */
    private static final long FIRST_URL_MS = 10_000;

    /** How long callOpen waits for the pages to answer. */
    private static final long CALL_ASK_MS = 1500;

    /** Asks a page whether its live call is open. */
    static final String CALL_JS =
        "(function(){try{var J=window.JANNA_LIVE;"
            + "if(J&&J.isOpen)return !!J.isOpen();}catch(e){}"
            + "try{return document.documentElement.classList.contains('jnl-on');}"
            + "catch(e){}return false;})()";

    /**
     * Values for Win.mode beside Win.SITE (1) and Win.ELSEWHERE (2). A window starts UNDECIDED and
     * is PENDING while callOpen's answer is awaited.
     */
    private static final int UNDECIDED = 0, PENDING = -1;

    /**
     * Supplies the context for views and dialogs, and gone() reads its lifecycle.
     */
    private final AppCompatActivity activity;
    /**
     * Always asked in callOpen, and the source of each window's user agent, zoom and cookie
     * settings.
     */
    private final WebView main;
    /**
     * Receives the permission and file-chooser requests passed on from windows, so both kinds of
     * page are handled in one place.
     */
    private final MigChromeClient chrome;
    /**
     * Posts the first-address timers, callOpen timeouts and deferred web view destroys. destroy
     * removes whatever is still pending.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Open windows in the order they were opened. focus and openLink rely on index 0 being the
     * oldest.
     */
    private final ArrayList<Win> wins = new ArrayList<>();

    MigWindows(AppCompatActivity activity, WebView main, MigChromeClient chrome) {
        this.activity = activity;
        this.main = main;
        this.chrome = chrome;
    }

    /** A page asked for a new window: hands it a fresh web view, which
     *  is closed again if it never names an address. */
    boolean open(WebView opener, Message msg) {
        // Unlike openLink, no window is pushed out here. Returning false tells the WebView that no
        // window was created.
        if (gone() || wins.size() >= MAX) return false;
        // The new view can only be handed over through the transport carried in msg.obj.
        if (msg == null || !(msg.obj instanceof WebView.WebViewTransport)) return false;
        Win win;
        try {
            // If building the web view throws, no window is offered and nothing is added to wins.
            win = new Win();
        } catch (RuntimeException e) {
            return false;
        }
        // Kept for first(), which sends links opened from a payment page to the browser.
        try { win.openerUrl = opener != null ? opener.getUrl() : null; }
        catch (RuntimeException ignored) { }
        // Added before the message is sent, so callbacks from the new view can already find the
        // window.
        wins.add(win);
        ((WebView.WebViewTransport) msg.obj).setWebView(win.view);
        // The opener's load starts only after the message is sent, and it reaches Client.
        msg.sendToTarget();
        // Starts the FIRST_URL_MS timer, 10 s after which a window with no address is closed.
        win.waitForAddress();
        return true;
    }

    /** Opens a link in a new window, closing the oldest one when the
     *  limit is reached. */
    void openLink(String url) {
        if (gone()) return;
        // With 3 open, the oldest is closed. close removes it from wins, so the new window becomes
        // the third.
        if (wins.size() >= MAX) wins.get(0).close();
        Win win;
        try { win = new Win(); } catch (RuntimeException e) { return; }
        wins.add(win);
        // show=true because nothing is loading yet and first() has to load the address itself.
        win.first(url, true, false);
    }

    /**
     * Views not in wins, such as the main view, are ignored.
     */
    void close(WebView view) {
        Win win = find(view);
        if (win != null) win.close();
    }

    void closeAll() {
        // Iterates a copy because each close removes its window from wins.
        for (Win win : new ArrayList<>(wins)) win.close();
    }

    void destroy() {
        // Pending timers are dropped first. The closes that follow then post fresh destroy passes
        // for their views.
        ui.removeCallbacksAndMessages(null);
        closeAll();
    }

    private boolean gone() {
        return activity.isFinishing() || activity.isDestroyed();
    }

    boolean any() {
        return !wins.isEmpty();
    }

    /** A page asked for focus: every window above it is closed. */
    void focus(WebView view) {
        // Focus on the main page closes all windows so that page is visible again.
        if (view == main) {
            closeAll();
            return;
        }
        int keep = indexOf(view);
        if (keep < 0) return;
        // Closes from the top down, so each removal leaves the smaller indices unchanged. With 3
        // windows and keep 0, index 2 closes, then index 1.
        for (int i = wins.size() - 1; i > keep; i--) wins.get(i).close();
    }

    /** Asks the main page and every window on the site whether the call
     *  is open.  Answers true, false, or null when not every page
     *  answered in time. */
    void callOpen(ValueCallback<Boolean> done) {
        List<WebView> views = new ArrayList<>();
        views.add(main);
        // Only open site windows are asked; windows showing pages elsewhere are not.
        for (Win win : wins) if (win.mode == Win.SITE && !win.closed) views.add(win.view);

        // Arrays let the callbacks change the counts. waiting holds the answers still due, found
        // is true once any page says yes, and answered makes give report only once.
        final int[] waiting = { views.size() };
        final boolean[] found = { false };
        final boolean[] answered = { false };
        final Runnable give = () -> {
            if (answered[0]) return;
            answered[0] = true;
            // TRUE as soon as one page says yes, FALSE only when every page has answered no, null
            // when the timeout fires first.
            done.onReceiveValue(found[0] ? Boolean.TRUE : waiting[0] <= 0 ? Boolean.FALSE : null);
        };

        for (WebView view : views) {
            try {
                view.evaluateJavascript(CALL_JS, text -> {
                    // evaluateJavascript gives the result as JSON text, so a boolean true arrives
                    // as the string "true". Example: main plus two site windows gives waiting 3;
                    // main answers "false" (2 left), a window answers "true", and TRUE is given
                    // with 1 still due.
                    if ("true".equals(text)) found[0] = true;
                    if (--waiting[0] <= 0 || found[0]) give.run();
                });
            } catch (RuntimeException e) {
                // A page whose evaluation throws counts as answered, but not as a yes.
                if (--waiting[0] <= 0) give.run();
            }
        }
        /* Pages that never answer must not hold the answer back. */
        if (!answered[0]) ui.postDelayed(give, CALL_ASK_MS);
    }

    private Win find(WebView view) {
        int i = indexOf(view);
        return i >= 0 ? wins.get(i) : null;
    }

    /**
     * Compares by identity, so only the exact view given to a window matches.
     */
    private int indexOf(WebView view) {
        for (int i = 0; i < wins.size(); i++) if (wins.get(i).view == view) return i;
        return -1;
    }

    private int dp(float v) {
        return MigOut.dp(activity, v);
    }

    // =================================================================

    /** One window: a web view in pull-to-refresh under a header with
     *  its title, host and a close button. */
    private final class Win {

        /**
         * Values of mode, distinct from UNDECIDED 0 and PENDING -1.
         */
        static final int SITE = 1, ELSEWHERE = 2;

        /**
         * Built as a field, so a failure here throws out of new Win() and into the callers' catch
         * blocks.
         */
        final WebView view = new WebView(activity);
        final MigPullLayout pull;

        /**
         * dialog, full, title, where and bar stay null until show(). names and onShowCustomView
         * check for that.
         */
        ComponentDialog dialog;
        MigChromeClient.FullScreen full;
        TextView title, where;
        ProgressBar bar;
        String openerUrl;
        int mode = UNDECIDED;
        /**
         * committed is set once a page starts in a decided mode. closed turns every later callback
         * into a no-op. shown allows only one dialog.
         */
        boolean committed, closed, shown;

        Win() {
            setUp(view);
            view.setWebViewClient(new Client());
            view.setWebChromeClient(new Chrome());
            // The runnable handed to MigDownloads closes the window only while no page has
            // committed in it.
            new MigDownloads(activity, view,
                    () -> { if (!committed) close(); }).install();
            pull = new MigPullLayout(activity);
            pull.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The view sits inside pull before MigPage.install is given both.
            MigPage.install(activity, view, pull);
        }

        private void setUp(WebView wv) {
            WebSettings s = wv.getSettings();
            WebSettings from = main.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            // Starts with a gesture required; site() lifts this and elsewhere() puts it back.
            s.setMediaPlaybackRequiresUserGesture(true);
            // Lets pages in a window open further windows through Chrome.onCreateWindow.
            s.setSupportMultipleWindows(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            /* The same user agent as the main page. */
            s.setUserAgentString(from.getUserAgentString());
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(from.getBuiltInZoomControls());
            s.setDisplayZoomControls(false);
            s.setTextZoom(from.getTextZoom());
            /* Windows never get the location. */
            s.setGeolocationEnabled(false);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            wv.setBackgroundColor(Color.WHITE);
            CookieManager jar = CookieManager.getInstance();
            // The third-party cookie choice is set per WebView, so it is copied from main for each
            // new view.
            jar.setAcceptThirdPartyCookies(wv, jar.acceptThirdPartyCookies(main));
        }

        // ---------------------------------------------------------
        // Where it is going is decided here, once.
        // ---------------------------------------------------------

        void waitForAddress() {
            ui.postDelayed(() -> {
                // Windows that are PENDING or already decided are left alone. Only a window that
                // never named an address is closed.
                if (mode == UNDECIDED && !closed) close();
            }, FIRST_URL_MS);
        }

        /** Decides where this window is going from its first address.
         *  Returns true when the load is taken over here.
         *
         *  {@code show} loads the address into the view;
         *  {@code stop} stops a load already under way while the call
         *  is asked about. */
        boolean first(String url, boolean show, boolean stop) {
            // A closed window takes over every load, so nothing more loads in it.
            if (closed) return true;
            // Blank or offline addresses decide nothing. The WebView loads them, and the next
            // address decides.
            if (MigLinks.isOfflineOrBlank(url)) return false;

            /* Opened by and for the site: kept in the app. */
            if (MigLinks.newWindowAction(url, false) == MigLinks.SITE_CHILD) {
                site();
                // Returns false, so when called from shouldOverrideUrlLoading with show false the
                // WebView carries on its own load.
                if (show) view.loadUrl(url);
                // App pages are shown at once. Other site pages are shown by onPageStarted.
                if (MigLinks.isAppPage(url)) this.show();
                return false;
            }
            /* Not a web address: handed to whatever app takes it. */
            if (!MigLinks.isWeb(url)) {
                MigOut.external(activity, url);
                close();
                return true;
            }
            /* Links out of a payment page go to the browser. */
            if (MigLinks.isPayPage(openerUrl)) {
                MigOut.browser(activity, url);
                close();
                return true;
            }
            /* Anywhere else stays in a window only while a call is open. */
            mode = PENDING;
            // stop is true when called from onPageStarted, where the load has already begun and a
            // return value cannot cancel it.
            if (stop) view.stopLoading();
            callOpen(answer -> {
                if (closed) return;
                if (MigLinks.asCall(answer)) {
                    // ELSEWHERE is set before loading, so the next address goes to later() instead
                    // of asking again.
                    elsewhere();
                    this.show();
                    view.loadUrl(url);
                } else {
                    MigOut.external(activity, url);
                    close();
                }
            });
            // True means the load was taken over here and must not go on in the view.
            return true;
        }

        /** A page after the first, in a window that is already open. */
        boolean later(String url, boolean gesture) {
            // Blank, blob and site addresses load as usual. A window that comes back to the site
            // becomes a site window again.
            if (MigLinks.isOfflineOrBlank(url) || url.startsWith("blob:") || MigLinks.isSiteUrl(url)) {
                if (mode == ELSEWHERE && MigLinks.isSiteUrl(url)) site();
                return false;
            }
            if (!MigLinks.isWeb(url)) {
                // Other schemes never load in the window. They go to another app only when
                // opensAnotherApp allows it for this gesture, and are dropped otherwise.
                if (MigLinks.opensAnotherApp(url, gesture)) MigOut.external(activity, url);
                return true;
            }
            if (mode == SITE && MigLinks.isPayPage(view.getUrl())) {
                MigOut.browser(activity, url);
                return true;
            }
            // A window already showing another site follows further off-site links freely.
            if (mode == ELSEWHERE) return false;
            // A site window leaving the site asks about the call each time, since mode stays SITE
            // until a yes. On a no, the window stays open on its current page, unlike in first().
            callOpen(answer -> {
                if (closed) return;
                if (MigLinks.asCall(answer)) {
                    elsewhere();
                    view.loadUrl(url);
                } else {
                    MigOut.external(activity, url);
                }
            });
            return true;
        }

        private void site() {
            mode = SITE;
            // Only site pages may play media without a gesture.
            view.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        private void elsewhere() {
            mode = ELSEWHERE;
            view.getSettings().setMediaPlaybackRequiresUserGesture(true);
        }

        // ---------------------------------------------------------
        // Shown only once it is known where it is going.
        // ---------------------------------------------------------

        void show() {
            // Runs once. It is skipped for a closed window or a finishing activity.
            if (shown || closed || gone()) return;
            shown = true;

            int red = ContextCompat.getColor(activity, R.color.mig_red_deep);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(red);

            LinearLayout head = new LinearLayout(activity);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setMinimumHeight(dp(52));
            head.setPaddingRelative(dp(16), dp(2), dp(4), dp(2));

            LinearLayout names = new LinearLayout(activity);
            names.setOrientation(LinearLayout.VERTICAL);

            title = new TextView(activity);
            title.setTextColor(Color.WHITE);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setText(R.string.mig_win_loading);
            names.addView(title);

            where = new TextView(activity);
            where.setTextColor(0xCCFFFFFF);
            where.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            where.setSingleLine(true);
            where.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            where.setTextDirection(View.TEXT_DIRECTION_LTR);
            where.setVisibility(View.GONE);
            names.addView(where);

            // Width 0 with weight 1 lets the names fill the row and leaves the close button its
            // own width.
            head.addView(names, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            TextView close = new TextView(activity);
            close.setText(R.string.mig_win_close);
            close.setTextColor(Color.WHITE);
            close.setTypeface(Typeface.DEFAULT_BOLD);
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            close.setGravity(Gravity.CENTER);
            // Gives the close text a touch area of at least 48 dp.
            close.setMinWidth(dp(48));
            close.setMinHeight(dp(48));
            close.setPadding(dp(12), 0, dp(12), 0);
            TypedValue ripple = new TypedValue();
            // The borderless ripple is used only when the theme defines it.
            if (activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, ripple, true)) {
                close.setBackgroundResource(ripple.resourceId);
            }
            close.setOnClickListener(v -> close());
            head.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            root.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setProgressDrawable(ContextCompat.getDrawable(activity, R.drawable.mig_progress_window));
            bar.setMax(100);
            // Hidden until progress is reported. The bar is 3 dp tall.
            bar.setVisibility(View.GONE);
            root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

            FrameLayout body = new FrameLayout(activity);
            body.setBackgroundColor(Color.WHITE);
            body.addView(pull, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Height 0 with weight 1 gives the page all height left below the header and bar.
            root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

            ComponentDialog d = new ComponentDialog(activity, R.style.MigWindow);
            d.setContentView(root);
            Window w = d.getWindow();
            // Without a window there is no full-screen helper, and onShowCustomView then refuses
            // custom views.
            if (w != null) {
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                /* Edge to edge; the insets are applied as padding below. */
                WindowCompat.setDecorFitsSystemWindows(w, false);
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                /* Light system icons over the red header. */
                WindowInsetsControllerCompat ic =
                    WindowCompat.getInsetsController(w, w.getDecorView());
                ic.setAppearanceLightStatusBars(false);
                ic.setAppearanceLightNavigationBars(false);
                full = new MigChromeClient.FullScreen(activity, w);
            }
            /* Keeps the content clear of the system bars, the cutout
             * and the keyboard. */
            ViewCompat.setOnApplyWindowInsetsListener(root, (v, in) -> {
                Insets b = in.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
                int bottom = b.bottom;
                if (in.isVisible(WindowInsetsCompat.Type.ime())) {
                    // The bottom padding is the larger of the bars and the keyboard. With a 48 px
                    // bar and a 300 px keyboard it is 300.
                    bottom = Math.max(bottom, in.getInsets(WindowInsetsCompat.Type.ime()).bottom);
                }
                v.setPadding(b.left, b.top, b.right, bottom);
                // Consumed, so the insets are not applied again by the children.
                return WindowInsetsCompat.CONSUMED;
            });
            d.getOnBackPressedDispatcher().addCallback(d,
                    new OnBackPressedCallback(true) {
                        @Override
                        public void handleOnBackPressed() { back(); }
                    });
            // Any other dismissal of the dialog also closes the window.
            d.setOnDismissListener(i -> close());
            dialog = d;
            d.show();

            // Names the header at once from whatever the view already has.
            names(view.getTitle(), view.getUrl());
        }

        void names(String given, String url) {
            // Nothing is shown before show() builds the header.
            if (title == null) return;
            MigLinks.Parts parts = MigLinks.parse(url);
            // An address that cannot be parsed gives an empty host.
            String host = parts != null && parts.host != null ? parts.host : "";
            boolean site = MigLinks.isSiteUrl(url);

            /* The page's title, or its host when the title is missing
             * or only the address. */
            String name = given == null ? "" : given.trim();
            if (name.isEmpty() || name.equals(url)) {
                name = host.isEmpty() ? activity.getString(R.string.mig_win_loading) : host;
            }
            title.setText(name);

            /* The host is shown only for pages off the site. */
            where.setText(host);
            where.setVisibility(site || host.isEmpty() ? View.GONE : View.VISIBLE);
        }

        void back() {
            // Leaves full-screen video first, then goes back in history, and only then closes the
            // window.
            if (full != null && full.isOn()) { full.hide(); return; }
            if (view.canGoBack()) { view.goBack(); return; }
            close();
        }

        void close() {
            // Repeated calls do nothing, so the dismiss listener, the close button and the timers
            // may all call this.
            if (closed) return;
            closed = true;
            // Removed first, so wins reflects the change before anything else runs.
            wins.remove(this);

            if (full != null && full.isOn()) full.hide();
            if (dialog != null) {
                // The listener is cleared so this dismiss does not call close again.
                dialog.setOnDismissListener(null);
                try { dialog.dismiss(); } catch (RuntimeException ignored) { }
            }
            ViewGroup parent = (ViewGroup) view.getParent();
            // Detaches the view from pull before it is destroyed.
            if (parent != null) parent.removeView(view);
            /* The web view is destroyed on a later pass of the main loop. */
            ui.post(() -> {
                try { view.stopLoading(); view.destroy(); }
                catch (RuntimeException ignored) { }
            });
        }

        // ---------------------------------------------------------

        private final class Client extends WebViewClient {

            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String url = uri != null ? uri.toString() : null;
                // A null address loads normally while the window is open. Once closed, every load
                // is cancelled.
                if (url == null || closed) return closed;
                if (!request.isForMainFrame()) {
                    // In frames, other schemes are never loaded and go out only when
                    // opensAnotherApp allows it. Web, blank and blob frames load.
                    if (!MigLinks.isWeb(url) && !MigLinks.isOfflineOrBlank(url) && !url.startsWith("blob:")) {
                        if (MigLinks.opensAnotherApp(url, request.hasGesture())) {
                            MigOut.external(activity, url);
                        }
                        return true;
                    }
                    return false;
                }
                // show is false because a site address returns false and lets the WebView load it
                // itself.
                if (mode == UNDECIDED) return first(url, false, false);
                if (mode == PENDING) return true;   // the call is still being asked about
                return later(url, request.hasGesture());
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                if (closed) return;
                // Loads that start without passing the override above are decided here. A blank
                // address leaves the window undecided, and a taken-over load stops here.
                if (mode == UNDECIDED && (MigLinks.isOfflineOrBlank(url)
                        || first(url, false, true))) {
                    return;
                }
                if (mode == SITE || mode == ELSEWHERE) {
                    // A started page marks the window as committed, so the download callback no
                    // longer closes it.
                    committed = true;
                    show();
                    names(v.getTitle(), url);
                }
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Ends any pull-to-refresh spinner when a load finishes.
                pull.setRefreshing(false);
                names(v.getTitle(), url);
            }

            @Override
            public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail detail) {
                // Returning true keeps the app alive after the page's renderer is lost. The view
                // cannot be used again, so the window is closed.
                close();
                return true;
            }
        }

        private final class Chrome extends WebChromeClient {

            /** A window may open a further window when the user asked for it. */
            @Override
            public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                return user && open(v, msg);
            }

            @Override
            public void onCloseWindow(WebView v) {
                MigWindows.this.close(v);
            }

            @Override
            public void onRequestFocus(WebView v) {
                // Runs on a later pass, after this callback has returned.
                v.post(() -> MigWindows.this.focus(v));
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Window requests use the same permission handling as the main page.
                chrome.onPermissionRequest(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                chrome.onPermissionRequestCanceled(request);
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                return chrome.onShowFileChooser(v, callback, params);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (full == null) {
                    // Without the full-screen helper the custom view is refused at once by
                    // reporting it hidden.
                    callback.onCustomViewHidden();
                    return;
                }
                full.show(view, callback);
            }

            @Override
            public void onHideCustomView() {
                if (full != null) full.hide();
            }

            @Override
            public void onReceivedTitle(WebView v, String t) {
                // The header follows title changes while a page loads.
                names(t, v.getUrl());
            }

            @Override
            public void onProgressChanged(WebView v, int progress) {
                MigChromeClient.showProgress(bar, progress);
            }

            /** Windows never share the location. */
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback cb) {
                // Denied and not retained, so each request is denied again.
                cb.invoke(origin, false, false);
            }
        }
    }
}
