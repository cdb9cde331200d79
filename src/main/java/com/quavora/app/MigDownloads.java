package com.quavora.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * File downloads from the WebView.
 *
 * <ul>
 *   <li><b>http(s): URLs</b> go to the system {@link DownloadManager}, with the page's
 *       user agent and cookies forwarded.</li>
 *   <li><b>blob:</b> and <b>data:</b> URLs are read by the page and sent over the
 *       {@code MIGAppDownload} bridge as data URLs, then written on the native side.</li>
 * </ul>
 *
 * <p>A failure shows one short message and leaves the page as it was.
 */
final class MigDownloads {

    private static final String CHANNEL = "MIGAppDownload";

    /** Refuse payloads over this many bytes. */
    private static final int MAX_BYTES = 25 * 1024 * 1024;

    private final Activity activity;
    private final WebView webView;
    /** Run before an http(s) download is handed to DownloadManager; may be null. */
    private final Runnable onWebFile;
    /**
     * Per-instance secret echoed back by the injected scripts, so bridge messages that do not
     * carry it are dropped.
     */
    private final String key;

    MigDownloads(Activity activity, WebView webView, Runnable onWebFile) {
        this.activity = activity;
        this.webView = webView;
        this.onWebFile = onWebFile;

        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            // Each of the 16 bytes becomes two lowercase hex digits, 32 characters in all.
            hex.append(String.format(Locale.ROOT, "%02x", b));
        }
        this.key = hex.toString();
    }

    /**
     * Hook up both download paths.
     *
     * <p>The bridge and the click-capture script are only added when the WebView supports web
     * message listeners; the capture script additionally needs document-start injection.
     */
    void install() {
        // WebView-initiated downloads use this listener whatever the WebView supports.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                onDownload(url, userAgent, contentDisposition, mimeType));

        // Without listener support, blob downloads still reach onDownload, but the page script
        // only posts when window.MIGAppDownload exists.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }
        // The bridge object is only exposed to pages whose origin is in MigPage.ORIGINS.
        WebViewCompat.addWebMessageListener(webView, CHANNEL, MigPage.ORIGINS,
                (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                    String data = message.getData();
                    if (data != null) {
                        // Toasts and view work in onPageFile are posted to the UI thread.
                        activity.runOnUiThread(() -> onPageFile(data));
                    }
                });

        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, captureScript(key), MigPage.ORIGINS);
        }
    }

    /**
     * Intercepts clicks on {@code <a download>} links pointing at blob: or data: URLs, reads the
     * content in the page and posts it to the bridge as a data URL.
     */
    static String captureScript(String key) {
        // The __migDl flag keeps the click listener to one per document. Clicks the page already
        // cancelled are left alone. data: links are posted as they are, and blob: links are read
        // through XHR and FileReader into a data URL. Every message carries K so onPageFile can
        // match it.
        return "(function(K){if(window.__migDl)return;window.__migDl=1;"
                + "function send(o){o.k=K;try{if(window.MIGAppDownload)window.MIGAppDownload.postMessage(JSON.stringify(o));}catch(e){}}"
                + "window.addEventListener('click',function(e){if(e.defaultPrevented||!window.MIGAppDownload)return;"
                + "var t=e.target,a=t&&t.closest?t.closest('a[download]'):null;if(!a)return;"
                + "var h=String(a.href||'');if(!/^(blob|data):/i.test(h))return;e.preventDefault();"
                + "var n=a.getAttribute('download')||'';"
                + "if(/^data:/i.test(h)){send({name:n,type:'',data:h});return;}"
                + "try{var x=new XMLHttpRequest();x.open('GET',h,true);x.responseType='blob';"
                + "x.onload=function(){var b=x.response;if(!b){send({error:1});return;}var r=new FileReader();"
                + "r.onloadend=function(){send(r.result?{name:n,type:b.type||'',data:String(r.result)}:{error:1});};"
                + "r.readAsDataURL(b);};x.onerror=function(){send({error:1});};x.send();}"
                + "catch(er){send({error:1});}},false);"
                + "})(" + jsString(key) + ");";
    }

    /** One reply from the page scripts; validated before any of it is trusted. */
    private void onPageFile(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            // Messages without our key did not come from our scripts; drop them silently.
            if (!key.equals(msg.optString("k", ""))) {
                return;
            }
            if (msg.optInt("error", 0) != 0) {
                failed();
                return;
            }
            // blob and click-captured names are sanitized here. data: URLs from onDownload are
            // sanitized in onDownload itself.
            String name = chooseName(msg.optString("name", ""), "download");
            saveDataUrl(msg.optString("data", ""), name, msg.optString("type", ""));
        } catch (Exception e) {
            failed();
        }
    }

    // ---------------------------------------------------------------------
    // Downloads handed over by the WebView.
    // ---------------------------------------------------------------------

    private void onDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        if (url == null) {
            return;
        }
        String name = URLUtil.guessFileName(url, contentDisposition, mimeType);

        if (url.startsWith("data:")) {
            saveDataUrl(url, safeName(name), mimeType);
            return;
        }
        if (url.startsWith("blob:")) {
            // A blob URL lives inside the page's JS heap; only the page can read it.
            webView.evaluateJavascript(readBlobScript(url, name, key), null);
            return;
        }
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return;   // any other scheme is not downloaded
        }

        // A null hook is skipped.
        if (onWebFile != null) {
            onWebFile.run();
        }
        enqueue(url, userAgent, name, mimeType);
    }

    /** Fetch a blob: URL in the page and hand it back over the bridge. */
    static String readBlobScript(String url, String name, String key) {
        return "(function(u,n,K){"
                + "function s(o){o.k=K;try{if(window.MIGAppDownload)window.MIGAppDownload.postMessage(JSON.stringify(o));}catch(e){}}"
                + "try{var x=new XMLHttpRequest();x.open('GET',u,true);x.responseType='blob';"
                + "x.onload=function(){var b=x.response;if(!b){s({error:1});return;}var r=new FileReader();"
                + "r.onloadend=function(){s(r.result?{name:n,type:b.type||'',data:String(r.result)}:{error:1});};"
                + "r.readAsDataURL(b);};x.onerror=function(){s({error:1});};x.send();}"
                + "catch(e){s({error:1});}"
                + "})(" + jsString(url) + "," + jsString(name) + "," + jsString(key) + ");";
    }

    /** A JavaScript string literal, safe to drop inside a <script> as an argument. */
    static String jsString(String value) {
        if (value == null) return "null";
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }

    private void enqueue(String url, String userAgent, String name, String mimeType) {
        name = safeName(name);
        try {
            // Any exception here, including a missing service, falls through to the browser
            // fallback.
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("no DownloadManager");
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(name)
                    .setMimeType(mimeFor(name, mimeType))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // DownloadManager does not share the WebView's cookies or user agent, so forward them.
            request.addRequestHeader("User-Agent", userAgent == null || userAgent.isEmpty()
                    ? webView.getSettings().getUserAgentString() : userAgent);
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null && !cookies.isEmpty()) {
                request.addRequestHeader("Cookie", cookies);
            }

            // Public Downloads on 29+; the app's own external files folder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            } else {
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            }

            long id = manager.enqueue(request);
            // RUNNING and NAMES are static and shared by every instance and the receiver. Both are
            // only touched under the RUNNING lock, so they always hold the same ids.
            synchronized (RUNNING) {
                // A weak reference, so a pending download does not keep this instance and its
                // WebView alive. The owner may be gone by the time the job completes.
                RUNNING.put(id, new WeakReference<>(this));
                NAMES.put(id, name);
            }
            Toast.makeText(activity, activity.getString(R.string.mig_dl_started, name), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.warn("MIGDownloads", "DownloadManager unavailable: " + e.getClass().getSimpleName());
            // Fall back to the browser; only if that fails too is it reported.
            if (!MigOut.browser(activity, url)) {
                failed();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Completion of DownloadManager jobs.
    // ---------------------------------------------------------------------

    private static final Map<Long, WeakReference<MigDownloads>> RUNNING = new HashMap<>();
    private static final Map<Long, String> NAMES = new HashMap<>();

    /**
     * Starts listening for completed DownloadManager jobs.
     *
     * <p>Only jobs this app enqueued are acted on. Returned so the caller can unregister it.
     */
    static BroadcastReceiver listen(Activity activity) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 when the extra is missing. No job has that id, so the broadcast is ignored.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                MigDownloads owner;
                String name;
                synchronized (RUNNING) {
                    WeakReference<MigDownloads> ref = RUNNING.remove(id);
                    owner = ref == null ? null : ref.get();
                    // Both entries are removed, so each id is handled once and a repeated
                    // broadcast finds nothing.
                    name = NAMES.remove(id);
                }
                // This checks the name rather than the owner, because the owner can be collected
                // while the job is still ours.
                if (name == null) {
                    return;       // not ours — DownloadManager broadcasts for every download
                }
                finished(activity, owner, id, name);
            }
        };
        // The completion broadcast comes from the system DownloadManager, and ContextCompat
        // requires the exported flag to be stated.
        ContextCompat.registerReceiver(activity, receiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        return receiver;
    }

    private static void finished(Activity activity, MigDownloads owner, long id, String name) {
        // No notice once the activity is closing.
        if (activity.isFinishing()) {
            return;
        }
        DownloadManager manager = (DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        // Stays -1 if the query fails or finds no row. That matches neither status below, so
        // nothing is shown.
        int status = -1;
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception ignored) {
        }

        // Show the notice over the WebView that started it while it is attached, else over the root view.
        View anchor = (owner != null && owner.webView.getParent() != null) ? owner.webView
                : activity.findViewById(R.id.mig_root);
        if (status == DownloadManager.STATUS_FAILED) {
            MigOut.notice(anchor, activity.getString(R.string.mig_file_failed), null, null);
            return;
        }
        // Pending, running and paused jobs show nothing.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            return;
        }
        MigOut.notice(anchor, activity.getString(R.string.mig_dl_done, name),
                activity.getString(R.string.mig_dl_open),
                () -> open(activity, manager.getUriForDownloadedFile(id), manager.getMimeTypeForDownloadedFile(id)));
    }

    // ---------------------------------------------------------------------
    // data: URLs and bytes sent by the page.
    // ---------------------------------------------------------------------

    private void saveDataUrl(String dataUrl, String name, String mimeType) {
        // Example: data:text/plain;charset=utf-8;base64,SGk= gives the header
        // text/plain;charset=utf-8;base64. That is base64, and the type is text/plain.
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:") || comma < 0) {
            failed();
            return;
        }
        String header = dataUrl.substring("data:".length(), comma);
        boolean base64 = header.endsWith(";base64");
        if (base64) {
            header = header.substring(0, header.length() - ";base64".length());
        }
        int semicolon = header.indexOf(';');
        if (semicolon >= 0) {
            header = header.substring(0, semicolon);
        }
        // A URL like data:,abc has an empty header, so the caller's type is used.
        String type = header.isEmpty() ? mimeType : header;

        String body = dataUrl.substring(comma + 1);
        byte[] bytes;
        try {
            if (base64) {
                bytes = Base64.decode(body, Base64.DEFAULT);
            } else {
                // A plain body is percent-decoded and then stored as UTF-8 text.
                bytes = Uri.decode(body).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            Logger.warn("MIGDownloads", "could not save the file: " + e.getClass().getSimpleName());
            failed();
            return;
        }
        // Empty files and anything over 25 MiB (26,214,400 bytes) are refused. The check runs
        // after decoding.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            failed();
            return;
        }
        // A known extension on the name wins over the type declared in the URL.
        save(bytes, name, mimeFor(name, type));
    }

    /**
     * Write the bytes and say so.
     *
     * <p>API 29+ writes through MediaStore into the public Downloads folder. Below 29 the app's
     * own external files folder (or its cache) is used, opened through a FileProvider URI.
     */
    private void save(byte[] bytes, String name, String mimeType) {
        Uri uri;
        boolean inDownloads = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, name);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                // The entry stays pending while it is written and is only published once
                // IS_PENDING is set back to 0 below.
                values.put(MediaStore.Downloads.IS_PENDING, 1);

                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException("MediaStore refused the file");
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null) {
                        throw new IllegalStateException("no output stream");
                    }
                    out.write(bytes);
                } catch (Exception e) {
                    // The delete happens before rethrowing, so the outer catch reports the
                    // failure.
                    resolver.delete(uri, null, null);   // do not leave a partial file behind
                    throw e;
                }
                values.clear();
                values.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                inDownloads = true;
            } else {
                File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (folder == null) {
                    // Used when external storage is unavailable.
                    folder = new File(activity.getCacheDir(), "downloads");
                }
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IllegalStateException("no folder");
                }
                // Never overwrite: pick "name (1).ext", "name (2).ext", ... instead.
                File file = new File(folder, name);
                // At most 99 numbered names are tried.
                for (int i = 1; file.exists() && i < 100; i++) {
                    file = new File(folder, numbered(name, i));
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                }
                // The authority must match a FileProvider declared for this package, and the
                // folder chosen above must be one it serves.
                uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", file);
            }
        } catch (Exception e) {
            Logger.warn("MIGDownloads", "could not save the file: " + e.getClass().getSimpleName());
            failed();
            return;
        }

        // Only say Downloads when the file is actually in the public Downloads folder.
        int text = inDownloads ? R.string.mig_dl_done : R.string.mig_dl_ready;
        MigOut.notice(webView, activity.getString(text, name),
                activity.getString(R.string.mig_dl_open), () -> open(activity, uri, mimeType));
    }

    /** Open a saved file in a system viewer, or offer to share it when none is available. */
    private static void open(Activity activity, Uri uri, String mimeType) {
        if (uri == null) {
            MigOut.toast(activity, R.string.mig_file_failed);
            return;
        }
        // A missing type still lets a generic viewer or share target be offered.
        String type = mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return;
        } catch (ActivityNotFoundException e) {
            // No viewer for this type — offer the file instead.
        }
        try {
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .setType(type)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    activity.getString(R.string.mig_share_file)));
        } catch (ActivityNotFoundException e) {
            MigOut.toast(activity, R.string.mig_file_failed);
        }
    }

    // ---------------------------------------------------------------------
    // Names and types
    // ---------------------------------------------------------------------

    private static String mimeFor(String name, String fallback) {
        int dot = name.lastIndexOf('.');
        // A trailing dot, as in "file.", has no extension to look up.
        if (dot >= 0 && dot < name.length() - 1) {
            String fromName = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (fromName != null) {
                return fromName;
            }
        }
        // Drop parameters such as the charset.
        String type = fallback == null ? "" : fallback.trim();
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon).trim();
        }
        // Example: "Text/HTML; charset=utf-8" becomes "text/html". An empty or null fallback
        // becomes application/octet-stream.
        return type.isEmpty() ? "application/octet-stream" : type.toLowerCase(Locale.ROOT);
    }

    /** The given name if it is not blank, otherwise the fallback, made safe. */
    static String chooseName(String named, String fallback) {
        String name = named == null || named.trim().isEmpty() ? fallback : named.trim();
        return safeName(name);
    }

    /**
     * Reduce a page-supplied name to letters, digits and a few separators, never starting with
     * a dot and at most 80 characters long.
     */
    static String safeName(String name) {
        // Example: "../a b?.txt" becomes ".._a b_.txt", and the leading dot then gives "file.._a
        // b_.txt".
        String clean = name == null ? "" : name.replaceAll("[^\\p{L}\\p{N}._ -]", "_").trim();
        if (clean.isEmpty() || clean.startsWith(".")) {
            clean = "file" + clean;
        }
        if (clean.length() > 80) {
            // Keeps the last 80 characters, so the extension survives.
            clean = clean.substring(clean.length() - 80);
        }
        return clean;
    }

    static String numbered(String name, int n) {
        int dot = name.lastIndexOf('.');
        // "report.pdf" with 2 gives "report (2).pdf". "a.tar.gz" gives "a.tar (2).gz". A name with
        // no dot, or only a leading dot like ".env", gets the suffix at the end.
        return dot <= 0 ? name + " (" + n + ")"
                : name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
    }

    /**
     * One long toast is the only feedback for any failure.
     */
    private void failed() {
        Toast.makeText(activity, R.string.mig_file_failed, Toast.LENGTH_LONG).show();
    }
}
