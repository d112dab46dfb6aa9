package com.mivorio.dev842139.app1061805;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file, reporting progress after each step of the callback's buffer size
 * and stopping when the callback asks to. A refused MIME type, a server error or a stop leaves no
 * file behind.
 */
final class DownloadHelper {
    interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * @return true to stop the download
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         DownloadCallback callback) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }
            callback.setTotalBytes(connection.getContentLengthLong());
            // The buffer size is the step between progress reports; the bytes go through a small
            // buffer, so a large file does not take a twentieth of its size in memory.
            int step = callback.getBufferSize();
            byte[] buffer = new byte[64 * 1024];
            long progress = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count = 0;
                // Progress is reported once per step and once at the end.
                while (!stopped && count != -1) {
                    count = in.read(buffer);
                    if (count > 0) {
                        out.write(buffer, 0, count);
                        progress += count;
                    }
                    if (progress - reported >= step || (count == -1 && progress > reported)) {
                        reported = progress;
                        stopped = callback.onProgress(progress);
                    }
                }
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            if (stopped) {
                file.delete();
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
