package com.mivorio.dev842139.app1061805;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * Builds and starts the intents that hand a link to another app.
 */
final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * The string is the link's scheme: an sms: or smsto: link opens a message to its number
     * (SENDTO), any other link is viewed (VIEW).
     */
    static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens a file link in a viewer for its MIME type, taken from the file's extension. False when
     * no app takes it.
     */
    static boolean openFile(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a link in the app that views it; throws ActivityNotFoundException when there is none.
     */
    static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
