package com.mivorio.dev842139.app1061805;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server status page (SHOUTcast v1 "7.html":
 * &lt;body&gt;current,status,peak,max,unique,bitrate,songtitle&lt;/body&gt;) for the stream uri in params[0].
 */
public class StreamInfoTask extends InfoTask {

    /** The status page answered with a body that is not a 7.html line. */
    public static final int ERROR_BAD_PAGE = -1;
    /** No answer (connection/IO error, timeout). */
    public static final int ERROR_IO = -2;
    /** HTTP status other than 200. */
    public static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    /** Callback of the screens' ItemCallback helpers: onResult plus the bad-page report. */
    public interface AudioItemCallback extends InfoTask.Callback {
        /** Before BAD_INFO is delivered: html = the stream uri whose page was bad (compared later with item.uri), code = ERROR_*. */
        void onError(String html, int code);
    }

    public StreamInfoTask(InfoTask.Callback callback) {
        super(callback);
    }

    /** params[0]: the stream uri (String). Returns {PlaylistResult} with INFO_STREAM, or {uri, code} with BAD_INFO. */
    @Override
    protected Object[] doInBackground(Object... params) {
        String uri = (String) params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server, whatever the stream path.
            URL stream = new URL(uri);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The server answers 7.html only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new Object[]{uri, ERROR_HTTP};
            }
            PlaylistResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                return new Object[]{uri, ERROR_BAD_PAGE};
            }
            resultType = InfoType.INFO_STREAM;
            return new Object[]{result};
        } catch (IOException e) {
            return new Object[]{uri, ERROR_IO};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Reports a failure to an AudioItemCallback before the BAD_INFO result is delivered. */
    @Override
    protected void onPostExecute(Object[] results) {
        if (!isCancelled() && resultType == InfoType.BAD_INFO && callback instanceof AudioItemCallback) {
            ((AudioItemCallback) callback).onError((String) results[0], (Integer) results[1]);
        }
        super.onPostExecute(results);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The figures of a 7.html body, or null when it is not one. */
    private static PlaylistResult parse(String page) {
        // With the tags gone the body is one line of seven fields; only the last, the song title,
        // may itself contain commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        PlaylistResult result = new PlaylistResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.setSongTitle(fields[6].trim());
        return result;
    }
}
