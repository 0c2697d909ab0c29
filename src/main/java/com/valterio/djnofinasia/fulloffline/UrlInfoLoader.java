package com.valterio.djnofinasia.fulloffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads the status of the server of a stream URL from its status page, "/7.html" on the stream's
 * host and port (http://host:8000/live -> http://host:8000/7.html). A page that cannot be had or
 * read gives StreamInfo.empty(); connecting or reading longer than TIMEOUT_MS ends in onTimeout.
 */
public class UrlInfoLoader extends TrackInfoLoader<String, StreamInfo> {
    private final UrlInfoListener listener;

    public UrlInfoLoader(UrlInfoListener listener) {
        this.listener = listener;
    }

    static String statusPageUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    String nameOf(String url) {
        return url;
    }

    @Override
    StreamInfo read(String streamUrl) throws SocketTimeoutException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statusPageUrl(streamUrl)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers send the page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamInfo.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // A server that answers with the stream itself would never end the page: 64 KiB is
            // far more than a status line.
            for (int n; page.size() < 65536 && (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            in.close();
            return StreamInfo.parse(page.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException | ClassCastException e) {
            // Bad URL, refused connection, not HTTP.
            return StreamInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    void onLoaded(String url, StreamInfo info) {
        listener.showTrackInfo(url, info);
    }

    @Override
    void onTimeout(String url) {
        listener.onTimeout(url);
    }
}
