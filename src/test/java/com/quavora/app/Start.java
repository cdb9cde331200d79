/*
 * The app's start under its host, Robolectric: README's start command runs main, which launches the
 * real MainActivity (its launch intent, or ACTION_VIEW for a URL given as the argument) the way
 * AppHost does for the tests, and prints what the app then shows. It is not a test: the test
 * command does not run it. It exits 0 when the activity is resumed.
 */
package com.quavora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("start.url", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.out.println("not started: " + failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String url = System.getProperty("start.url");
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = AppHost.launch(intent).get();

        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        System.out.println("MainActivity " + state.name().toLowerCase()
                + (activity.isFinishing() ? ", finishing" : ""));
        StringBuilder views = new StringBuilder("views found:");
        String[] names = {"mig_root", "mig_pull", "webview", "mig_progress"};
        int[] ids = {R.id.mig_root, R.id.mig_pull, R.id.webview, R.id.mig_progress};
        for (int i = 0; i < ids.length; i++) {
            if (activity.findViewById(ids[i]) != null) views.append(' ').append(names[i]);
        }
        System.out.println(views);
        WebView web = activity.findViewById(R.id.webview);
        if (web != null) System.out.println("WebView asked to load: " + shadowOf(web).getLastLoadedUrl());
        Intent out = shadowOf(activity).getNextStartedActivity();
        if (out != null) System.out.println("handed to another app: " + out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            System.out.println("dialog: " + (title != null ? title.getText() : dialog));
        }
        if (state != Lifecycle.State.RESUMED) throw new AssertionError("MainActivity is " + state);
    }
}
