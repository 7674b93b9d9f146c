/*
 * Lets the Capacitor bridge start under Robolectric. start registers an installed WebView package
 * on ShadowWebView, then builds MainActivity and runs it through create, start and resume. The
 * nested shadow answers ServiceWorkerController.getInstance with a fixed controller. Every test
 * and Launch go through start, so each activity sees both.
 */
package com.obviro.rider;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stands in for the parts of the system WebView provider that Robolectric lacks and the
 * Capacitor bridge asks for: the installed WebView package and the service worker controller. */
public final class WebViewHost {

    private WebViewHost() {}

    /** Starts MainActivity from the given intent as the launcher would, up to resumed. */
    public static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.200";
        // The package must be set before buildActivity, because setup already runs onCreate, where
        // the bridge asks for it.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Robolectric's ServiceWorkerController.getInstance() throws; this one keeps no client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {

        /**
         * One static instance serves every call. It returns null settings and drops any client it
         * is given, so service worker hooks do nothing in tests.
         */
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
