package com.quavora.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths the jobs rest on, outside MigLinks. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void askGathersTapsUntilAnswered() {
        MigAsk<String> ask = new MigAsk<>();
        assertTrue(ask.add("a"));
        assertFalse(ask.add("b"));
        assertFalse(ask.add("c"));
        assertTrue(ask.remove("c"));
        assertTrue(ask.isOpen());
        assertEquals(Arrays.asList("a", "b"), ask.answer());
        assertFalse(ask.isOpen());
        assertTrue(ask.add("d"));
        assertEquals(Collections.singletonList("d"), ask.answer());

        assertTrue(MigAsk.allHeld(null, null));
        assertTrue(MigAsk.allHeld(new String[0], null));
        assertFalse(MigAsk.allHeld(new String[] {"x"}, null));
        assertFalse(MigAsk.allHeld(new String[] {"x", "y"}, new HashSet<>(Arrays.asList("x"))));
    }

    @Test
    public void pullIsRefusedForPinchesSidewaysSwipesAndWithoutThePage() {
        assertTrue(MigPullLayout.pinchOrSideways(2, 0, 50, 8));
        assertFalse(MigPullLayout.pinchOrSideways(1, 3, 4, 8));
        assertTrue(MigPullLayout.pinchOrSideways(1, 10, 10, 8));
        assertTrue(MigPullLayout.pinchOrSideways(1, -10, 3, 8));
        assertFalse(MigPullLayout.pinchOrSideways(1, 5, 20, 8));

        assertFalse(MigPullLayout.refusesPull(false, false, true, true, false));
        assertTrue(MigPullLayout.refusesPull(true, true, false, true, false));
        assertFalse(MigPullLayout.refusesPull(false, false, true, false, true));
        assertTrue(MigPullLayout.refusesPull(false, false, false, false, false));
        assertTrue(MigPullLayout.refusesPull(false, true, true, false, false));
        assertTrue(MigPullLayout.refusesPull(true, true, false, false, false));
        assertFalse(MigPullLayout.refusesPull(false, true, false, false, false));
    }

    @Test
    public void unreachableMeansNetworkCodesOrUnknownNetworkNames() {
        for (int code : new int[] {WebViewClient.ERROR_CONNECT, WebViewClient.ERROR_TIMEOUT,
                WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_IO, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
                WebViewClient.ERROR_PROXY_AUTHENTICATION, WebViewClient.ERROR_TOO_MANY_REQUESTS}) {
            assertTrue(MigWebViewClient.isUnreachable(code, null));
        }
        assertFalse(MigWebViewClient.isUnreachable(WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_CONNECTION_RESET"));
        assertTrue(MigWebViewClient.isUnreachable(WebViewClient.ERROR_UNKNOWN, "net::ERR_CONNECTION_REFUSED"));
        assertTrue(MigWebViewClient.isUnreachable(WebViewClient.ERROR_UNKNOWN, "net::ERR_INTERNET_DISCONNECTED"));
        assertFalse(MigWebViewClient.isUnreachable(WebViewClient.ERROR_UNKNOWN, "net::ERR_BLOCKED_BY_CLIENT"));
        assertFalse(MigWebViewClient.isUnreachable(WebViewClient.ERROR_UNKNOWN, null));
    }

    @Test
    public void appSettingsLinksAreMatchedWithoutCase() {
        assertTrue(MigOut.isAppSettings("APP-SETTINGS:x"));
        assertTrue(MigOut.isAppSettings("app-settings:"));
        assertFalse(MigOut.isAppSettings("app-settings"));
        assertFalse(MigOut.isAppSettings("https://app-settings:"));
        assertFalse(MigOut.isAppSettings(null));
    }

    @Test
    public void pageNamesAreMadeSafeAndNumbered() {
        assertEquals("file.._a b_.txt", MigDownloads.safeName("../a b?.txt"));
        assertEquals("file", MigDownloads.safeName("  "));
        assertEquals("file", MigDownloads.safeName(null));
        assertEquals("Grüße_1.pdf", MigDownloads.safeName("Grüße/1.pdf"));
        String longName = new String(new char[90]).replace('\0', 'x') + ".pdf";
        assertEquals(80, MigDownloads.safeName(longName).length());
        assertTrue(MigDownloads.safeName(longName).endsWith("x.pdf"));
        assertEquals("notes.txt", MigDownloads.chooseName(" notes.txt ", "download"));
        assertEquals("download", MigDownloads.chooseName("", "download"));

        assertEquals("report (2).pdf", MigDownloads.numbered("report.pdf", 2));
        assertEquals("a.tar (1).gz", MigDownloads.numbered("a.tar.gz", 1));
        assertEquals(".env (3)", MigDownloads.numbered(".env", 3));
        assertEquals("README (1)", MigDownloads.numbered("README", 1));
    }

    @Test
    public void scriptStringsCannotBreakOutOfTheirScript() {
        assertEquals("\"a\\\"b\\\\c\"", MigDownloads.jsString("a\"b\\c"));
        assertEquals("\"\\u003c/script\\u003e\\u000a\\u2028\"", MigDownloads.jsString("</script>\n\u2028"));
        assertEquals("null", MigDownloads.jsString(null));
        String script = MigDownloads.readBlobScript("blob:x", "n'\"", "k");
        assertTrue(script.endsWith("})(\"blob:x\",\"n'\\\"\",\"k\");"));
    }

    static String saved(Activity activity) throws Exception {
        View notice = JobsTest.notice(activity);
        if (notice == null) return null;
        JobsTest.withText(notice, activity.getString(R.string.mig_dl_open)).get(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        try (InputStream in = activity.getContentResolver().openInputStream(open.getData())) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void dataFilesAreDecodedAndBadEmptyOrOversizedOnesRefused() throws Exception {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = activity.findViewById(R.id.webview);
        String failed = activity.getString(R.string.mig_file_failed);

        shadowOf(web).getDownloadListener().onDownloadStart("data:,Hi%20there%21", "", "", "text/plain", 0);
        assertEquals("Hi there!", saved(activity));
        shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain;charset=utf-8;base64,SGk=", "", "", "", 0);
        assertEquals("Hi", saved(activity));

        String[] refused = {"data:text/plain;base64,%%%", "data:,", "data:text/plain",
                "data:," + new String(new char[25 * 1024 * 1024 + 1]).replace('\0', 'a')};
        for (String url : refused) {
            ShadowToast.reset();
            shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "", 0);
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertNull(saved(activity));
        }
        ShadowToast.reset();
        shadowOf(web).getDownloadListener().onDownloadStart("ftp://site.example/x", "", "", "", 0);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherInputsGetAnyFileMixedMediaGoesToCapacitorAndCancelGivesNothing() {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = activity.findViewById(R.id.webview);
        MigChromeClient chrome = (MigChromeClient) shadowOf(web).getWebChromeClient();
        Uri[][] picked = {{Uri.EMPTY}};
        assertTrue(chrome.onShowFileChooser(web, files -> picked[0] = files, JobsTest.accepting(".pdf")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("*/*", files.getType());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);

        Uri[][] again = {{Uri.EMPTY}};
        chrome.onShowFileChooser(web, files2 -> again[0] = files2, JobsTest.accepting("image/png"));
        Uri one = Uri.parse("content://picker/1");
        Uri two = Uri.parse("content://picker/2");
        Intent result = new Intent();
        result.setClipData(ClipData.newRawUri("", one));
        result.getClipData().addItem(new ClipData.Item(two));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[] {one, two}, again[0]);

        chrome.onShowFileChooser(web, files3 -> { }, JobsTest.accepting("image/png, video/mp4"));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
