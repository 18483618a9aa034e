package com.mivorio.dev659582.app668617;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status page (/7.html on the stream's server) and parses it.
 * The page body is "current,status,peak,max,unique,bitrate,song title".
 * On failure the listener first gets onError(stream url, code), then onResult(ShoutcastInfo.empty()),
 * so the screen's progress dialog always closes.
 */
public final class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The status page could not be read (bad URL, unreachable server, HTTP error). */
    public static final int ERROR_UNREACHABLE = -1;
    /** The server did not answer in time; a later try may work. */
    public static final int ERROR_TIMEOUT = -2;
    /** The page is not a Shoutcast status page. */
    public static final int ERROR_BAD_HTML = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    /** Receives the fetch result on the main thread. */
    public interface LoadListener {
        void onResult(ShoutcastInfo info);

        /** message is the stream URL that failed. */
        void onError(String message, int errorCode);
    }

    private final LoadListener listener;
    private String streamUrl;
    private int errorCode;

    public HtmlFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        streamUrl = params[0];
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            ShoutcastInfo info = parse(read(page));
            if (info == null) {
                errorCode = ERROR_BAD_HTML;
            }
            return info;
        } catch (SocketTimeoutException e) {
            errorCode = ERROR_TIMEOUT;
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onError(streamUrl, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResult(info);
    }

    private static String read(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A Shoutcast server sends the status page only to browsers; other clients get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Returns null when the page does not hold the seven values. */
    private static ShoutcastInfo parse(String html) {
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), Html.fromHtml(values[6]).toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
