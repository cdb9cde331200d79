/*
 * Pins down the URL and string rules of MigLinks as plain JUnit 4 assertions that need no Android
 * runtime. The covered rules are URL parsing, which hosts count as the site, which paths are app,
 * pay or call pages, and how incoming links and new windows are routed. Also covered are how far
 * back skips, what a restored URL keeps, and how cookies and file-input accept lists are read.
 * Every test calls static MigLinks methods on literal inputs, so the tests share no state and can
 * run in any order.
 */
package com.quavora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The URL rules the jobs rest on. */
public class MigLinksTest {

    /**
     * The site origin with no path, so SITE + "/x" builds a site URL.
     */
    static final String SITE = "https://site.example";

    @Test
    public void parseSplitsByHand() {
        // Surrounding spaces, the upper-case scheme, the user part, the port and the host's
        // trailing dot are all dropped. The fragment keeps its own '?', so only the first '#' ends
        // the query.
        MigLinks.Parts parts = MigLinks.parse(" HTTPS://user@Site.Example.:8443/a/b?x=1#f?g ");
        assertEquals("https", parts.scheme);
        assertEquals("site.example", parts.host);
        assertEquals("/a/b", parts.path);
        assertEquals("x=1", parts.query);
        assertEquals("f?g", parts.fragment);

        assertEquals("/", MigLinks.parse("https://site.example").path);
        assertEquals("::1", MigLinks.parse("http://[::1]:8080/x").host);
        // A scheme without "//" has no host, and the rest up to '?' becomes the path.
        MigLinks.Parts mail = MigLinks.parse("mailto:a@b?subject=x");
        assertNull(mail.host);
        assertEquals("a@b", mail.path);
        assertEquals("subject=x", mail.query);

        // Null is returned for a missing scheme, an empty scheme, a scheme starting with a digit,
        // and null input.
        assertNull(MigLinks.parse("site.example"));
        assertNull(MigLinks.parse(":x"));
        assertNull(MigLinks.parse("1ab://x"));
        assertNull(MigLinks.parse(null));
    }

    @Test
    public void theSiteIsItsTwoHostsOverHttps() {
        // Host matching ignores case, and only the bare host and its www form count as the site.
        assertTrue(MigLinks.isSiteHost("WWW.site.example"));
        assertFalse(MigLinks.isSiteHost("shop.site.example"));
        // A site URL needs https. A host that merely begins with the site name is refused.
        assertTrue(MigLinks.isSiteUrl("HTTPS://site.example./x"));
        assertFalse(MigLinks.isSiteUrl("http://site.example/x"));
        assertFalse(MigLinks.isSiteUrl("https://site.example.evil.example/"));
        assertTrue(MigLinks.isWeb("http://other.example"));
        assertFalse(MigLinks.isWeb("tel:123"));
        // isWeb needs a non-empty host as well as an http or https scheme.
        assertFalse(MigLinks.isWeb("https:///path"));
    }

    @Test
    public void appPagesLeaveOutContentApiPaymentAndAuthPages() {
        // The bare origin counts, with its path "/". So does "/payments", so a word that only
        // begins with "pay" is not a pay path.
        assertTrue(MigLinks.isAppPage(SITE + "/en/shop"));
        assertTrue(MigLinks.isAppPage(SITE));
        assertTrue(MigLinks.isAppPage(SITE + "/payments"));
        // Case is ignored ("/API/x"), and the path is the assertion message so a failure names it.
        for (String path : new String[] {"/api", "/API/x", "/media/a.pdf", "/downloads/x", "/app/android.apk",
                "/en/pay/checkout", "/pay.html?x", "/login.html", "/api/index.php?a", "/data/me.js"}) {
            assertFalse(path, MigLinks.isAppPage(SITE + path));
        }
        assertFalse(MigLinks.isAppPage("https://other.example/en/shop"));

        // A pay page is a "pay" segment or a "pay.html" name, also under a language prefix.
        assertTrue(MigLinks.isPayPage(SITE + "/en/pay.html"));
        assertTrue(MigLinks.isPayPage(SITE + "/pay/123"));
        assertFalse(MigLinks.isPayPage(SITE + "/payments"));
        assertFalse(MigLinks.isPayPage("https://other.example/pay"));
        assertFalse(MigLinks.isPayPage(null));
    }

    @Test
    public void deadPagesAndOtherApps() {
        // An offline URL with a query still counts, but about:blank with a fragment does not.
        assertTrue(MigLinks.isOfflineOrBlank(null));
        assertTrue(MigLinks.isOfflineOrBlank(MigLinks.OFFLINE_URL + "?x"));
        assertTrue(MigLinks.isOfflineOrBlank("data:text/html,x"));
        assertTrue(MigLinks.isOfflineOrBlank("about:blank"));
        assertFalse(MigLinks.isOfflineOrBlank("about:blank#x"));

        // The flag gates non-web schemes. Web, blob and about URLs never open another app.
        assertTrue(MigLinks.opensAnotherApp("tel:123", true));
        assertFalse(MigLinks.opensAnotherApp("tel:123", false));
        assertFalse(MigLinks.opensAnotherApp("https://other.example", true));
        assertFalse(MigLinks.opensAnotherApp("blob:" + SITE + "/x", true));
        assertFalse(MigLinks.opensAnotherApp("about:blank", true));
    }

    @Test
    public void callLinksStartACallByLiveOrAMeetingPath() {
        // live=1 counts among other query pairs or in the fragment.
        assertTrue(MigLinks.startsCall(SITE + "/en/shop?a=2&live=1"));
        assertTrue(MigLinks.startsCall(SITE + "/x#live=1"));
        assertTrue(MigLinks.startsCall(SITE + "/en/meeting.html"));
        assertTrue(MigLinks.startsCall(SITE + "/meeting/room1"));
        assertFalse(MigLinks.startsCall(SITE + "/meetings"));
        // Neither live=true nor upper-case LIVE=1 starts a call.
        assertFalse(MigLinks.startsCall(SITE + "/x?live=true&LIVE=1"));
        assertFalse(MigLinks.startsCall("https://other.example/meeting"));
    }

    @Test
    public void incomingLinksLoadAskOrOpenAWindow() {
        String call = SITE + "/meeting";
        String page = SITE + "/en/shop";
        // For a call link, a false first argument loads it, while true or null asks first. A plain
        // page with null opens a window.
        assertEquals(MigLinks.INCOMING_LOAD, MigLinks.incomingAction(false, call));
        assertEquals(MigLinks.INCOMING_ASK, MigLinks.incomingAction(true, call));
        assertEquals(MigLinks.INCOMING_ASK, MigLinks.incomingAction(null, call));
        assertEquals(MigLinks.INCOMING_WINDOW, MigLinks.incomingAction(null, page));
    }

    @Test
    public void newWindowsLandOnTheSiteElsewhereOrInAnotherApp() {
        // Site pages stay in a site child whatever the flag, as do blobs whose inner origin is the
        // site.
        assertEquals(MigLinks.SITE_CHILD, MigLinks.newWindowAction(SITE + "/x", false));
        assertEquals(MigLinks.SITE_CHILD, MigLinks.newWindowAction("blob:" + SITE + "/9f", false));
        // A foreign blob goes to another app even when the flag is true. A foreign web page gets
        // an external child only when the flag is true.
        assertEquals(MigLinks.EXTERNAL_APP, MigLinks.newWindowAction("blob:https://other.example/9f", true));
        assertEquals(MigLinks.EXTERNAL_CHILD, MigLinks.newWindowAction("https://other.example", true));
        assertEquals(MigLinks.EXTERNAL_APP, MigLinks.newWindowAction("https://other.example", false));
        assertEquals(MigLinks.EXTERNAL_APP, MigLinks.newWindowAction("mailto:a@b", true));
        assertEquals(MigLinks.EXTERNAL_APP, MigLinks.newWindowAction("not a link", true));
    }

    @Test
    public void backSkipsDeadEntriesAndRepeatsUnlessSettled() {
        String a = SITE + "/a";
        String b = SITE + "/b";
        // The offline entry at index 3 and the b matching the third argument are skipped, so the
        // result lands on index 1.
        assertEquals(-2, MigLinks.backOffset(new String[] {a, a, b, MigLinks.OFFLINE_URL}, 3, b, false));
        assertEquals(-1, MigLinks.backOffset(new String[] {a, b, MigLinks.OFFLINE_URL}, 2, b, true));
        // With the last argument false, the repeated b is skipped to reach a (-2). With true, it
        // stops at b (-1).
        assertEquals(-2, MigLinks.backOffset(new String[] {a, b, b}, 2, null, false));
        assertEquals(-1, MigLinks.backOffset(new String[] {a, b, b}, 2, null, true));
        // Zero means there is nowhere to go: earlier entries are all null or blank, the index is 0
        // or past the end, or the history is null.
        assertEquals(0, MigLinks.backOffset(new String[] {null, "about:blank", a}, 2, null, false));
        assertEquals(0, MigLinks.backOffset(new String[] {a}, 0, null, false));
        assertEquals(0, MigLinks.backOffset(new String[] {a, b}, 2, null, false));
        assertEquals(0, MigLinks.backOffset(null, 1, null, false));
    }

    @Test
    public void restoreKeepsSitePagesWithoutOneShotKeys() {
        // The scheme's case and the port are kept. Keys live and lt are dropped from the query
        // without regard to case, empty pairs go, and a valueless "a" stays. The fragment loses
        // "login".
        assertEquals("HTTPS://site.example:443/en/shop?q=2&a#x=1",
                MigLinks.restoreUrl(" HTTPS://site.example:443/en/shop?LIVE=1&q=2&&lt=9&a#login&x=1 ", null));
        // Once every pair is removed, the '?' and '#' go too.
        assertEquals(SITE + "/x", MigLinks.restoreUrl(SITE + "/x?live=1#lt=2", null));
        // The fragment key here is "a?live", so nothing matches and it is kept.
        assertEquals(SITE + "/x#a?live=1", MigLinks.restoreUrl(SITE + "/x#a?live=1", null));
        // A non-null second argument replaces the first.
        assertEquals(SITE + "/call", MigLinks.restoreUrl(SITE + "/shop", SITE + "/call"));
        assertNull(MigLinks.restoreUrl(SITE + "/api/x", null));
        assertNull(MigLinks.restoreUrl(SITE + "/img/logo.png", null));
        assertNull(MigLinks.restoreUrl("https://other.example/shop", null));
        assertNull(MigLinks.restoreUrl(null, null));
    }

    @Test
    public void cookiesAndSessionIds() {
        // The first matching name wins, spaces around names and values are trimmed, and a value
        // keeps any later '='.
        assertEquals("1", MigLinks.cookieValue("a=1; a=2", "a"));
        assertEquals("x=y", MigLinks.cookieValue(" other=3 ;  PHPSESSID = x=y ", "PHPSESSID"));
        // A pair with an empty name, or a bare name with no '=', yields null.
        assertNull(MigLinks.cookieValue("=1; b", "b"));
        assertNull(MigLinks.cookieValue(null, "a"));

        // Letters, digits, '-', '_' and ',' pass at 9 characters. Seven characters, a space, or
        // 257 characters fail.
        assertTrue(MigLinks.isSessionId("abc-123_,"));
        assertFalse(MigLinks.isSessionId("abc1234"));
        assertFalse(MigLinks.isSessionId("abc 12345"));
        assertFalse(MigLinks.isSessionId(new String(new char[257]).replace('\0', 'a')));
        assertFalse(MigLinks.isSessionId(null));
    }

    @Test
    public void fileInputsChooseImagesAnyFileOrCapacitorsChooser() {
        // Entries are split on commas, trimmed and matched without case. Any non-image media, or a
        // true flag, selects Capacitor's chooser.
        assertEquals(MigLinks.CHOOSER_IMAGES, MigLinks.chooserKind(new String[] {"Image/PNG, .JPG"}, false));
        assertEquals(MigLinks.CHOOSER_CAPACITOR, MigLinks.chooserKind(new String[] {"image/png, .mp4"}, false));
        assertEquals(MigLinks.CHOOSER_CAPACITOR, MigLinks.chooserKind(new String[] {"audio/*"}, false));
        assertEquals(MigLinks.CHOOSER_CAPACITOR, MigLinks.chooserKind(new String[] {"image/*"}, true));
        // An image mixed with a non-media entry, a list of only blanks, or "x.jpeg" (no leading
        // dot) falls back to any file.
        assertEquals(MigLinks.CHOOSER_ANY, MigLinks.chooserKind(new String[] {"image/png", ".pdf"}, false));
        assertEquals(MigLinks.CHOOSER_ANY, MigLinks.chooserKind(new String[] {" , ", null}, false));
        assertEquals(MigLinks.CHOOSER_ANY, MigLinks.chooserKind(new String[] {"x.jpeg"}, false));

        // Null accepts, or any image entry such as .heic, offer the camera. A true flag does not.
        assertTrue(MigLinks.chooserCamera(null, false));
        assertTrue(MigLinks.chooserCamera(new String[] {".pdf, .heic"}, false));
        assertFalse(MigLinks.chooserCamera(new String[] {".pdf"}, false));
        assertFalse(MigLinks.chooserCamera(new String[] {"image/*"}, true));

        // Exact image types are lower-cased and deduplicated in order, and video/mp4 is dropped.
        assertEquals(Arrays.asList("image/png", "image/gif"),
                MigLinks.imageMimeTypes(new String[] {"image/png, image/PNG", "image/gif", "video/mp4"}));
        // A wildcard image type or a non-MIME entry empties the whole list.
        assertEquals(Collections.emptyList(), MigLinks.imageMimeTypes(new String[] {"image/png", "image/*"}));
        assertEquals(Collections.emptyList(), MigLinks.imageMimeTypes(new String[] {"image/png", ".pdf"}));
    }
}
