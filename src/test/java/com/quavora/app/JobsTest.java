/*
 * Drives the real MainActivity, started through AppHost.launch, by playing the parts a device
 * would: calling the WebView clients the app installed, answering the scripts it evaluates,
 * posting to its page bridges through AppHost.Pages, clicking its dialogs and answering its
 * permission requests. Most app reactions are posted to the main looper, so each callback is
 * followed by idle, which runs the due tasks and moves the clock for the app's timers. The
 * controller, activity and web fields point at the current activity and are replaced by launch and
 * after each recreate. AppHost's recorders are static and outlive a test, which is why the print
 * test clears JOBS before it counts.
 */
package com.quavora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** One test for each job of shared/JOBS.md, through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static final String SHOP = "https://site.example/en/shop";

    /**
     * Reassigned by launch and after controller.recreate(). The old activity and its WebView are
     * gone after a recreate, so tests must read them again.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before
    public void start() {
        // Each test begins from a null intent, which AppHost.launch documents as MainActivity's
        // launch intent. Tests that need an incoming link call launch again, and that replaces all
        // three fields.
        launch(null);
    }

    void launch(Intent intent) {
        // setup() takes the activity through create, start and resume. It runs after AppHost has
        // installed the WebView package, so the app sees a WebView when it builds its page.
        controller = AppHost.launch(intent);
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
    }

    MigChromeClient chrome() {
        // The cast ties these tests to the app installing a MigChromeClient. Any other client type
        // fails here with a ClassCastException.
        return (MigChromeClient) shadowOf(web).getWebChromeClient();
    }

    WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    /** The page's answer to the last script the app asked it to run. */
    static void answer(WebView view, String value) {
        // Only the most recent evaluateJavascript callback gets the value. If the app evaluates
        // another script first, the answer goes to that script instead. idle(0) then runs whatever
        // the app posts in reply.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle(0);
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then. idle(0) runs
        // only what is due now, while larger values let the app's delays and timeouts fire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void post(WebView view, String bridge, String message) {
        // Always posts as the top frame at SHOP. If the app never added that bridge, the lookup
        // inside AppHost.Pages.post has no map to read.
        AppHost.Pages.post(view, SHOP, bridge, message);
        idle(0);
    }

    /**
     * Only the address and the two flags vary. Method, redirect and headers are fixed, so the
     * app's loading decisions are checked against main frame versus subresource and tap versus no
     * tap.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Only the error code varies. The offline test relies on this to tell ERROR_FILE_NOT_FOUND,
     * which gets no offline page, from ERROR_CONNECT and ERROR_TIMEOUT, which do.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR"; }
        };
    }

    /**
     * The intent another app sends when it opens a link, handed to MainActivity at launch or
     * through controller.newIntent.
     */
    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    Intent started() {
        // Each call removes the intent it returns. Two calls in a row see two successive launches,
        // and the result is null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * button takes the DialogInterface.BUTTON_* constants. The cast requires the app's dialog to
     * be an AndroidX AlertDialog, and idle(0) runs whatever the click posts.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle(0);
    }

    static View notice(Activity activity) {
        // The app's notice is found by its tag under mig_root. Null means no notice is showing,
        // which several tests assert after a notice should have gone.
        return activity.findViewById(R.id.mig_root).findViewWithTag("mig-notice");
    }

    static List<View> withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT, a TextView matches when its text contains the given text,
        // ignoring case. A count can therefore include views whose text is longer than the text
        // searched for.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    void grant(String... permissions) {
        // The grant is made on the application's shadow, so activity.checkSelfPermission reports
        // these as granted. Every other permission stays denied.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** The system's answer to the app's last permission request. */
    void permissionsAnswered() {
        // Takes the app's most recent requestPermissions call. It fails if the app has asked for
        // nothing yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Builds the answer as the system would, from each permission's current state. The camera
        // test asks for CAMERA and MODIFY_AUDIO_SETTINGS and grants only CAMERA, so results become
        // granted then denied.
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        }
        // The request code is passed back unchanged, so the app can match this answer to its own
        // request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle(0);
    }

    @Test
    public void startShowsTheSiteInThePullLayoutBetweenTheBars() {
        assertEquals(MigLinks.HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getParent() instanceof MigPullLayout);
        assertTrue(client() instanceof MigWebViewClient);
        assertNotNull(chrome());
        assertTrue(web.getSettings().supportMultipleWindows());
        // A www subdomain of the site, loaded by a tap in the main frame, must stay in the WebView
        // (false) and launch no other app.
        assertFalse(client().shouldOverrideUrlLoading(web, request("https://www.site.example/en/shop", true, true)));
        assertNull(started());

        View decor = activity.getWindow().getDecorView();
        // The system bars take 40 at the top and 48 at the bottom, and a visible keyboard takes
        // 300 at the bottom.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
                .setVisible(WindowInsetsCompat.Type.ime(), true).build();
        ViewCompat.dispatchApplyWindowInsets(decor, insets);
        // The top padding follows the status bar. The bottom padding must be the keyboard's 300
        // rather than the bar's 48 while the keyboard is shown.
        assertEquals(40, decor.getPaddingTop());
        assertEquals(300, decor.getPaddingBottom());
    }

    @Test
    public void incomingLinkAtLaunchIsParkedThenLoaded() {
        launch(view(SHOP));
        assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void incomingCallLinkDuringACallAsksThenOpensInTheMainPage() {
        // Sent to the already running activity. The app first asks the page whether a call is in
        // progress, and the true answer makes it ask the user before leaving the call.
        String meeting = "https://site.example/meeting/room1";
        controller.newIntent(view(meeting));
        answer(web, "true");
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(meeting, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void incomingLinkLoadsInTheMainPageWithNoCallAndInAWindowDuringOne() {
        // With no call in progress the link replaces the main page straight away. With a call in
        // progress the main page stays on team, and the link appears in a dialog window that has a
        // single close control.
        String team = "https://site.example/en/team";
        controller.newIntent(view(team));
        answer(web, "false");
        assertEquals(team, shadowOf(web).getLastLoadedUrl());

        controller.newIntent(view(SHOP));
        answer(web, "true");
        assertEquals(team, shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.mig_win_close)).size());
    }

    @Test
    public void nonAppSiteLinkGoesToABrowserAndTheHandoffFinishes() {
        // A site address that the test treats as a file rather than an app page. At launch it must
        // be handed to a browser-only intent, and the activity must finish instead of showing it.
        String file = "https://site.example/media/guide.pdf";
        launch(view(file));
        Intent out = started();
        assertEquals(file, out.getDataString());
        assertTrue(out.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals(Intent.ACTION_MAIN, out.getSelector().getAction());
        assertTrue(activity.isFinishing());
    }

    /** A device with no browser app: launches that need one fail. */
    public static class NoBrowser extends Activity {
        @Override
        public void startActivity(Intent intent) {
            // Fails exactly the launches that carry a selector, which is how the app's
            // browser-only intents are built here. Plain ACTION_VIEW intents still start.
            if (intent.getSelector() != null) throw new ActivityNotFoundException();
            super.startActivity(intent);
        }
    }

    @Test
    public void withNoBrowserASiteLinkFailsWithAToastAndOthersGoToAnyApp() {
        Activity device = Robolectric.buildActivity(NoBrowser.class).setup().get();
        // For a site link the browser-only launch fails: the call returns false, a toast is shown
        // and nothing is started. For another site's link, MigOut.browser falls back to a plain
        // view intent with no selector.
        assertFalse(MigOut.browser(device, "https://site.example/media/guide.pdf"));
        assertEquals(device.getString(R.string.mig_link_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(device).getNextStartedActivity());

        String other = "https://other.example/a";
        assertTrue(MigOut.browser(device, other));
        Intent out = shadowOf(device).getNextStartedActivity();
        assertEquals(other, out.getDataString());
        assertNull(out.getSelector());
    }

    @Test
    public void backStepsOverOfflineEntriesThenAsksBeforeLeaving() {
        ShadowWebView history = shadowOf(web);
        // History becomes a, then the offline page, then b, with b current.
        history.pushEntryToHistory("https://site.example/a");
        history.pushEntryToHistory(MigLinks.OFFLINE_URL);
        history.pushEntryToHistory("https://site.example/b");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The page answering false leaves back to the app. Going back must pass over the offline
        // entry and land on a.
        answer(web, "false");
        assertEquals("https://site.example/a", web.copyBackForwardList().getCurrentItem().getUrl());

        // A fresh activity whose history has no earlier page, so back can only offer to leave.
        launch(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The exit dialog must show with no callback answered, so the app has to stop waiting for
        // the page within 1000 ms of the back press.
        idle(1000); // no answer from the page
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(web, "false");
        // The positive button is the only step in this test that finishes the activity. The
        // earlier negative click left it running.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoIsLeftByBackFirst() {
        View video = new View(activity);
        boolean[] hidden = {false};
        // The video view is added straight to the window's decor view, and the orientation is
        // opened to the sensor.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(video.getParent() == activity.getWindow().getDecorView());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());

        // Back must leave full screen before anything else. The hide callback runs, the view is
        // removed, orientation returns to unspecified, and no script is sent to the page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void mainFrameNetworkFailureShowsTheOfflinePageWithItsRetryAddress() {
        // A failed subresource and a main-frame ERROR_FILE_NOT_FOUND must both leave the page
        // alone, with no offline page loaded.
        client().onReceivedError(web, request(SHOP + "/logo.png", false, false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client().onReceivedError(web, request(SHOP, true, false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // A network failure of a main frame outside the site shows the offline page. Its retry
        // address is HOME rather than the failed cdn address, written as a JSON-quoted string
        // before the closing head tag.
        client().onReceivedError(web, request("https://cdn.example/x", true, false), error(WebViewClient.ERROR_CONNECT));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(MigLinks.OFFLINE_URL, page.baseUrl);
        assertTrue(page.data.contains("<script>window.MIG_RETRY_URL=" + JSONObject.quote(MigLinks.HOME) + ";</script></head>"));
        assertTrue(page.data.contains("location.href = window.MIG_RETRY_URL"));

        // A timeout on a site page keeps that page as the retry address, so retrying returns the
        // user to SHOP.
        client().onReceivedError(web, request(SHOP, true, false), error(WebViewClient.ERROR_TIMEOUT));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("MIG_RETRY_URL=" + JSONObject.quote(SHOP)));
    }

    @Test
    public void appSettingsLinksOpenTheAppsDetailsScreen() {
        // The app-settings: scheme is handled by the app (true) and opens the system screen for
        // this package, with data "package:com.quavora.app".
        assertTrue(client().shouldOverrideUrlLoading(web, request("app-settings:", true, true)));
        Intent out = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, out.getAction());
        assertEquals("package:com.quavora.app", out.getDataString());
    }

    @Test
    public void pageProcessGoneRebuildsTheActivityUntilTheThirdTimeInAMinute() {
        // A render process that crashed. The test only needs didCrash, and the priority is fixed
        // at 0.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return 0; }
        };
        idle(61_000); // apart from any earlier test's
        // The live=1 query is on this address so that the first rebuild can show it being dropped.
        web.loadUrl(SHOP + "?live=1");
        for (int time = 1; time <= 3; time++) {
            MainActivity before = activity;
            // Each time, the app takes the event (true) and destroys the WebView. Times one and
            // two rebuild the activity, and the third within the minute finishes it.
            assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, detail));
            assertTrue(shadowOf(web).wasDestroyCalled());
            if (time == 3) {
                assertTrue(before.isFinishing());
                return;
            }
            idle(0);
            // The rebuilt activity has a new WebView, so web is read again before the next round.
            activity = controller.recreate().get();
            web = activity.findViewById(R.id.webview);
            assertFalse(before.isFinishing());
            // Only the first rebuild is checked for its address: the page comes back as SHOP
            // without live=1.
            if (time == 1) assertEquals(SHOP, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void placeAndWaitingLinkAreOpenedAgainAfterARestore() {
        // Across a recreate, live=1 and the lt fragment are both dropped, so SHOP?live=1&q=2#lt=x
        // reloads as SHOP?q=2.
        web.loadUrl(SHOP + "?live=1&q=2#lt=x");
        activity = controller.recreate().get();
        web = activity.findViewById(R.id.webview);
        assertEquals(SHOP + "?q=2", shadowOf(web).getLastLoadedUrl());

        String waiting = "https://site.example/en/team";
        // The link is never answered before the recreate. The new activity must still open it, so
        // a link waiting for the page's answer survives the rebuild.
        controller.newIntent(view(waiting));
        activity = controller.recreate().get();
        assertEquals(waiting, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void legacySessionIsKeptOnStopAndPutBackAtTheNextStart() {
        CookieManager jar = CookieManager.getInstance();
        // Only the PHPSESSID cookie is checked. Stopping the activity must keep its value, since
        // the jar is emptied before the next start.
        jar.setCookie(MigLinks.HOME, "PHPSESSID=abc123def456; Path=/");
        controller.pause().stop();
        jar.removeAllCookies(null);
        launch(null);
        // The value must come back for the site's api path as well as its home.
        // MigLinks.cookieValue reads the named value out of the Cookie header string.
        assertEquals("abc123def456", MigLinks.cookieValue(jar.getCookie(MigLinks.HOME + "api/index.php"), "PHPSESSID"));

        controller.pause().stop();
        jar.removeAllCookies(null);
        // The saved time is moved back 25 hours, and the next start must then leave the jar empty,
        // so a saved session that old is not restored.
        activity.getSharedPreferences("mig_session", Activity.MODE_PRIVATE).edit()
                .putLong("at", System.currentTimeMillis() - 25L * 60 * 60 * 1000).apply();
        launch(null);
        assertNull(jar.getCookie(MigLinks.HOME));
    }

    /** Opens a window as the page's window.open from a tap does. */
    WebView openWindow(WebView opener) {
        // The app is expected to put its new WebView into this transport. The returned view is
        // then the window that window.open would get.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        Message msg = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
        WebChromeClient chrome = shadowOf(opener).getWebChromeClient();
        // The arguments are isDialog false and isUserGesture true. The app must accept the window
        // (true) for the returned view to be non-null.
        assertTrue(chrome.onCreateWindow(opener, false, true, msg));
        return transport.getWebView();
    }

    static WebViewClient client(WebView window) {
        return shadowOf(window).getWebViewClient();
    }

    @Test
    public void windowOpenFromATapShowsASiteWindowThatClosesByItsButton() {
        WebView window = openWindow(web);
        // The first site load in a new window stays inside it (false) and shows the window's
        // dialog.
        assertFalse(client(window).shouldOverrideUrlLoading(window, request(SHOP, true, true)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View header = dialog.getWindow().getDecorView();
        client(window).onPageStarted(window, SHOP, null);
        // Once a page starts, the dialog's header shows the page's host.
        assertEquals(1, withText(header, "site.example").size());

        shadowOf(window).getWebChromeClient().onProgressChanged(window, 40);
        // The window's progress bar is taken as the second child of the view three parents above
        // the window. Changing that layout breaks this lookup.
        ProgressBar bar = (ProgressBar) ((ViewGroup) window.getParent().getParent().getParent()).getChildAt(1);
        assertEquals(40, bar.getProgress());

        // The close control dismisses the dialog at once, but the WebView is destroyed only after
        // the posted work runs.
        withText(header, activity.getString(R.string.mig_win_close)).get(0).performClick();
        assertFalse(dialog.isShowing());
        idle(0);
        assertTrue(shadowOf(window).wasDestroyCalled());
    }

    Message transport(WebView opener) {
        // Builds a transport for calls where only onCreateWindow's return value is checked.
        return new Handler(Looper.getMainLooper()).obtainMessage(0, opener.new WebViewTransport());
    }

    @Test
    public void windowsNeedATapAreAtMostThreeAndCloseWhenTheyNameNoAddress() {
        // Without a tap the app refuses the window (false).
        assertFalse(chrome().onCreateWindow(web, false, false, transport(web)));
        WebView first = openWindow(web);
        openWindow(web);
        openWindow(first);
        // Two windows from the main page and one from the first window make three, so a fourth is
        // refused.
        assertFalse(chrome().onCreateWindow(web, false, true, transport(web)));

        // None of these windows ever loaded an address. At 9 s the first is still open, by 10 s it
        // is destroyed, and then a new window is accepted again.
        idle(9_000);
        assertFalse(shadowOf(first).wasDestroyCalled());
        idle(1_000);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(chrome().onCreateWindow(web, false, true, transport(web)));
    }

    @Test
    public void windowLinksGoToAppsTheBrowserOrStayOnlyDuringACall() {
        WebView window = openWindow(web);
        // A tel: link in a window is handed to another app.
        assertTrue(client(window).shouldOverrideUrlLoading(window, request("tel:123", true, true)));
        assertEquals("tel:123", started().getDataString());

        String other = "https://other.example/x";
        window = openWindow(web);
        assertTrue(client(window).shouldOverrideUrlLoading(window, request(other, true, true)));
        // The call check is answered on the main WebView, not on the window. With no call in
        // progress, the other site opens in any app without a selector and the window closes.
        answer(web, "false");
        Intent out = started();
        assertEquals(other, out.getDataString());
        assertNull(out.getSelector());
        assertTrue(shadowOf(window).wasDestroyCalled());

        window = openWindow(web);
        client(window).shouldOverrideUrlLoading(window, request(other, true, true));
        // During a call the other site loads inside the window instead of leaving the app. Its
        // host then appears twice in the header.
        answer(web, "true");
        assertEquals(other, shadowOf(window).getLastLoadedUrl());
        client(window).onPageStarted(window, other, null);
        assertEquals(2, withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "other.example").size());

        // With the opener on a /pay/ page, an outside link from its window goes to a browser-only
        // intent.
        web.loadUrl("https://site.example/pay/123");
        window = openWindow(web);
        assertTrue(client(window).shouldOverrideUrlLoading(window, request("https://bank.example/3ds", true, true)));
        assertTrue(started().getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
    }

    @Test
    public void backInAWindowStepsThroughItsHistoryThenClosesItAndFocusClosesWindows() {
        WebView window = openWindow(web);
        client(window).shouldOverrideUrlLoading(window, request(SHOP, true, true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // While the window can go back, back in its dialog calls goBack. Once it cannot, back
        // closes the dialog.
        shadowOf(window).setCanGoBack(true);
        ((androidx.activity.ComponentDialog) dialog).getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(window).getGoBackInvocations());
        shadowOf(window).setCanGoBack(false);
        ((androidx.activity.ComponentDialog) dialog).getOnBackPressedDispatcher().onBackPressed();
        assertFalse(dialog.isShowing());

        WebView closing = openWindow(web);
        // A page calling window.close destroys the window after the posted work runs.
        shadowOf(closing).getWebChromeClient().onCloseWindow(closing);
        idle(0);
        assertTrue(shadowOf(closing).wasDestroyCalled());

        WebView a = openWindow(web);
        WebView b = openWindow(a);
        client(a).shouldOverrideUrlLoading(a, request(SHOP, true, true));
        client(b).shouldOverrideUrlLoading(b, request(SHOP, true, true));
        // Focus on a window closes the windows opened above it: b goes and a stays. Focus on the
        // main page closes a as well.
        shadowOf(a).getWebChromeClient().onRequestFocus(a);
        idle(0);
        assertTrue(shadowOf(b).wasDestroyCalled());
        assertFalse(shadowOf(a).wasDestroyCalled());
        chrome().onRequestFocus(web);
        idle(0);
        assertTrue(shadowOf(a).wasDestroyCalled());
    }

    @Test
    public void cameraAndMicrophoneGoToSitePagesOnlyWithOneSystemRequest() {
        // A fake request that records whether the app granted or denied it.
        class Ask extends PermissionRequest {
            final String origin;
            final String[] resources;
            String answer;
            Ask(String origin, String... resources) { this.origin = origin; this.resources = resources; }
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answer = "grant"; }
            public void deny() { answer = "deny"; }
        }
        Ask other = new Ask("https://other.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // A camera request from outside the site is denied at once.
        chrome().onPermissionRequest(other);
        assertEquals("deny", other.answer);

        Ask camera = new Ask(MigLinks.HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Ask both = new Ask(MigLinks.HOME, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome().onPermissionRequest(camera);
        chrome().onPermissionRequest(both);
        // Two site requests waiting together produce one system request. It asks for CAMERA and
        // MODIFY_AUDIO_SETTINGS, not one request per page ask.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.CAMERA);
        permissionsAnswered();
        // Granting only CAMERA grants the camera-only request and denies the one that also wanted
        // audio.
        assertEquals("grant", camera.answer);
        assertEquals("deny", both.answer);

        Ask again = new Ask(MigLinks.HOME, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        // With CAMERA already granted, a new camera request is granted on the spot, with no system
        // request to answer.
        chrome().onPermissionRequest(again);
        assertEquals("grant", again.answer);
    }

    /**
     * A file input with a single accept type. createIntent is what a plain WebView would open for
     * it.
     */
    static WebChromeClient.FileChooserParams accepting(String accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(accept);
            }
        };
    }

    @Test
    public void imageInputGetsAPickerWithACameraAndReceivesThePhoto() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registers a camera app so that an image-capture intent resolves. The test expects the
        // capture choice only when one exists.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Uri[][] picked = {null};
        assertTrue(chrome().onShowFileChooser(web, files -> picked[0] = files, accepting("image/png")));
        // CAMERA is asked for before the chooser opens, and the chooser starts only after the
        // answer.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        permissionsAnswered();

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", files.getType());
        assertArrayEquals(new String[] {"image/png"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.quavora.app.fileprovider", photo.toString().substring(0, 38));

        // Takes the file the app created under cache/camera for the photo, which assumes exactly
        // one file is there.
        File shot = new File(activity.getCacheDir(), "camera").listFiles()[0];
        try (FileOutputStream out = new FileOutputStream(shot)) { out.write(new byte[] {1, 2, 3}); }
        // RESULT_OK with no data means the camera filled the photo file. The page must then
        // receive that photo's address.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, picked[0]);
        assertTrue(shot.exists());
    }

    @Test
    public void pageDialogsAreCancelledQuietlyWhileClosing() {
        JsResult alert = new JsResult(result -> { });
        // While the activity runs, the app leaves alerts to the default handling (false).
        assertFalse(chrome().onJsAlert(web, SHOP, "hi", alert));
        activity.finish();
        // Once finishing, every page dialog is taken (true) and cancelled, with none shown.
        assertTrue(chrome().onJsAlert(web, SHOP, "hi", alert));
        assertTrue(shadowOf(alert).wasCancelled());
        assertTrue(chrome().onJsConfirm(web, SHOP, "ok?", new JsResult(r -> { })));
        assertTrue(chrome().onJsPrompt(web, SHOP, "name?", "", new JsPromptResult(r -> { })));
        assertTrue(chrome().onJsBeforeUnload(web, SHOP, "leave?", new JsResult(r -> { })));
    }

    @Test
    public void progressShowsWhileLoadingAndHidesAtTheEnd() {
        ProgressBar bar = activity.findViewById(R.id.mig_progress);
        // A report of 2 makes the bar visible with a progress of 5, so very low values are shown
        // raised. At 100 the bar is gone.
        chrome().onProgressChanged(web, 2);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(5, bar.getProgress());
        chrome().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void webFileGoesToDownloadManagerWithTheSessionThenOffersOpen() {
        CookieManager.getInstance().setCookie(MigLinks.HOME, "sid=7");
        // The download carries the site cookie, the page's user agent and a content disposition
        // naming report.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart(MigLinks.HOME + "files/report.pdf", "Agent/1",
                "attachment; filename=report.pdf", "application/pdf", 10);
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        assertEquals(1, manager.getRequestCount());
        long id = 0; // the first id ShadowDownloadManager gives
        DownloadManager.Request request = manager.getRequest(id);
        ShadowDownloadManager.ShadowRequest sent = shadowOf(request);
        assertEquals("report.pdf", sent.getTitle().toString());
        // The request must carry the WebView's cookie and the page's user agent as headers, and
        // its title must be the file name.
        assertTrue(sent.getRequestHeaders().toString().contains("User-Agent Agent/1"));
        assertTrue(sent.getRequestHeaders().toString().contains("Cookie sid=7"));
        assertEquals(activity.getString(R.string.mig_dl_started, "report.pdf"), ShadowToast.getTextOfLatestToast());

        sent.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A completed download with a successful status shows the notice with done and open texts.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(0);
        View notice = notice(activity);
        assertEquals(1, withText(notice, activity.getString(R.string.mig_dl_done, "report.pdf")).size());
        assertEquals(1, withText(notice, activity.getString(R.string.mig_dl_open)).size());
    }

    @Test
    public void dataFileIsSavedToDownloadsAndOpensFromTheNotice() throws Exception {
        // A data: URL is saved directly, with no download manager involved.
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;base64,SGVsbG8=", "", "", "", 5);
        String saved = "plain_base64_SGVsbG8_.bin"; // URLUtil's name for a data: URL, made safe
        View notice = notice(activity);
        assertEquals(1, withText(notice, activity.getString(R.string.mig_dl_done, saved)).size());
        // Opening from the notice removes the notice and starts a VIEW intent with a generic type.
        withText(notice, activity.getString(R.string.mig_dl_open)).get(0).performClick();
        assertNull(notice(activity));
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/octet-stream", open.getType());
        // The opened address must read back the saved bytes, checked against the asserted text as
        // UTF-8.
        try (InputStream in = activity.getContentResolver().openInputStream(open.getData())) {
            assertEquals("Hello", new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void blobFileReadByThePageIsSavedAndForeignMessagesAreDropped() throws Exception {
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://site.example/9f2c", "", "", "", 2);
        // A blob: URL is handed to the page in a script that quotes it, because only the page can
        // read a blob.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"blob:https://site.example/9f2c\""));
        String script = AppHost.Pages.SCRIPTS.get(web).keySet().stream()
                .filter(text -> text.contains("__migDl")).findFirst().get();
        // The key is what the document-start script passes to its function: the text between the
        // last `})("` and the final three characters. For example `})("abc");` gives abc.
        String key = script.substring(script.lastIndexOf("})(\"") + 4, script.length() - 3);

        // A message with the wrong key is dropped and shows no notice.
        post(web, "MIGAppDownload", "{\"k\":\"forged\",\"name\":\"x.txt\",\"data\":\"data:,Hi\"}");
        assertNull(notice(activity));
        // With the right key, a reported error shows the failure toast.
        post(web, "MIGAppDownload", "{\"k\":\"" + key + "\",\"error\":1}");
        assertEquals(activity.getString(R.string.mig_file_failed), ShadowToast.getTextOfLatestToast());

        // A name containing a path is made safe: ../notes.txt is saved as file.._notes.txt.
        post(web, "MIGAppDownload", "{\"k\":\"" + key + "\",\"name\":\"../notes.txt\",\"type\":\"text/plain\",\"data\":\"data:text/plain;base64,SGk=\"}");
        assertEquals(1, withText(notice(activity), activity.getString(R.string.mig_dl_done, "file.._notes.txt")).size());
    }

    @Test
    public void windowPrintPrintsThePageAtMostOnceInAGap() {
        // JOBS is static and keeps jobs from earlier tests, so it is cleared first. The 2 s idle
        // moves past any earlier print's gap.
        AppHost.Printer.JOBS.clear();
        idle(2000);
        post(web, "MIGAppPrint", "print");
        post(web, "MIGAppPrint", "print");
        // Two prints at the same moment make one job, named after the page's title.
        assertEquals(Arrays.asList(web.getTitle()), AppHost.Printer.JOBS);
        idle(1500);
        // 1500 ms after the first print, another print is accepted.
        post(web, "MIGAppPrint", "print");
        assertEquals(2, AppHost.Printer.JOBS.size());
    }

    static boolean touch(ViewGroup view, int action, float x, float y) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState. The call
        // returns whether the layout would take over the gesture from the WebView.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        boolean taken = view.onInterceptTouchEvent(event);
        event.recycle();
        return taken;
    }

    @Test
    public void pullRefreshesOnlyWhenThePageAgreesAndTheGestureIsAPull() {
        MigPullLayout pull = activity.findViewById(R.id.mig_pull);
        touch(pull, MotionEvent.ACTION_DOWN, 100, 100);
        // The page's answer to a pull arrives after the touch-down. With "0" a straight pull down
        // of 200 is not taken.
        post(web, "MIGAppPull", "0");
        assertFalse(touch(pull, MotionEvent.ACTION_MOVE, 100, 300));

        touch(pull, MotionEvent.ACTION_DOWN, 100, 100);
        post(web, "MIGAppPull", "1");
        // With "1" but a mostly sideways move (200 across, 40 down), the gesture is not taken.
        assertFalse(touch(pull, MotionEvent.ACTION_MOVE, 300, 140));

        touch(pull, MotionEvent.ACTION_DOWN, 100, 100);
        post(web, "MIGAppPull", "1");
        // With "1" and a downward move of 200, the layout takes the gesture.
        assertTrue(touch(pull, MotionEvent.ACTION_MOVE, 100, 300));
    }

    @Test
    public void longPressOnAWebLinkOffersCopyShareAndBrowser() {
        String link = "https://other.example/page";
        // A long press on a link to an outside web page.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        web.createContextMenu(menu);
        // The three items are copy, share and browser. Copy puts the link on the clipboard, share
        // starts a chooser, and browser uses a browser-only intent.
        assertEquals(3, menu.size());
        menu.performItemAction(menu.getItem(0), 0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu.performItemAction(menu.getItem(1), 0);
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
        menu.performItemAction(menu.getItem(2), 0);
        assertTrue(started().getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));

        // A non-web link gets no menu at all.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "tel:123"));
        menu = new ContextMenuBuilder(activity);
        web.createContextMenu(menu);
        assertEquals(0, menu.size());
    }

    @Test
    public void noticeShowsOneAtATimeAndGoesAfterEightSeconds() {
        boolean[] acted = {false};
        // A second notice replaces the first, so only "second" is shown.
        MigOut.notice(web, "first", "Undo", () -> acted[0] = true);
        MigOut.notice(web, "second", "Undo", () -> acted[0] = true);
        View pill = notice(activity);
        assertEquals(1, withText(pill, "second").size());
        assertEquals(0, withText(activity.findViewById(R.id.mig_root), "first").size());
        // Its action runs on click and removes the notice.
        withText(pill, "Undo").get(0).performClick();
        assertTrue(acted[0]);
        assertNull(notice(activity));

        MigOut.notice(web, "third", null, null);
        // A notice without an action is gone after 8 s.
        idle(8000);
        assertNull(notice(activity));

        // A view with no activity layout around it gets a toast instead of a notice.
        MigOut.notice(new TextView(activity), "alone", null, null);
        assertEquals("alone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backForwardCacheIsTurnedOn() {
        // The map is keyed by this WebView's settings object. TRUE means the app called
        // setBackForwardCacheEnabled(true) on it.
        assertEquals(Boolean.TRUE, AppHost.Settings.BACK_FORWARD_CACHE.get(web.getSettings()));
    }
}
