package com.obviro.rider;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /** Token appended to the WebView user agent so the site can recognize the native app. */
    private static final String APP_USER_AGENT_NAME = "ObviRoApp";
    /** Flavor name and first path segment of the rider portal. */
    private static final String RIDER_APP = "rider";
    /** SharedPreferences file and keys for resuming the user's portal on relaunch. */
    private static final String PREFS = "obviro_app";
    private static final String KEY_LAST_PORTAL = "last_portal_path";
    private static final String HOME_PATH = "/";
    /** Marks that the one-time migration of rider-only installs has run. */
    private static final String KEY_RIDER_APP_MIGRATED = "rider_app_migrated";
    /** Host whose rider links are opened inside the app (see openAppLink). */
    private static final String APP_LINK_HOST = "portal.example";
    /** Used when the bridge has no server URL configured. */
    private static final String FALLBACK_START_URL = "https://" + APP_LINK_HOST + "/";
    /** Portals whose path is remembered and reopened on the next launch. */
    private static final Set<String> RESUMABLE_PORTALS = new HashSet<>(Arrays.asList(
            "rider", "manufacturer", "distributor", "supplier"));

    /** Window background shown behind the system bars. */
    private static final int SYSTEM_BAR_BACKGROUND = Color.parseColor("#F2F2EE");

    /** Asset shown when the page cannot be loaded for lack of connection. */
    private static final String OFFLINE_PAGE_ASSET = "public/offline.html";
    /** Placeholder in offline.html where the failed URL is injected (as a JSON string
     * literal) so the page's retry button reloads that address. */
    private static final String RETRY_URL_PLACEHOLDER = "__RETRY_URL__";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the loads below so that their requests already carry the app token.
        nameAppInUserAgent();
        keepWebViewOutOfSystemBars();
        handleBackButton();
        // Only on a fresh launch, not a recreation. A handled app link takes the place of the
        // remembered portal.
        if (savedInstanceState == null && !openAppLink(getIntent())) {
            reopenLastPortal();
        }
    }

    /** Append the app token to the default WebView UA without dropping its browser
     * tokens. */
    private void nameAppInUserAgent() {
        WebSettings settings = getBridge().getWebView().getSettings();
        // For example, a default agent ending in "Mobile Safari/537.36" becomes "... Mobile
        // Safari/537.36 ObviRoApp/partner".
        settings.setUserAgentString(
                settings.getUserAgentString() + " " + APP_USER_AGENT_NAME + "/" + BuildConfig.FLAVOR);
    }

    /** Opens a tapped link unless the WebView is currently showing a rider page. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        String current = webView != null ? webView.getUrl() : null;
        boolean onRiderPage = current != null && isRiderPath(Uri.parse(current).getPath());
        // While a rider page is showing, an incoming link is ignored, so that page is not
        // replaced.
        if (!onRiderPage) {
            openAppLink(intent);
        }
    }

    /** Route an https rider link on the app-link host into the WebView, on the
     * configured server origin. Returns true when the link was handled. */
    private boolean openAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
                || intent.getData() == null) {
            return false;
        }
        Uri link = intent.getData();
        if (!"https".equals(link.getScheme())
                || !APP_LINK_HOST.equals(link.getHost()) || link.getUserInfo() != null
                || !isRiderPath(link.getPath())) {
            return false;
        }
        StringBuilder target = new StringBuilder(serverOrigin()).append(link.getEncodedPath());
        if (link.getEncodedQuery() != null) {
            target.append('?').append(link.getEncodedQuery());
        }
        if (link.getEncodedFragment() != null) {
            target.append('#').append(link.getEncodedFragment());
        }
        getBridge().getWebView().loadUrl(target.toString());
        return true;
    }

    /** True for "/rider" and any path below it. */
    private static boolean isRiderPath(String path) {
        // "/riders" is not a rider path, because a child path must have a slash after "rider".
        return path != null && (path.equals("/rider") || path.startsWith("/rider/"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // ensure cookies are persisted (session stays signed in).
        CookieManager.getInstance().flush();
    }

    /** Installs a WebView client that rejects SSL errors, remembers visited portals
     * and shows the offline page on connection failures. */
    @Override
    public void onStart() {
        super.onStart();
        Bridge bridge = this.getBridge();
        if (bridge != null) {
            // A new client is installed on every start and replaces whatever client was set
            // before.
            bridge.getWebView().setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // Never ignore SSL errors in a WebView.
                    handler.cancel();
                }

                /** Records the portal of each visited URL so the next launch can resume it. */
                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    super.doUpdateVisitedHistory(view, url, isReload);
                    rememberPortal(url);
                }

                /** Shows the offline screen on main-frame connection failures. */
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Failed subresources are ignored. Only a failed top-level page is swapped for
                    // the offline screen.
                    if (request.isForMainFrame() && isConnectionError(error.getErrorCode())) {
                        showOfflinePage(view, request.getUrl().toString());
                    }
                }
            });
        }
    }

    /** Colors the window behind the system bars and keeps the WebView's container
     * inside the system-bar, display-cutout and keyboard insets. */
    private void keepWebViewOutOfSystemBars() {
        Bridge bridge = this.getBridge();
        if (bridge == null || bridge.getWebView() == null) {
            return;
        }
        getWindow().getDecorView().setBackgroundColor(SYSTEM_BAR_BACKGROUND);
        // Margins are set on the WebView's parent, so its layout params must be MarginLayoutParams
        // or the cast in the listener fails.
        View container = (View) bridge.getWebView().getParent();
        ViewCompat.setOnApplyWindowInsetsListener(container, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = bars.left;
            params.topMargin = bars.top;
            params.rightMargin = bars.right;
            // When the keyboard is open its inset is the larger one, so the page
            // shrinks to stay above it.
            params.bottomMargin = Math.max(bars.bottom, keyboard.bottom);
            view.setLayoutParams(params);
            // Consuming the insets stops child views from padding for the same bars a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Makes the listener run now for the current insets instead of waiting for the next
        // change.
        ViewCompat.requestApplyInsets(container);
    }

    /** Back walks the WebView's history; with no history left the task is moved to
     * the background instead of finishing the activity. */
    private void handleBackButton() {
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The activity is kept rather than finished, so the WebView and its session
                    // survive going to the background.
                    moveTaskToBack(true);
                }
            }
        });
    }

    /** On a MAIN intent, opens the last remembered portal (or the start path if none
     * was saved); the home path is left as the bridge loaded it. */
    private void reopenLastPortal() {
        Intent intent = getIntent();
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Must run before the read below so that a path pinned by the migration is used on this
        // same launch.
        migrateRiderOnlyInstall(prefs);
        String path = prefs.getString(KEY_LAST_PORTAL, BuildConfig.START_PATH);
        if (!HOME_PATH.equals(path)) {
            getBridge().getWebView().loadUrl(serverOrigin() + path);
        }
    }

    /** One-time migration for the rider flavor: an install that was updated (rather
     * than freshly installed) and has no remembered portal is pinned to the rider
     * portal. */
    private void migrateRiderOnlyInstall(SharedPreferences prefs) {
        if (!RIDER_APP.equals(BuildConfig.FLAVOR)
                || prefs.getBoolean(KEY_RIDER_APP_MIGRATED, false)) {
            return;
        }
        // The flag is written even if the package lookup fails, so the migration is never
        // attempted twice.
        SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_RIDER_APP_MIGRATED, true);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // On a fresh install the two times are equal. An existing remembered portal is never
            // overwritten.
            if (info.firstInstallTime != info.lastUpdateTime && !prefs.contains(KEY_LAST_PORTAL)) {
                editor.putString(KEY_LAST_PORTAL, "/" + RIDER_APP + "/portal");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package info unavailable", e);
        }
        editor.apply();
    }

    /** Remembers the first path segment of a same-origin URL when it is a resumable
     * portal; sub-paths are not stored. */
    private void rememberPortal(String url) {
        if (url == null || !url.startsWith(serverOrigin() + "/")) {
            return;
        }
        List<String> segments = Uri.parse(url).getPathSegments();
        if (segments.isEmpty() || !RESUMABLE_PORTALS.contains(segments.get(0))) {
            return;
        }
        String portal = segments.get(0);
        // "/rider" and "/rider/portal" themselves are not recorded.
        if (RIDER_APP.equals(portal) && (segments.size() < 2 || "portal".equals(segments.get(1)))) {
            return;
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_LAST_PORTAL, "/" + portal).apply();
    }

    /** Scheme and authority of the bridge's server URL, or of the fallback URL. */
    private String serverOrigin() {
        String serverUrl = getBridge().getServerUrl() != null
                ? getBridge().getServerUrl() : FALLBACK_START_URL;
        Uri server = Uri.parse(serverUrl);
        return server.getScheme() + "://" + server.getEncodedAuthority();
    }

    /** Error codes that mean "the network is unusable" (DNS, connect, timeout, I/O). */
    private static boolean isConnectionError(int errorCode) {
        return errorCode == android.webkit.WebViewClient.ERROR_HOST_LOOKUP
                || errorCode == android.webkit.WebViewClient.ERROR_CONNECT
                || errorCode == android.webkit.WebViewClient.ERROR_TIMEOUT
                || errorCode == android.webkit.WebViewClient.ERROR_IO;
    }

    /** Replaces the failed page with the bundled offline page, whose retry button
     * reloads the failed URL (injected as a JSON string literal at the placeholder). */
    private void showOfflinePage(WebView view, String failedUrl) {
        String origin = serverOrigin() + "/";
        // Only same-origin failures are retried; anything else falls back to the site root.
        String retryUrl = failedUrl != null && failedUrl.startsWith(origin) ? failedUrl : origin;
        try {
            String html = readAsset(OFFLINE_PAGE_ASSET)
                    .replace(RETRY_URL_PLACEHOLDER, JSONObject.quote(retryUrl));
            view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        } catch (IOException e) {
            // No offline page to show — leave the default error page rather than crash.
            Logger.error("Offline page asset missing", e);
        }
    }

    /** Reads an app asset fully as a UTF-8 string. */
    private String readAsset(String path) throws IOException {
        try (InputStream input = getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            // Decoding happens only after all bytes have been read, so a multi-byte character
            // split across two buffer reads still decodes correctly.
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
