package com.mivorio.dev842139.app1061805;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.webkit.MimeTypeMap;

/**
 * Tells how the web screen treats a link and names it in messages.
 */
final class UriUtils {
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriUtils() {
    }

    /**
     * A link to a file the WebView does not show itself: its extension has a MIME type other than
     * text or image.
     */
    static boolean isViewableFile(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return type != null && !type.startsWith("text/") && !type.startsWith("image/");
    }

    /**
     * The link's file name (last path segment), or the whole link when it has none.
     */
    static String getDisplayName(Uri uri) {
        String name = uri.getLastPathSegment();
        return name == null || name.isEmpty() ? uri.toString() : name;
    }

    /**
     * The tel: link with only the number's dialable characters, e.g. tel:+1-555-0100 gives
     * tel:+15550100.
     */
    static Uri getDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /**
     * Links the WebView loads itself: web pages, local files and about: pages.
     */
    static boolean isWebViewUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme);
    }

    /**
     * Shortens a name for a toast to MAX_DISPLAY_LENGTH characters, ending in an ellipsis.
     */
    static String formatForDisplay(String name) {
        return name.length() <= MAX_DISPLAY_LENGTH ? name : name.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
