package com.obviro.rider;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start under Robolectric (not a test; see the README): launches MainActivity as
 * Android's launcher would, or from the link given as -Dlink, and prints what the WebView shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        String link = System.getProperty("link");
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        WebView webView = WebViewHost.start(intent).get().getBridge().getWebView();
        System.out.println("URL: " + webView.getUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
