/*
 * Acts as the app's WebView chrome client on top of the Capacitor bridge client and adds six
 * features: popup windows, page camera and microphone requests, fullscreen video, JS dialogs while
 * closing, the load progress bar and file choosing. Page permission requests wait in the ask queue
 * until one combined system prompt returns, and answerAll then grants or denies each one from the
 * permissions actually held. A file choice goes from onShowFileChooser, sometimes through a camera
 * permission prompt, to showChooser and then finishChooser. chooserCallback, cameraFile and
 * cameraUri carry one chooser session between these steps. The three result launchers are
 * registered once in the constructor and reused.
 */
package com.quavora.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class MigChromeClient extends BridgeWebChromeClient {

    /**
     * held() checks only these permissions, so MODIFY_AUDIO_SETTINGS, which is asked for too,
     * never decides a grant.
     */
    private static final String[] DEVICE_PERMISSIONS = {
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.CAMERA
    };

    private final Activity activity;
    /**
     * Holds page permission requests between launching the system prompt and answerAll.
     */
    private final MigAsk<PermissionRequest> ask = new MigAsk<>();
    private final FullScreen full;
    private final ActivityResultLauncher<String[]> askLauncher;
    private final ActivityResultLauncher<String> cameraAsk;

    private final ActivityResultLauncher<Intent> chooserLauncher;
    /**
     * Holds the WebView callback of the chooser now open, if any; finishChooser clears it after
     * answering it once.
     */
    private ValueCallback<Uri[]> chooserCallback;
    /**
     * The temp photo file and its FileProvider URI for the current chooser; both are null when the
     * camera is not offered.
     */
    private File cameraFile;
    private Uri cameraUri;
    /**
     * The step to run once the camera permission prompt returns, whatever the answer.
     */
    private Runnable afterCameraAsk;

    private MigWindows windows;
    private ProgressBar progress;

    MigChromeClient(Bridge bridge) {
        super(bridge);
        activity = bridge.getActivity();
        full = new FullScreen(activity, activity.getWindow());
        // The result map is ignored; answerAll checks the permissions again, so a grant made
        // outside this prompt also counts.
        askLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> answerAll()
        );
        cameraAsk = bridge.registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                Runnable next = afterCameraAsk;
                // It is cleared before running, so a later result cannot run the same chooser
                // twice.
                afterCameraAsk = null;
                if (next != null) next.run();
            }
        );
        chooserLauncher = bridge.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // picked stays null on cancel or on an empty result, and a null array tells the
                // WebView that nothing was chosen.
                Uri[] picked = null;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    // A multi-select result comes back as clip data: two picked images give an
                    // array of two URIs.
                    if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                        ClipData clip = data.getClipData();
                        picked = new Uri[clip.getItemCount()];
                        for (int i = 0; i < picked.length; i++) {
                            picked[i] = clip.getItemAt(i).getUri();
                        }
                    } else if (data != null && data.getData() != null) {
                        picked = new Uri[] { data.getData() };
                    } else if (cameraFile != null && cameraFile.length() > 0) {
                        picked = new Uri[] { cameraUri };
                    }
                }
                finishChooser(picked);
            }
        );
    }

    void setWindows(MigWindows windows) {
        this.windows = windows;
    }

    void setProgressBar(ProgressBar progressBar) {
        this.progress = progressBar;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false tells the WebView no window was made, so a popup without a user gesture
        // or without windows set is dropped.
        return windows != null && isUserGesture && windows.open(view, resultMsg);
    }

    @Override
    public void onCloseWindow(WebView window) {
        if (windows != null) windows.close(window);
    }

    @Override
    public void onRequestFocus(WebView view) {
        if (windows != null) {
            // Posting defers the focus change until after this callback returns.
            view.post(() -> windows.focus(view));
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (!MigLinks.isSiteUrl(request.getOrigin())) {
            request.deny();
            return;
        }
        // Resources other than audio and video capture give no permissions and go to the base
        // client unchanged.
        String[] wanted = needed(request.getResources());
        if (wanted.length == 0) {
            super.onPermissionRequest(request);
            return;
        }
        // If everything needed is already held, the request is granted at once with no prompt.
        if (MigAsk.allHeld(wanted, held())) {
            request.grant(request.getResources());
            return;
        }
        // A system prompt is launched only when add returns true; answerAll later answers whatever
        // ask.answer returns.
        if (ask.add(request)) {
            // The media permissions are asked for together with audio settings.
            String[] asked = new String[wanted.length + 1];
            System.arraycopy(wanted, 0, asked, 0, wanted.length);
            asked[wanted.length] = Manifest.permission.MODIFY_AUDIO_SETTINGS;
            try {
                askLauncher.launch(asked);
            } catch (Exception e) {
                // The ask could not be shown; answer the waiting requests from
                // what is held now so none of them is left pending.
                answerAll();
            }
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // A canceled request is dropped so answerAll does not grant or deny it afterwards.
        ask.remove(request);
    }

    /**
     * A request is granted in full or denied in full: one asking for audio and video while only
     * CAMERA is held is denied.
     */
    private void answerAll() {
        Set<String> held = held();
        for (PermissionRequest waiting : ask.answer()) {
            if (MigAsk.allHeld(needed(waiting.getResources()), held)) {
                waiting.grant(waiting.getResources());
            } else {
                waiting.deny();
            }
        }
    }

    /**
     * Maps WebView resource names to Android permissions with no duplicates; [AUDIO, VIDEO, AUDIO]
     * gives [RECORD_AUDIO, CAMERA], and null or unknown names give an empty array.
     */
    private static String[] needed(String[] resources) {
        List<String> wanted = new ArrayList<>();
        if (resources != null) {
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !wanted.contains(Manifest.permission.RECORD_AUDIO)) {
                    wanted.add(Manifest.permission.RECORD_AUDIO);
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !wanted.contains(Manifest.permission.CAMERA)) {
                    wanted.add(Manifest.permission.CAMERA);
                }
            }
        }
        return wanted.toArray(new String[0]);
    }

    private Set<String> held() {
        Set<String> held = new HashSet<>();
        for (String permission : DEVICE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED) {
                held.add(permission);
            }
        }
        return held;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        full.show(view, callback);
    }

    @Override
    public void onHideCustomView() {
        full.hide();
    }

    boolean isFullScreen() {
        return full.isOn();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return quietWhenClosing(result);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return quietWhenClosing(result);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return quietWhenClosing(result);
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return quietWhenClosing(result);
    }

    /**
     * While the activity is finishing or destroyed, the dialog is canceled and true is returned,
     * so nothing is shown; otherwise false leaves the dialog to the WebView's default handling.
     */
    private boolean quietWhenClosing(JsResult result) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            result.cancel();
            return true;
        }
        return false;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        showProgress(progress, newProgress);
    }

    /**
     * A null bar is ignored. At 100 or more the bar is hidden and reset to 0; below that it shows
     * at least 5, so 2 shows as 5 and 40 stays 40.
     */
    static void showProgress(ProgressBar bar, int percent) {
        if (bar == null) return;
        if (percent >= 100) {
            bar.setVisibility(View.GONE);
            bar.setProgress(0);
        } else {
            bar.setVisibility(View.VISIBLE);
            // Never show less than five percent while loading.
            bar.setProgress(Math.max(percent, 5));
        }
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams
    ) {
        String[] accept = fileChooserParams.getAcceptTypes();
        boolean capture = fileChooserParams.isCaptureEnabled();
        int kind = MigLinks.chooserKind(accept, capture);
        // CHOOSER_CAPACITOR is left to the base client.
        if (kind == MigLinks.CHOOSER_CAPACITOR) {
            return super.onShowFileChooser(view, filePathCallback, fileChooserParams);
        }
        // The WebView expects every callback to be answered, so a chooser still open is answered
        // with null before it is replaced.
        if (chooserCallback != null) chooserCallback.onReceiveValue(null);
        chooserCallback = filePathCallback;
        boolean multiple = fileChooserParams.getMode()
            == FileChooserParams.MODE_OPEN_MULTIPLE;
        // The camera is offered only when the accept types or capture flag allow it and some app
        // can take a picture.
        boolean camera = MigLinks.chooserCamera(accept, capture) && hasCameraApp();
        // cameraGranted is checked again when show runs, after any prompt, so a denied camera
        // still opens the chooser, just without the camera entry.
        Runnable show = () -> showChooser(kind, accept, multiple, camera && cameraGranted());
        if (camera && !cameraGranted()) {
            // Ask for the camera first, then show the chooser either way.
            afterCameraAsk = show;
            try {
                cameraAsk.launch(Manifest.permission.CAMERA);
            } catch (Exception e) {
                afterCameraAsk = null;
                show.run();
            }
        } else {
            show.run();
        }
        // Returning true claims filePathCallback, which finishChooser must answer later.
        return true;
    }

    private void showChooser(int kind, String[] accept, boolean multiple, boolean camera) {
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE);
        if (kind == MigLinks.CHOOSER_IMAGES) {
            getContent.setType("image/*");
            List<String> mimes = MigLinks.imageMimeTypes(accept);
            if (!mimes.isEmpty()) {
                getContent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
            }
        } else {
            getContent.setType("*/*");
        }
        if (multiple) {
            getContent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(
            getContent, activity.getString(R.string.mig_chooser_title)
        );
        // Cleared first so a photo from an earlier session is never treated as the result of this
        // one.
        cameraFile = null;
        cameraUri = null;
        if (camera) {
            try {
                File photos = new File(activity.getCacheDir(), "camera");
                // Failing to make the folder throws into the catch below, which drops the camera
                // entry.
                if (!photos.isDirectory() && !photos.mkdirs() ) {
                    throw new IllegalStateException("no camera folder");
                }
                // Files left by earlier sessions that are older than a day are removed before a
                // new one is made.
                dropOld(photos);
                cameraFile = File.createTempFile("IMG_", ".jpg", photos);
                cameraUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    cameraFile
                );
                Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // The URI also travels as clip data so the grant flags apply to it.
                capture.setClipData(ClipData.newRawUri("", cameraUri));
                capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Each app that can take the picture gets read and write access to the URI by
                // package name; finishChooser revokes it.
                for (ResolveInfo app : cameraApps(capture)) {
                    activity.grantUriPermission(
                        app.activityInfo.packageName,
                        cameraUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
                // The capture intent appears as an extra entry beside the file pickers.
                chooser.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, new Intent[] { capture }
                );
            } catch (Exception e) {
                // Without a camera target the chooser still opens for files.
                Logger.warn("MIGChooser", "no camera in the chooser: " + e.getClass().getSimpleName());
                // An empty temp file from a failed setup is deleted, or marked for deletion on
                // exit if delete fails.
                if (cameraFile != null && !cameraFile.delete()) cameraFile.deleteOnExit();
                cameraFile = null;
                cameraUri = null;
            }
        }
        try {
            chooserLauncher.launch(chooser);
        } catch (ActivityNotFoundException e) {
            // If nothing can handle the chooser, the page gets null at once rather than an open
            // callback.
            finishChooser(null);
        }
    }

    private void finishChooser(Uri[] uris) {
        // The photo file is kept only when the result is exactly the camera URI; if the user picks
        // a gallery file instead, shot is false and the unused temp file is deleted.
        boolean shot = uris != null && uris.length == 1
            && cameraUri != null && cameraUri.equals(uris[0]);
        if (cameraUri != null) {
            activity.revokeUriPermission(cameraUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (!shot && cameraFile != null && !cameraFile.delete()) {
            cameraFile.deleteOnExit();
        }
        // The fields are cleared before the callback runs, so a chooser opened from inside it
        // starts clean.
        ValueCallback<Uri[]> callback = chooserCallback;
        chooserCallback = null;
        cameraFile = null;
        cameraUri = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    private boolean cameraGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCameraApp() {
        return !cameraApps(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).isEmpty();
    }

    private List<ResolveInfo> cameraApps(Intent capture) {
        PackageManager pm = activity.getPackageManager();
        // API 33 and later use the ResolveInfoFlags overload; older versions take the int flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(
                capture, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)
            );
        }
        return pm.queryIntentActivities(capture, PackageManager.MATCH_DEFAULT_ONLY);
    }

    private static void dropOld(File photos) {
        File[] all = photos.listFiles();
        if (all == null) return;
        // The cutoff is 24 × 60 × 60 × 1000 = 86,400,000 ms before now.
        long cutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        for (File old : all) {
            if (old.lastModified() < cutoff && !old.delete()) old.deleteOnExit();
        }
    }

    /**
     * Shows one custom view at a time on the decor view with the system bars hidden and sensor
     * rotation, and hide puts back the bars and the earlier orientation.
     */
    static final class FullScreen {
        private final Activity activity;
        private final Window window;
        private View view;
        private CustomViewCallback callback;
        private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        FullScreen(Activity activity, Window window) {
            this.activity = activity;
            this.window = window;
        }

        boolean isOn() {
            return view != null;
        }

        void show(View customView, CustomViewCallback customViewCallback) {
            // A second view while one is showing, or a missing window, is dismissed at once
            // through its own callback.
            if (view != null || window == null) {
                // A custom view is already showing, or there is no window:
                // dismiss the new one right away.
                customViewCallback.onCustomViewHidden();
                return;
            }
            view = customView;
            callback = customViewCallback;
            // Saved here so hide can restore the orientation in force before fullscreen.
            orientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            );
            ViewGroup decor = (ViewGroup) window.getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ));
            WindowInsetsControllerCompat screen = WindowCompat.getInsetsController(window, decor);
            // With the bars hidden, a swipe shows them only for a short time.
            screen.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            screen.hide(WindowInsetsCompat.Type.systemBars());
        }

        void hide() {
            // Nothing to undo if no view is showing, so hiding twice is harmless.
            if (view == null) return;
            ViewGroup decor = (ViewGroup) window.getDecorView();
            decor.removeView(view);
            view = null;
            WindowCompat.getInsetsController(window, decor)
                .show(WindowInsetsCompat.Type.systemBars());
            activity.setRequestedOrientation(orientation);
            // The callback is cleared before it is called, so it runs at most once per shown view.
            CustomViewCallback pending = callback;
            callback = null;
            if (pending != null) pending.onCustomViewHidden();
        }
    }
}
