/*
 * Hosts a single WebView that first shows an asset page named by an intent extra, otherwise the
 * saved state, otherwise a configured content URL. ViewClient decides for each navigation whether
 * the WebView loads the URL or another app gets it through an intent. It records each handled URL
 * in lastUrl so a later about:blank can replay or reload it, drives the refresh spinner through
 * pageLoading and shows a retry dialog when the current page fails. ChromeClient answers
 * geolocation prompts, parking the callback and origin until onRequestPermissionsResult settles
 * them under request code 1. The lifecycle methods pause and resume the WebView and cookie sync,
 * and set isForeground.
 */
package com.mivorio.dev842139.app1061805;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website796585 extends com.mivorio.dev842139.app1061805.MivorioActivity {
    /**
     * An inner, non-static class, so it reads geolocationEnabled and writes the activity's pending
     * location fields directly.
     */
    final class ChromeClient extends WebChromeClient {

        // Take care of completing geolocation requests
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation off, the origin is denied at once and no Android permission is
            // checked or requested.
            if (geolocationEnabled) {
                if (ActivityCompat.checkSelfPermission(Website796585.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(Website796585.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // Both location permissions are already held, so the origin is allowed; the
                    // last argument false means WebView does not remember the grant and will
                    // prompt again later.
                    callback.invoke(origin, true, false);
                } else {
                    // Keep callback info for onRequestPermissionResult callback
                    pendingLocationCallback = callback;
                    // Only one pending request is kept, so a second prompt that arrives before the
                    // permission result replaces the first callback and origin.
                    pendingLocationOrigin = origin;
                    // Show the rationale first if needed, otherwise prompt for this permission directly
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website796585.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website796585.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The rationale dialog runs before the system request, and the positive
                        // button then triggers the same requestPermissions call as the direct
                        // path.
                        String message = getString(R.string.location_permission_request);
                        // One listener serves both buttons and tells them apart by the which
                        // value.
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is what onRequestPermissionsResult
                                        // matches to deliver the answer to the pending callback.
                                        ActivityCompat.requestPermissions(Website796585.this, locationPermissions, 1);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining in the rationale dialog answers the page
                                        // directly, because no system request is made and
                                        // onRequestPermissionsResult will not run.
                                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                                        return;
                                }
                            }
                        };

                        // A back press or an outside tap also counts as a denial, so the page
                        // still gets an answer.
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                            }
                        };

                        new android.support.v7.app.AlertDialog.Builder(Website796585.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
                    } else {
                        // No rationale is needed, so the system dialog opens straight away; its
                        // outcome arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website796585.this, locationPermissions, 1);
                    }
                }
            } else {
                // Geolocation not enabled; deny
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public final void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
                                        final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, for example 5 MB estimated gives a 10 MB quota,
            // ignoring the current and total figures.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * Both permissions are requested together, and onRequestPermissionsResult grants geolocation
     * only if every returned result is granted.
     */
    private static final String[] locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ActivityHelper reachabilityChecker = new ActivityHelper();

    /**
     * Holds lastUrl as per-client state, so all navigation routing and the about:blank replay
     * depend on this one instance set in onCreate.
     */
    final class ViewClient extends WebViewClient {
        @TargetApi(24)
        @Override public final boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The request-based overload from API 24 delegates to the same handler, so both
            // callback styles route URLs the same way.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override public final boolean shouldOverrideUrlLoading( final WebView view, final String urlStr) {
            // A null or empty URL is recorded and consumed, returning true, so the WebView never
            // tries to load it.
            if (urlStr == null || urlStr.equals("")) {
                lastUrl = urlStr;
                return true;
            }

            return handleUrlScheme(view, Uri.parse(urlStr));
        }

        @Override public final void onLoadResource (WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (final WebView view, String url) {

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The most recently handled URL; the about:blank branch of handleUrlScheme uses it to
         * either re-dispatch it or reload it.
         */
        String lastUrl = "";

        /**
         * Records the URI, then starts an intent with the given action; any exception shows the
         * toast only when errorResourceId is non-zero. handleUrlScheme consumes the navigation
         * whichever value this returns.
         */
        private boolean launchIntent(String action, Uri uri, int errorResourceId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Display error message about not being able to open the link
                if (errorResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorResourceId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntent, but the intent comes from IntentUtils.createIntent with the scheme
         * passed as the action argument, and the failure toast is fixed.
         */
        private boolean launchUriIntent(Uri uri, String action) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.createIntent(uri, action);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                // Display error message about not being able to open the link
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the navigation is consumed (handled here or sent to another app) and
         * false when the WebView should load it. The checks run in order: viewable file, tel, sms
         * or smsto while external intents are off, mailto, geo, market, vnd.youtube, the
         * external-intent branch, the asset webkit URL, about:blank, then everything else. An
         * earlier match always wins; for example, with external intents on, an sms URL skips its
         * own branch and reaches the external branch.
         */
        private boolean handleUrlScheme(WebView view, Uri theUri) {
            String scheme = theUri.getScheme();
            String urlStr = theUri.toString();
            // Viewable files are tested before any scheme, and the navigation is consumed even
            // when no viewer opens, after a toast.
            if (UriUtils.isViewableFile(theUri)) {
                // Try to open with file viewer
                if (!IntentUtils.openFile(Website796585.this, theUri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(theUri)),
                            Toast.LENGTH_SHORT).show();
                lastUrl = theUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Dial the number
                launchIntent("android.intent.action.DIAL", UriNormalizer.normalize(UriUtils.getDialUri(theUri), 5432),
                        R.string.dialer_not_available);
                // Uses the dial action, which fills in the number in the dialer instead of placing
                // the call.
                return true;
            } else if (!externalIntentsEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // This branch applies only while external intents are off; otherwise sms links go
                // through the generic external branch below.
                launchUriIntent(UriNormalizer.normalize(theUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriNormalizer.normalize(theUri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriNormalizer.normalize(theUri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriNormalizer.normalize(theUri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent("android.intent.action.VIEW", UriNormalizer.normalize(theUri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalIntentsEnabled) {
                // Check for URLs that should be resolved by the Android framework
                Uri linkUri = null;
                // Any exception from the URI checks, resolveExternal or toString lands in the
                // empty catch, and the fallback toast code below then runs with linkUri still null
                // when resolution never finished.
                try {
                    if (UriUtils.isWebViewUri(theUri)) {
                        // Load this one inside the web view
                        lastUrl = urlStr;
                        // Returning false lets the WebView load this URI itself instead of sending
                        // it out.
                        return false;
                    }

                    linkUri = UriNormalizer.resolveExternal(theUri);
                    String linkUriStr = linkUri.toString();

                    try {
                        // A missing handler only shows a toast and the navigation is still
                        // consumed; any other exception escapes to the outer catch.
                        IntentUtils.openUrl(view.getContext(), linkUriStr);
                    } catch (android.content.ActivityNotFoundException ane) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = linkUriStr;
                    return true;
                } catch (Exception e) {
                }

                // Could not launch external app; display error message
                if (UriUtils.isWebViewUri(theUri)) {
                    // The failure message names the WebView URI in display form when it qualifies,
                    // otherwise the resolved link if resolution succeeded, otherwise the original
                    // URI.
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(theUri))),
                            Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                } else if (null != linkUri) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayName(linkUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = linkUri.toString();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayName(theUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = urlStr;
                }

                return true;

            } else if ("file:///android_asset/webkit/".equals(urlStr)) {
                // This exact asset URL always loads inside the WebView.
                return false;

            } else if ("about:blank".equalsIgnoreCase(urlStr)) {
                // A navigation to about:blank is consumed and turned back into the last handled
                // URL. For example, if lastUrl was a tel: link the dialer intent launches again,
                // while for an ordinary https page the WebView reloads it.
                boolean specialHandling = false;

                Uri lastUri = Uri.parse(lastUrl);
                if (null != lastUri) {
                    String lastScheme = lastUri.getScheme();
                    if (null != lastScheme) {
                        // Apart from "mivorio", these are the schemes that the earlier branches
                        // hand to other apps, so they are re-dispatched instead of loaded.
                        if ("mivorio".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("tel".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("mailto".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("geo".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("market".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("vnd.youtube".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("sms".equals(lastScheme)) {
                            specialHandling = true;
                        } else if ("smsto".equals(lastScheme)) {
                            specialHandling = true;
                        }
                    }

                }

                if (specialHandling) {
                    // lastUri's scheme is never "about", so this call cannot come back into the
                    // about:blank branch. The recursion is at most one level deep.
                    handleUrlScheme(view, lastUri);
                } else {
                    // Any other last URL is loaded directly in the WebView.
                    view.loadUrl(lastUrl);
                }

                return true;
            } else {
                // Every remaining URL is recorded and left for the WebView to load.
                lastUrl = urlStr;
                return false;
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is not stored as currentUrl, so refresh and the retry dialog keep
            // targeting the real page after an error blanks the view.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            // The flag lets onCreateOptionsMenu restore the spinner when the menu is built while a
            // page is still loading.
            pageLoading = true;
            startRefreshIndicator();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (null != refreshItem) {
                // Removing the action view ends the spinner that startRefreshIndicator installed.
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to storage after each page finishes; this needs the instance created
            // in onCreate.
            CookieSyncManager.getInstance().sync();
            // Clearing history on the blank error page makes canGoBack false, so the back key in
            // onKeyDown leaves the activity instead of stepping back through it.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        private void handleLoadError(final WebView view, final String failingUrl) {
            // Only a failure of the main page, the one stored as currentUrl, reacts; failed images
            // or scripts with other URLs are ignored.
            if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
                // The view is blanked, but onPageStarted skips about:blank, so currentUrl still
                // holds the failed URL for Retry.
                view.loadUrl("about:blank");
                // isForeground is set in onResume and cleared in onPause, so no dialog is built
                // while the activity is hidden or finishing.
                if (isForeground && !isFinishing()) {
                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                            Website796585.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            if (currentUrl != null) {
                                // Reloads the stored main page; the null check guards the case
                                // where no page has started yet.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        @Override public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override public final void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            // On API 24 and later this also fires for subresources, which handleLoadError filters
            // out by comparing against currentUrl.
            handleLoadError(view, request.getUrl().toString());
        }

        /**
         * Returning true reports the crash as handled, so the app process is not killed. The field
         * becomes null, and the null checks in onSaveInstanceState, onKeyDown,
         * onOptionsItemSelected and invokeWebViewMethod then skip their WebView work.
         */
        @Override public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Gracefully handle the case that the renderer has crashed or been killed
            if (null != webView) {
                webView.destroy();
                webView = null;
            }
            return true;
        }
    }

    /**
     * -1 marks "not fetched yet", so onCreate asks SessionHelper only once per instance.
     */
    int sessionId = -1;
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every spinner update checks for
     * null.
     */
    MenuItem refreshItem;
    /**
     * When true, URLs that match no earlier branch in handleUrlScheme go through external
     * resolution; when false they load in the WebView.
     */
    private boolean externalIntentsEnabled = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;

    // Geolocation permission request components
    private android.webkit.GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingLocationOrigin = null;

    // Track current url to know whether to ignore error
    private String currentUrl;
    /**
     * Guards the load-error dialog so it only appears while the activity is between onResume and
     * onPause.
     */
    private boolean isForeground;

    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the fixed string "material".
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website796585_activity_title);
    }
 
    @Override protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Both clients and all settings are applied before the first loadUrl or restoreState, so the
     * first navigation already goes through ViewClient. An asset page from the intent takes
     * priority over saved state, and saved state takes priority over the default content URL.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fetched when the field still holds the -1 sentinel.
        if (sessionId == -1)
            sessionId = SessionHelper.getSessionId(this);
        // The sync manager must exist before onPageFinished, onPause and onResume call getInstance
        // on it.
        CookieSyncManager.createInstance(this);

        setToolbarTitle(R.string.Website796585_activity_title);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        // Sets the WebView side of geolocation; prompts then reach
        // ChromeClient.onGeolocationPermissionsShowPrompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new ViewClient());

        // Turn on JavaScript
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webViewSettings.setLightTouchEnabled(true);

        // Enable database storage
        webViewSettings.setDatabaseEnabled(true);
        // Points WebView database storage at this package's databases directory in app-private
        // data.
        webViewSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases/");

        // Enable local storage
        webViewSettings.setDomStorageEnabled(true);

        // Accept cookies
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allow mixed content in compatibility mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Accept third-party cookies
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The plugin setting is applied only above SDK level 7.
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Zoom controls
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom stays governed by zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);

        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle file downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Offers the download to an app that views this URL and MIME type, and falls back
                // to IntentUtils.openUrl when no activity matches.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });

        // If this web view started from the navigation drawer or similar, load the page indicated
        String navigationPage = "";
        Intent theIntent = getIntent();
        if (null != theIntent) {
            // getStringExtra returns null when the extra is absent, which the next condition
            // checks.
            navigationPage = theIntent.getStringExtra("com.mivorio.dev842139.app1061805.NAVIGATION_PAGE");
        }

        if (null != navigationPage && !navigationPage.equals("")
                && isAssetPageUrl("file:///android_asset/Website796585".concat(navigationPage))) {
            String navigationUrl = "file:///android_asset/Website796585".concat(navigationPage);
            webView.loadUrl(navigationUrl);
        } else if (null != savedInstanceState) {
            // If restarting, restore state
            webView.restoreState(savedInstanceState);
        } else {
            // Load web content
            webView.loadUrl(getString(R.string.Website796585_webview_content));
        }

        // Enable ad if applicable
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), Ad.Placement.CONTENT);
    }

    // Checks that a file URL refers to a page inside this activity's asset folder
    private static boolean isAssetPageUrl(String url) {
        // Accepts only a file URL with no authority whose path starts with the asset prefix and
        // has no "." or ".." segment. For example, .../Website796585/../other.html is rejected.
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || null != uri.getAuthority() && !uri.getAuthority().isEmpty()
                || null == path || !path.startsWith("/android_asset/Website796585")) {
            return false;
        }
        // Backslashes become slashes first, so a "..\" sequence is still split into a ".."
        // segment.
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment) || ".".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        // Saves the WebView history so onCreate can pass it to restoreState after recreation.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback and origin is handled here; every other
        // result goes to the superclass.
        if (requestCode == 1 && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
            boolean permissionGranted = false;
            // An empty result array, as when the request is interrupted, counts as denied.
            // Otherwise every entry must be granted; fine granted with coarse denied gives false.
            if (grantResults.length > 0) {
                permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            }
            pendingLocationCallback.invoke(pendingLocationOrigin, permissionGranted, false);
            // Clearing both fields means a later result cannot answer a stale origin.
            pendingLocationCallback = null;
            pendingLocationOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    protected final void startRefreshIndicator() {
        if (null != refreshItem) {
            // Replaces the refresh icon with the progress layout until onPageFinished clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only reaches the superclass when there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onStop() {
        super.onStop();
    }

    @Override public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Stored so the ViewClient callbacks can switch the spinner on and off.
        refreshItem = menu.findItem(R.id.refresh);

        // A page that started loading before the menu existed gets its spinner here.
        if (pageLoading) {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);

        if (webView != null) {
            // Loading currentUrl instead of calling reload means that after an error blanks the
            // view, refresh returns to the failed page rather than reloading about:blank.
            if (currentUrl != null)
                webView.loadUrl(currentUrl);
            else
                webView.reload();
        }

        return true;
    }

    @Override public void onPause() {
        super.onPause();

        // Stop background tasks in the web view
        invokeWebViewMethod("onPause");

        // Stop the periodic sync
        CookieSyncManager.getInstance().stopSync();

        // Cleared after pausing, so a load error that arrives in the background shows no dialog.
        isForeground = false;
    }

    @Override public void onDestroy() {
        super.onDestroy();
    }

    @Override public void onResume() {
        super.onResume();

        // Tell the web view to resume
        invokeWebViewMethod("onResume");

        // Start up the cookie sync
        CookieSyncManager.getInstance().startSync();

        // Set after resuming, which allows handleLoadError to show its retry dialog again.
        isForeground = true;
    }

    // Calls a no-argument WebView method by name through reflection, ignoring failures
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod finds public methods, including inherited ones, by name with no
                // parameters; a lookup or invocation failure is swallowed, so this call simply
                // does nothing.
                Method m = WebView.class.getMethod(name);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }
        }

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again once the delayed load fires, into the same layout and
        // placement that onCreate used.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), Ad.Placement.CONTENT);
    }
}
