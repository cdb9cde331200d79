/*
 * Decides what the app does with a URL. Links are split by hand into scheme, host, path, query and
 * fragment, then checked against the site's host and path patterns. Those checks choose how
 * incoming links and new-window requests are handled, which history entry BACK lands on, and which
 * URL is restored after a restart. Nearly every check goes through parse, so a null Parts means no
 * usable link, and the check then answers false or a fallback. Further helpers read cookie
 * headers, check the shape of session ids and map file-input accept types to a chooser mode. All
 * members are static and no state changes.
 */
package com.quavora.app;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app's URL decisions: what it does with a link.
 */
final class MigLinks {

    /** The site's home page. */
    static final String HOME = "https://site.example/";
    /** The offline fallback page. */
    static final String OFFLINE_URL = "https://localhost/offline.html";

    /** What to do with an incoming link; see {@link #incomingAction}. */
    static final int INCOMING_LOAD = 0;
    /**
     * Returned by incomingAction when a call is open but the link does not start a call,
     * including every non-site link.
     */
    static final int INCOMING_WINDOW = 1;
    /**
     * Returned only when a call is open and startsCall holds.
     */
    static final int INCOMING_ASK = 2;

    /** Where a request for a new window lands; see {@link #newWindowAction}. */
    static final int SITE_CHILD = 1;
    /**
     * Given to non-site http(s) links only when callOpen is true.
     */
    static final int EXTERNAL_CHILD = 2;
    /**
     * Also the result for unparseable URLs and for blob: URLs that wrap a non-site URL.
     */
    static final int EXTERNAL_APP = 3;

    /** Legacy session cookie names. */
    static final String[] LEGACY_SESSION_COOKIES = {"PHPSESSID"};

    /** URL paths that are the site but NOT an app page (content, API, payment and auth pages). */
    private static final Pattern NOT_APP_PAGE = Pattern.compile(
        "^/(api(/.*)?|media/.*|downloads/.*|app/android\\.apk|(en/)?pay(/.*|\\.html.*)?"
        + "|panel\\.html|login\\.html|api/index\\.php.*|data/auth\\.js|data/me\\.js|data/egadm\\.js)$");

    /** Meeting room paths, in both locales. */
    private static final Pattern MEETING = Pattern.compile("^/(en/)?meeting(/.*|\\.html)?$");

    /** The site's payment path shapes. */
    private static final Pattern PAY_PAGE = Pattern.compile("^/(en/)?pay(/.*|\\.html.*)?$");

    /** Top-level site paths that are not pages and are never restored. */
    private static final Pattern NOT_A_PLACE = Pattern.compile(
        "^/(api|media|data|img|assets|_seo|\\.well-known)(/.*)?$");

    /** One-shot keys that are dropped when a URL is restored. */
    private static final String[] ONCE = {"live", "lt", "login"};

    /**
     * Matched against the scheme after it is lowercased, so 'HTTPS:' passes; a leading digit or
     * any character outside letters, digits, plus, dot and hyphen makes parse return null.
     */
    private static final Pattern SCHEME = Pattern.compile("[a-z][a-z0-9+.-]*");

    private MigLinks() {}

    /** A link broken into: scheme, host (null for scheme-only links), path, query and fragment. */
    static final class Parts {
        final String scheme;
        final String host;
        /**
         * Never null: what is left once scheme, fragment and query are cut, or '/' when an
         * authority has no path; for 'mailto:a@b' it is 'a@b'.
         */
        final String path;
        /**
         * Text after the first '?' that comes before the fragment; null when there is none, and
         * empty when the '?' is last.
         */
        final String query;
        final String fragment;

        Parts(String scheme, String host, String path, String query, String fragment) {
            this.scheme = scheme;
            this.host = host;
            this.path = path;
            this.query = query;
            this.fragment = fragment;
        }
    }

    /**
     * Breaks a URL into its parts by hand. Unparseable input becomes null, never an exception;
     * an empty path with an authority is "/". A bare token ("example.com") is NOT a URL: it has no scheme.
     */
    static Parts parse(String raw) {
        if (raw == null) return null;
        String rest = raw.trim();
        int colon = rest.indexOf(':');
        // A value of 0 or less rejects both a missing colon and a leading one, so 'example.com'
        // and ':x' give null.
        if (colon <= 0) return null;
        String scheme = rest.substring(0, colon).toLowerCase(Locale.ROOT);
        if (!SCHEME.matcher(scheme).matches()) return null;
        rest = rest.substring(colon + 1);
        // The fragment is cut before the query, so in '#a?b' the '?b' stays inside the fragment
        // and starts no query.
        int hash = rest.indexOf('#');
        String fragment = hash >= 0 ? rest.substring(hash + 1) : null;
        if (hash >= 0) rest = rest.substring(0, hash);
        int question = rest.indexOf('?');
        String query = question >= 0 ? rest.substring(question + 1) : null;
        if (question >= 0) rest = rest.substring(0, question);
        String host = null;
        // An authority exists only when '//' follows the scheme, so 'mailto:' and 'tel:' links
        // keep a null host.
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            String authority = slash >= 0 ? rest.substring(2, slash) : rest.substring(2);
            rest = slash >= 0 ? rest.substring(slash) : "/";
            int at = authority.lastIndexOf('@'); // userinfo is never the host
            if (at >= 0) authority = authority.substring(at + 1);
            if (authority.startsWith("[")) { // ipv6 literal "[::1]:8080"
                int close = authority.indexOf(']');
                // For '[::1]:8080' close is 4 and the host is '::1'; an unclosed bracket keeps
                // everything after '['.
                host = close > 0 ? authority.substring(1, close) : authority.substring(1);
            } else {
                // The port is cut at the first colon, so 'site.example:443' gives 'site.example'.
                int colon2 = authority.indexOf(':');
                host = colon2 >= 0 ? authority.substring(0, colon2) : authority;
            }
            host = host.toLowerCase(Locale.ROOT);
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1); // "a.com." same name
        }
        return new Parts(scheme, host, rest, query, fragment);
    }

    /** The site, with or without its www label; its subdomains are not special. */
    static boolean isSiteHost(String host) {
        // Exact names only, ignoring case: 'shop.site.example' is not the site.
        return host != null && (host.equalsIgnoreCase("site.example")
                || host.equalsIgnoreCase("www.site.example"));
    }

    /**
     * Uses android.net.Uri's own parsing rather than parse; only the https scheme counts, compared
     * ignoring case.
     */
    static boolean isSiteUrl(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && isSiteHost(uri.getHost());
    }

    static boolean isSiteUrl(String url) {
        Parts parts = parse(url);
        return parts != null && "https".equals(parts.scheme) && isSiteHost(parts.host);
    }

    /** Anything that looks like a web address; site or not. Mail, tel, market and the like are not. */
    static boolean isWeb(String url) {
        Parts parts = parse(url);
        return parts != null && parts.host != null && !parts.host.isEmpty()
                && ("https".equals(parts.scheme) || "http".equals(parts.scheme));
    }

    /** A blank page, the offline fallback or a data: page; the pages that are never history. */
    static boolean isOfflineOrBlank(String url) {
        // Prefix checks on the raw text, so the offline page with a query still counts; null also
        // counts, which lets backOffset skip null log entries before it calls equals.
        return url == null || url.startsWith(OFFLINE_URL) || url.startsWith("data:")
                || url.equals("about:blank");
    }

    /** A site page that is not content, API, payment or auth. */
    static boolean isAppPage(String url) {
        Parts parts = parse(url);
        // The path is lowercased before matching, so '/API/x' is excluded too; '/en/pay/checkout'
        // is not an app page, while '/en/shop' is.
        return parts != null && "https".equals(parts.scheme) && isSiteHost(parts.host)
                && !NOT_APP_PAGE.matcher(parts.path.toLowerCase(Locale.ROOT)).matches();
    }

    /** The site's payment pages. */
    static boolean isPayPage(String url) {
        Parts parts = parse(url);
        // The pay shapes also appear in NOT_APP_PAGE, so no pay page is an app page: '/pay',
        // '/en/pay.html' and '/pay/123' match, but '/payments' does not.
        return parts != null && "https".equals(parts.scheme) && isSiteHost(parts.host)
                && PAY_PAGE.matcher(parts.path.toLowerCase(Locale.ROOT)).matches();
    }

    /** Whether an asked-for link opens another APP (not a web, offline, blank or blob page). */
    static boolean opensAnotherApp(String originalUrl, boolean asked) {
        // True only when asked is set and the link is not http(s) with a host, not dead and not
        // blob:, e.g. 'tel:123'; a string that does not parse also passes.
        return asked && originalUrl != null && !isWeb(originalUrl) && !isOfflineOrBlank(originalUrl)
                && !originalUrl.startsWith("blob:");
    }

    /** Whether a call counts as open: a state that is unknown (null) counts as open. */
    static boolean asCall(Boolean callOpen) {
        // Only an explicit FALSE turns it off; null and TRUE both give true.
        return !Boolean.FALSE.equals(callOpen);
    }

    /**
     * How an incoming link is handled: loaded when no call is open, otherwise asked about
     * when it starts a call, else opened in a window.
     */
    static int incomingAction(Boolean callOpen, String url) {
        if (!asCall(callOpen)) return INCOMING_LOAD;
        return startsCall(url) ? INCOMING_ASK : INCOMING_WINDOW;
    }

    /**
     * Where a page that asked to open a NEW window lands: a site child, an external child or an
     * external app. blob: unwraps to its inner URL.
     */
    static int newWindowAction(String url, boolean callOpen) {
        Parts parts = parse(url);
        if (parts == null) return EXTERNAL_APP;
        if ("blob".equals(parts.scheme)) {
            String inner = url.trim().substring("blob:".length()); // the URL a blob wraps
            return isSiteUrl(inner) ? SITE_CHILD : EXTERNAL_APP;
        }
        if ("https".equals(parts.scheme) && isSiteHost(parts.host)) return SITE_CHILD;
        // Mail, tel and other non-web schemes always go to EXTERNAL_APP.
        return isWeb(url) && callOpen ? EXTERNAL_CHILD : EXTERNAL_APP;
    }

    /**
     * One step of BACK as a signed entry OFFSET into the history log. Offline and blank pages
     * never claim a turn; unless {@code callOpen} is set, repeats of the current page, and the given
     * back URL when the current page is offline or blank, are skipped too. 0 when there is no step.
     */
    static int backOffset(String[] log, int at, String back, boolean callOpen) {
        // At index 0 there is nothing behind, and an out-of-range at gives no step.
        if (log == null || at <= 0 || at >= log.length) return 0;
        String cur = log[at];
        // Computed once, because whether the current entry is dead decides if the back URL is
        // skipped as well.
        boolean curDead = isOfflineOrBlank(cur);
        for (int i = at - 1; i >= 0; i--) {
            String cand = log[i];
            if (isOfflineOrBlank(cand)) continue;
            // Example: log {A, A, B, offline}, at 3, back B, callOpen false. Index 2 is skipped because
            // B equals back, index 1 (A) is taken, and the result is -2.
            if (!callOpen && (cand.equals(cur) || (curDead && cand.equals(back)))) continue;
            // Negative: -1 means the entry just before at.
            return i - at;
        }
        return 0;
    }

    /** Whether a link opens a meeting room and STARTS a call there. */
    static boolean startsCall(String url) {
        Parts parts = parse(url);
        if (parts == null || !"https".equals(parts.scheme) || !isSiteHost(parts.host)) return false;
        // A literal live=1 in the query or in the fragment starts a call on any site path;
        // 'live=true' and 'LIVE=1' do not.
        if (hasParam(parts.query, "live", "1") || hasParam(parts.fragment, "live", "1")) return true;
        // Otherwise only meeting paths count: '/meeting', '/en/meeting.html' and '/meeting/room1'
        // do, '/meetings' does not.
        return MEETING.matcher(parts.path.toLowerCase(Locale.ROOT)).matches();
    }

    /**
     * The restart restore: the current page alone, with the one-shot keys (live, lt, login)
     * dropped from its query and fragment. Non-page site paths are not restored.
     */
    static String restoreUrl(String currentUrl, String incomingUrl) {
        if (incomingUrl != null) return incomingUrl; // an incoming link wins
        Parts parts = parse(currentUrl);
        // Only https site URLs are restored; unparseable input restores nothing.
        if (parts == null || !"https".equals(parts.scheme) || !isSiteHost(parts.host)) return null;
        // '/api/x', '/data' and '/img/logo.png' give null; '/shop' passes.
        if (NOT_A_PLACE.matcher(parts.path.toLowerCase(Locale.ROOT)).matches()) return null;
        String raw = currentUrl.trim();
        int end = raw.length(); // the raw URL up to its query or fragment
        int h = raw.indexOf('#');
        if (h >= 0) end = h;
        int q = raw.indexOf('?');
        // The earlier of '?' and '#' ends the prefix, so a '?' inside a fragment does not cut it.
        // The trimmed raw text is used rather than rebuilding from Parts, so the scheme's case,
        // the userinfo and the port are kept.
        if (q >= 0 && q < end) end = q;
        StringBuilder out = new StringBuilder(raw.substring(0, end));
        String query = withoutKeys(parts.query, ONCE);
        if (query != null) out.append('?').append(query);
        String fragment = withoutKeys(parts.fragment, ONCE);
        if (fragment != null) out.append('#').append(fragment);
        return out.toString();
    }

    /** "a=1&amp;b=2" with the listed keys removed; null when nothing is left. */
    static String withoutKeys(String query, String[] keys) {
        if (query == null) return null;
        List<String> kept = new ArrayList<>();
        for (String pair : query.split("&")) {
            // Empty members from '&&' or a trailing '&' are dropped even when no key matches.
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            // A member with no '=' is all key, so a bare 'login' is dropped.
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            boolean drop = false;
            // Only the key from the query is lowercased, so 'LIVE=1' is removed; the listed keys
            // must already be lowercase to match.
            for (String k : keys) drop |= k.equals(key.toLowerCase(Locale.ROOT));
            if (!drop) kept.add(pair);
        }
        // The members that remain keep their order and exact text; 'live=1' alone gives null.
        return kept.isEmpty() ? null : String.join("&", kept);
    }

    /** A literal "key=value" member of a query or fragment. */
    static boolean hasParam(String query, String key, String value) {
        if (query == null) return false;
        // An exact member match with no decoding or case folding: 'a&live=1' matches, but
        // 'live=01' and 'Live=1' do not.
        for (String pair : query.split("&")) if ((key + "=" + value).equals(pair)) return true;
        return false;
    }

    /**
     * One cookie's value out of a cookie header string: "name=value; other=x". null when absent.
     */
    static String cookieValue(String cookieHeader, String name) {
        if (cookieHeader == null || name == null) return null;
        for (String part : cookieHeader.split(";")) {
            String kv = part.trim();
            int eq = kv.indexOf('=');
            // eq > 0 skips parts with no name; names are compared exactly and the first match
            // wins, so 'a=1; a=2' gives '1', and a value keeps any further '='.
            if (eq > 0 && kv.substring(0, eq).trim().equals(name)) return kv.substring(eq + 1).trim();
        }
        return null;
    }

    /** A session id: 8 to 256 characters of [A-Za-z0-9_,-]. */
    static boolean isSessionId(String value) {
        // The whole value must match, so null, a 7-character value or one with a space is
        // rejected.
        return value != null && value.matches("[A-Za-z0-9_,-]{8,256}");
    }

    /** What the chooser should do for a file-input request (WebView's declared accept types). */
    static int chooserKind(String[] accepts, boolean captureCamera) {
        // A capture request always gives CHOOSER_CAPACITOR before the accept types are read.
        if (captureCamera) return CHOOSER_CAPACITOR;
        int image = 0;
        int media = 0;
        int other = 0;
        for (String type : types(accepts)) {
            String kind = kindOf(type);
            if (kind.equals("image")) image++;
            else if (kind.equals("other")) other++;
            else media++;
        }
        int total = image + media + other;
        // No usable types, e.g. null or ' , ', means any file.
        if (total == 0) return CHOOSER_ANY;
        if (other > 0) return CHOOSER_ANY; // anything beyond media: any file
        // Example: {'image/png, .mp4'} gives image 1, media 1, other 0, so the result is
        // CHOOSER_CAPACITOR; images alone give CHOOSER_IMAGES.
        return media == 0 ? CHOOSER_IMAGES : CHOOSER_CAPACITOR;
    }

    static final int CHOOSER_CAPACITOR = 0;
    static final int CHOOSER_IMAGES = 1;
    static final int CHOOSER_ANY = 2;

    /** Offers camera only where the request accepts images (an empty accept admits it). */
    static boolean chooserCamera(String[] accepts, boolean captureCamera) {
        // With capture requested the answer is always false.
        if (captureCamera) return false;
        List<String> list = types(accepts);
        if (list.isEmpty()) return true; // empty accept: anything goes
        // Image extensions such as '.jpg' count as well as 'image/' types.
        for (String type : list) if (kindOf(type).equals("image")) return true;
        return false;
    }

    /** The accepted image MIME types; empty when a wildcard or a file extension is accepted. */
    static List<String> imageMimeTypes(String[] accepts) {
        List<String> out = new ArrayList<>();
        for (String type : types(accepts)) {
            // Returns empty at once and drops the types gathered so far; any extension, even
            // '.pdf', does this.
            if (type.equals("image/*") || type.startsWith(".")) return new ArrayList<>();
            // Each type is kept once, in first-seen order; since types are lowercased,
            // {'image/png', 'image/PNG'} gives just 'image/png'.
            if (type.startsWith("image/") && !out.contains(type)) out.add(type);
        }
        return out;
    }

    /**
     * Splits each accept entry on commas, then trims and lowercases each piece, dropping nulls and
     * blanks: {'Image/PNG, .JPG', null} gives ['image/png', '.jpg'].
     */
    private static List<String> types(String[] accepts) {
        List<String> list = new ArrayList<>();
        if (accepts == null) return list;
        for (String accept : accepts) {
            if (accept == null) continue;
            for (String part : accept.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (!type.isEmpty()) list.add(type);
            }
        }
        return list;
    }

    private static String kindOf(String type) {
        // Expects lowercased tokens from types; an extension must be the whole token, so '.jpeg'
        // is an image but 'x.jpeg' is other.
        if (type.startsWith("image/") || type.matches("\\.(jpe?g|png|webp|gif|heic|heif|bmp|avif)")) return "image";
        if (type.startsWith("video/") || type.matches("\\.(mp4|m4v|mov|webm|3gp|mkv)")) return "video";
        if (type.startsWith("audio/") || type.matches("\\.(mp3|m4a|aac|wav|ogg|oga|opus|flac)")) return "audio";
        return "other";
    }
}
