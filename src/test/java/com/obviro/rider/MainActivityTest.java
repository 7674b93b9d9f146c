/*
 * Checks what MainActivity's embedded portal does on start, on links, on back presses, on insets
 * and on load failures. Each test starts the activity through WebViewHost.start and takes the
 * WebView from the Capacitor bridge. It then either reads what the shadow last loaded or calls the
 * WebViewClient callbacks directly. The package-visible helpers launcher, link, webView and
 * shownUrl are reused by Launch and RiderMigrationTest, so all three build intents and read
 * results the same way. Every start reads the obviro_app preferences, so a path stored by one
 * launch shapes the next launch within a test.
 */
package com.obviro.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every expected URL is built on this origin, because a launcher start is asserted to load
     * exactly ORIGIN plus START_PATH.
     */
    private static final String ORIGIN = "https://portal.example";
    /**
     * Carries both a query and a fragment, so a test can prove neither is dropped on the way into
     * the WebView.
     */
    private static final String RIDER_LINK = ORIGIN + "/rider/orders?id=7#top";

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    /**
     * Builds a fresh activity on every call, so the result is what a new launch shows given
     * whatever earlier launches stored in preferences.
     */
    static String shownUrl(Intent intent) {
        return shadowOf(webView(WebViewHost.start(intent))).getLastLoadedUrl();
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Only the URL and the main-frame flag vary, because those two are all the error tests need.
     * The other getters return fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "failed"; }
        };
    }

    /**
     * The user agent keeps the WebView's own string and appends the flavor tag, so for the rider
     * flavor it must end in " ObviRoApp/rider".
     */
    @Test
    public void startLoadsStartPathWithAppUserAgent() {
        WebView webView = webView(WebViewHost.start(launcher()));
        assertEquals(ORIGIN + BuildConfig.START_PATH, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" ObviRoApp/" + BuildConfig.FLAVOR));
    }

    /**
     * Visiting /distributor/orders stores only its first segment, so /distributor is remembered.
     * The later visits are a rider path, the rider portal, another host and a non-portal /help
     * path, and none of them replaces it. The next launch therefore opens ORIGIN + "/distributor".
     */
    @Test
    public void visitedPortalIsReopenedOnNextLaunch() {
        WebView webView = webView(WebViewHost.start(launcher()));
        client(webView).doUpdateVisitedHistory(webView, ORIGIN + "/distributor/orders", false);
        for (String ignored : new String[] {ORIGIN + "/rider", ORIGIN + "/rider/portal",
                "https://other.example/supplier/1", ORIGIN + "/help/supplier"}) {
            client(webView).doUpdateVisitedHistory(webView, ignored, false);
        }
        assertEquals(ORIGIN + "/distributor", shownUrl(launcher()));
    }

    /**
     * A remembered "/" maps to the bare origin rather than to START_PATH or ORIGIN + "/".
     */
    @Test
    public void rememberedHomeLeavesBridgePage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("obviro_app", Context.MODE_PRIVATE)
                .edit().putString("last_portal_path", "/").commit();
        assertEquals(ORIGIN, shownUrl(launcher()));
    }

    /**
     * Only https on this host with no user info and a path at /rider or below opens as given.
     * Plain http, another host, a user@ prefix and the look-alike /riders all fall back to ORIGIN.
     * Each URL doubles as the assertion message, so a failure names the link that broke.
     */
    @Test
    public void riderLinksOpenInAppWithQueryAndFragment() {
        assertEquals(RIDER_LINK, shownUrl(link(RIDER_LINK)));
        for (String other : new String[] {"http://portal.example/rider/orders", "https://other.example/rider/orders",
                "https://user@portal.example/rider/orders", ORIGIN + "/riders"}) {
            assertEquals(other, ORIGIN, shownUrl(link(other)));
        }
        // Confirms the manifest's link filter resolves RIDER_LINK to MainActivity, so the intent
        // reaches the activity at all.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link(RIDER_LINK), 0).activityInfo.name);
    }

    /**
     * The first new intent arrives while the page is not on a rider path and is loaded. The second
     * arrives while /rider/trips is showing and leaves it in place, query and fragment link
     * included.
     */
    @Test
    public void linkWhileRunningIsIgnoredOnRiderPage() {
        ActivityController<MainActivity> controller = WebViewHost.start(launcher());
        controller.newIntent(link(ORIGIN + "/rider/trips"));
        assertEquals(ORIGIN + "/rider/trips", shadowOf(webView(controller)).getLastLoadedUrl());
        controller.newIntent(link(RIDER_LINK));
        assertEquals(ORIGIN + "/rider/trips", shadowOf(webView(controller)).getLastLoadedUrl());
    }

    /**
     * A back press walks the WebView history once while it can go back. Only when the history is
     * exhausted does it move the task to the back, without finishing the activity.
     */
    @Test
    public void backWalksHistoryThenMovesTaskToBack() {
        ActivityController<MainActivity> controller = WebViewHost.start(launcher());
        MainActivity activity = controller.get();
        shadowOf(webView(controller)).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(controller)).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(webView(controller)).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageKeepsOutOfSystemBarsAndKeyboard() {
        ActivityController<MainActivity> controller = WebViewHost.start(launcher());
        View container = (View) webView(controller).getParent();
        // The window background is set to this opaque colour, so any area uncovered by the margins
        // shows it.
        assertEquals(0xFFF2F2EE, ((ColorDrawable) controller.get().getWindow().getDecorView().getBackground()).getColor());

        // The margins take the left and right from the cutout (10 and 30) and the top from the
        // system bars (40). The bottom is the larger of the keyboard and the bars, here max(600,
        // 20) = 600.
        ViewCompat.dispatchApplyWindowInsets(container, insets(Insets.of(0, 0, 0, 600)));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(30, params.rightMargin);
        assertEquals(600, params.bottomMargin);

        // With a 5 px keyboard the bottom becomes max(5, 20) = 20, so the bar inset wins when the
        // keyboard is smaller.
        ViewCompat.dispatchApplyWindowInsets(container, insets(Insets.of(0, 0, 0, 5)));
        assertEquals(20, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).bottomMargin);
    }

    /**
     * Fixes the system bars at top 40 and bottom 20 and the cutout at left 10 and right 30, so
     * only the keyboard inset changes between the two dispatches.
     */
    private static WindowInsetsCompat insets(Insets keyboard) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20))
                .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(10, 0, 30, 0))
                .setInsets(WindowInsetsCompat.Type.ime(), keyboard)
                .build();
    }

    /**
     * A main-frame host-lookup failure replaces the page with loadDataWithBaseURL content whose
     * script retries the failed URL. It is matched through JSONObject.quote so the escaping
     * agrees.
     */
    @Test
    public void connectionFailureShowsOfflinePageWithRetryUrl() {
        WebView webView = webView(WebViewHost.start(launcher()));
        String failed = ORIGIN + "/rider/orders?id=7";
        client(webView).onReceivedError(webView, request(failed, true), error(WebViewClient.ERROR_HOST_LOOKUP));
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("var retryUrl = " + JSONObject.quote(failed) + ";"));

        // A main-frame failure on another host does not retry that host. The offline page retries
        // ORIGIN + "/" instead.
        client(webView).onReceivedError(webView, request("https://cdn.example/app.js", true), error(WebViewClient.ERROR_TIMEOUT));
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(JSONObject.quote(ORIGIN + "/")));
    }

    /**
     * A failed sub-resource, and a main-frame ERROR_BAD_URL, must both leave the current page
     * alone, so no data is ever loaded.
     */
    @Test
    public void otherFailuresLeaveThePage() {
        WebView webView = webView(WebViewHost.start(launcher()));
        client(webView).onReceivedError(webView, request(ORIGIN + "/app.js", false), error(WebViewClient.ERROR_CONNECT));
        client(webView).onReceivedError(webView, request(ORIGIN + "/portal", true), error(WebViewClient.ERROR_BAD_URL));
        assertNull(shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    @Test
    public void sslErrorsCancelTheLoad() {
        WebView webView = webView(WebViewHost.start(launcher()));
        // A one-slot array lets the anonymous handler record which method the client called. The
        // SslError itself is null, so the outcome cannot depend on its details.
        String[] outcome = new String[1];
        client(webView).onReceivedSslError(webView, new SslErrorHandler() {
            @Override public void proceed() { outcome[0] = "proceed"; }
            @Override public void cancel() { outcome[0] = "cancel"; }
        }, null);
        assertEquals("cancel", outcome[0]);
    }
}
