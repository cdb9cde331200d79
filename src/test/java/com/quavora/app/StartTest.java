package com.quavora.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        MainActivity activity = AppHost.launch(null).get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals(MigLinks.HOME, shadowOf(web).getLastLoadedUrl());
    }
}
