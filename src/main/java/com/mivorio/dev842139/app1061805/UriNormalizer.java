package com.mivorio.dev842139.app1061805;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Puts a link into the form other apps' intent filters match.
 */
final class UriNormalizer {
    private UriNormalizer() {
    }

    /**
     * Lower-cases the scheme, as intent filters match schemes case-sensitively. The int the web
     * screen passes (5432, 5418, 5383) tells nothing its call sites show, so it is not used.
     */
    static Uri normalize(Uri uri, int unused) {
        return uri.normalizeScheme();
    }

    /**
     * An intent: link stands for the URI in its data; any other link is opened as it is.
     */
    static Uri resolveExternal(Uri uri) throws URISyntaxException {
        if (!"intent".equals(uri.getScheme())) {
            return uri;
        }
        return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
    }
}
