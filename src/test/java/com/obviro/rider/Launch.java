/*
 * Starts MainActivity the way a real start would and prints the URL and user agent the WebView
 * ends up with, using the same helpers that MainActivityTest checks.
 */
package com.obviro.rider;

import android.content.Intent;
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
        // Without -Dlink the launcher intent is used, so the printout shows where a plain
        // home-screen start lands.
        Intent intent = link == null ? MainActivityTest.launcher() : MainActivityTest.link(link);
        WebView webView = MainActivityTest.webView(WebViewHost.start(intent));
        System.out.println("URL: " + webView.getUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
    }
}
