/*
 * Hands the app's outcomes to Android: links go to another app, a browser or the app's settings
 * page, text goes to the share sheet or the clipboard, and messages appear as toasts or as an
 * in-layout notice. Each launch catches a missing handler and shows a failure toast instead of
 * throwing. browser falls back to external, and external sends 'app-settings:' links to
 * appSettings. notice builds its view in code and finds a host by walking up from an anchor; it
 * keeps one notice per host and removes it after a fixed delay, so it must run on the UI thread.
 */
package com.quavora.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/** Where the app hands an outcome to Android: other apps, the share sheet, the clipboard and notices. */
final class MigOut {

    private MigOut() {}

    /** Hands a URL to the router; the user learns the tap landed nowhere when there is no handler. */
    static boolean external(Activity activity, String url) {
        // 'app-settings:' links open the app details page instead of an ACTION_VIEW launch.
        if (isAppSettings(url)) return appSettings(activity);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            toast(activity, R.string.mig_link_failed);
            return false;
        }
    }

    /** Opens a URL in a browser app; without one, non-site links fall back to the router. */
    static boolean browser(Activity activity, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The selector limits the launch to an app in the browser category, while the URL stays
        // the intent's data.
        view.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
        try {
            activity.startActivity(view);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // Site links stop here with the toast; only non-site links get a second try through
            // external, which can show its own toast.
            if (MigLinks.isSiteUrl(url)) {
                toast(activity, R.string.mig_link_failed);
                return false;
            }
            return external(activity, url);
        }
    }

    /** A link to the app's own system settings page ("app-settings:", any case). */
    static boolean isAppSettings(String url) {
        // A case-insensitive match on the first 13 characters, the length of 'app-settings:', so
        // 'APP-SETTINGS:x' matches and a shorter string does not.
        return url != null && url.regionMatches(true, 0, "app-settings:", 0, 13);
    }

    static boolean appSettings(Activity activity) {
        try {
            // Targets this app's own package on the system application details screen.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            toast(activity, R.string.mig_link_failed);
            return false;
        }
    }

    /** The OS share sheet. */
    static void share(Activity activity, String url) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url);
        try {
            // The chooser has no title and shows the OS target list.
            activity.startActivity(Intent.createChooser(send, null));
        } catch (ActivityNotFoundException e) {
            toast(activity, R.string.mig_link_failed);
        }
    }

    /** The clipboard; before Android 13 the system shows no confirmation, so a toast does. */
    static void copy(Activity activity, String url) {
        ClipboardManager clipboard = (ClipboardManager)
                activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without the service nothing is copied and no toast appears.
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText(
                activity.getString(R.string.mig_link_copy), url));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            toast(activity, R.string.mig_link_copied);
        }
    }

    static void toast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    private static final String NOTICE_TAG = "mig-notice";
    /**
     * How long a notice stays, in milliseconds, before its delayed removal.
     */
    private static final int NOTICE_MS = 8000;

    /**
     * A dark pill with an optional gold action at the bottom of the nearest coordinator or frame
     * layout, removed after a while. With no such host it degrades to a plain toast carrying the
     * message alone.
     */
    static void notice(View anchor, CharSequence message, CharSequence undo, Runnable onUndo) {
        ViewGroup host = noticeHost(anchor);
        // With no host the undo action is lost, because only the message reaches the toast.
        if (host == null) {
            if (anchor != null) Toast.makeText(anchor.getContext(), message, Toast.LENGTH_LONG).show();
            return;
        }
        View old = host.findViewWithTag(NOTICE_TAG);
        if (old != null) host.removeView(old); // one notice at a time, newest wins
        Context context = host.getContext();
        LinearLayout box = new LinearLayout(context);
        box.setTag(NOTICE_TAG);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xf0202124);
        pill.setCornerRadius(dp(context, 8));
        box.setBackground(pill);
        box.setElevation(dp(context, 6));
        box.setPaddingRelative(dp(context, 16), dp(context, 6), dp(context, 6), dp(context, 6));
        box.setMinimumHeight(dp(context, 48));
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(0xffffffff);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Long messages are capped at two lines and shortened in the middle.
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 lets the text take whatever width the action leaves.
        box.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The action appears only when both its label and its callback are given.
        if (undo != null && onUndo != null) {
            TextView action = new TextView(context);
            action.setText(undo);
            action.setTextColor(0xffe9c46a); // gold
            action.setTypeface(Typeface.DEFAULT_BOLD);
            action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            action.setGravity(Gravity.CENTER);
            action.setMinWidth(dp(context, 64));
            action.setMinHeight(dp(context, 40));
            action.setPadding(dp(context, 12), 0, dp(context, 12), 0);
            action.setOnClickListener(v -> { // removes the notice, then runs the action
                host.removeView(box);
                onUndo.run();
            });
            box.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        int m = dp(context, 12);
        ViewGroup.MarginLayoutParams lp;
        if (host instanceof CoordinatorLayout) {
            // Full width, own height, pinned to the bottom.
            lp = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((CoordinatorLayout.LayoutParams) lp).gravity = Gravity.BOTTOM;
        } else {
            lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        }
        // The 12dp margin on all sides keeps the pill off the host's edges.
        lp.setMargins(m, m, m, m);
        host.addView(box, lp);
        // The delayed removal names this box only, so a newer notice that has replaced it stays.
        box.postDelayed(() -> host.removeView(box), NOTICE_MS);
    }

    private static ViewGroup noticeHost(View anchor) {
        if (anchor == null) return null;
        // The anchor counts when it is itself a coordinator or frame layout; otherwise the search
        // starts at its parent and takes the nearest such ancestor.
        ViewParent p = anchor instanceof CoordinatorLayout || anchor instanceof FrameLayout
                ? (ViewParent) anchor : anchor.getParent();
        while (p instanceof ViewGroup) {
            if (p instanceof CoordinatorLayout || p instanceof FrameLayout) return (ViewGroup) p;
            p = p.getParent();
        }
        // Reaching a parent that is not a ViewGroup, such as the view root, ends the search
        // without a host.
        return null;
    }

    static int dp(Context context, float value) {
        // Converts dp to pixels with the display density and rounds to the nearest pixel; at
        // density 2, dp(context, 8) is 16.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }
}
