/*
 * Drives the web screen through Robolectric shadows. open() starts it from the home launcher's
 * list, as a tap would, and keeps its WebView and WebViewClient. Each test then calls by hand the
 * client, chrome client or download callbacks that a web engine would fire. It checks the
 * activities started, the last URL loaded, the dialogs and the toasts. link() expects the client
 * to handle a URL itself and returns the intent it started, or null when it started none.
 */
package com.mivorio.dev842139.app1061805;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * The asset page the screen loads first; the tests for a failed load and for back compare
     * against it.
     */
    private static final String START = "file:///android_asset/Website796585/index.html";
    private Website796585 web;
    private WebView webView;
    private WebViewClient client;

    // Opens the web screen as the home launcher starts it (row 3).
    private void open() {
        Home000 home = Robolectric.buildActivity(Home000.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        // The launcher only records the intent it starts. The next line picks it up, and the web
        // screen is then built from that intent, extras included.
        list.performItemClick(null, 3, 3);
        Intent intent = shadowOf(home).getNextStartedActivity();
        web = Robolectric.buildActivity(Website796585.class, intent).setup().get();
        webView = web.findViewById(R.id.webView1);
        // The client is taken from the shadow so tests can feed it page events directly.
        client = shadowOf(webView).getWebViewClient();
    }

    private Intent link(String url) {
        // True means the screen took the URL itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(web).getNextStartedActivity();
    }

    private static void clickPositive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click may post work to the main looper, so idling runs it before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheAssetPageUnderItsTitle() throws Exception {
        open();
        assertEquals("Website", web.getSupportActionBar().getTitle().toString());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        // The \A delimiter makes the whole stream a single token, so the page is read in full. The
        // tel link found in it is the same one the next test follows.
        String page = new Scanner(web.getAssets().open("Website796585/index.html")).useDelimiter("\\A").next();
        assertTrue(page.contains("<a href=\"tel:+1-555-0100\">"));
    }

    @Test
    public void schemeLinksStartTheirAppsOrToastWhenNoneTakesThem() {
        open();
        Intent dial = link("tel:+1-555-0100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dashes are gone from the number that reaches the dialer.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_VIEW, link("mailto:info@example.com?subject=Mivorio%20Audio").getAction());
        assertEquals(Uri.parse("geo:51.5074,-0.1278"), link("geo:51.5074,-0.1278").getData());
        assertEquals(Intent.ACTION_VIEW, link("market://details?id=com.mivorio.dev842139.app1061805").getAction());
        Intent sms = link("sms:+1-555-0100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:+1-555-0100", sms.getDataString());

        // From here on a startActivity that nothing resolves fails instead of being recorded. Each
        // link then yields no intent, and a toast names what could not be opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(link("tel:+1-555-0100"));
        assertEquals("No app found to dial this number", ShadowToast.getTextOfLatestToast());
        assertNull(link("sms:+1-555-0100"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewableFileOpensInAViewer() {
        open();
        // This registers the pdf extension, so the screen can find a MIME type from the file name.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Intent viewer = link("https://www.example.com/guide.pdf");
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("https://www.example.com/guide.pdf", viewer.getDataString());
    }

    @Test
    public void failedMainPageShowsRetryDialogAndRetryReloadsIt() {
        open();
        // The start of the page is reported before the error for the same URL, in the order an
        // engine would report them.
        client.onPageStarted(webView, START, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", START);
        // The failed page is replaced by a blank one while the retry dialog is up; confirming it
        // loads START again.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        clickPositive(dialog);
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshShowsWhileLoadingAndReloadsTheCurrentPage() {
        open();
        String site = "https://www.example.com/";
        // False means the WebView loads the https page itself rather than handing it to another
        // app.
        assertFalse(client.shouldOverrideUrlLoading(webView, site));
        client.onPageStarted(webView, site, null);
        // While a page loads, the refresh item shows a ProgressBar; it is cleared once the page
        // finishes.
        assertTrue(web.refreshItem.getActionView() instanceof ProgressBar);
        client.onPageFinished(webView, site);
        assertNull(web.refreshItem.getActionView());

        // Refresh reloads the page last reported, which here is the https page.
        shadowOf(web).clickMenuItem(R.id.refresh);
        assertEquals(site, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksTheWebViewHistory() {
        open();
        // With two entries in history, the first back press goes to START and is consumed by the
        // screen.
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory("https://www.example.com/");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(START, webView.getUrl());
        web.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Only one goBack is counted: at the first entry the second press does not walk the
        // history.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    // Geolocation is off in this app, so a prompt is denied at once; with it on, the permission
    // result answers it.
    @Test
    public void geolocationPromptIsAnsweredFromThePermissionResult() throws Exception {
        open();
        List<String> answer = new ArrayList<>();
        // The callback records the origin and the answer, so each prompt's outcome can be compared
        // as one string.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answer.add(origin + " " + allow);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        assertEquals(List.of("https://www.example.com false"), answer);
        answer.clear();

        // The switch is a private field, so reflection turns it on for the second half of the
        // test.
        Field enabled = Website796585.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(web, true);
        // With a rationale due, the screen first shows an explanation. Its positive button then
        // requests the permission with request code 1.
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", callback);
        clickPositive(ShadowDialog.getLatestDialog());
        assertEquals(1, shadowOf(web).getLastRequestedPermission().requestCode);
        // The result is fed back with that request code and granted for the requested permissions,
        // which answers the pending prompt with true.
        web.onRequestPermissionsResult(1, shadowOf(web).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("https://www.example.com true"), answer);
    }

    @Test
    public void downloadStartsAViewIntentForItsType() {
        open();
        // The MIME type given to the listener is the one the view intent must carry, along with
        // the download URL.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://www.example.com/episode.mp3", "agent",
                "attachment", "audio/mpeg", 1000);
        Intent view = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("audio/mpeg", view.getType());
        assertEquals("https://www.example.com/episode.mp3", view.getDataString());
    }
}
