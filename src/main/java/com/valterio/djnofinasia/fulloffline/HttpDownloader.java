package com.valterio.djnofinasia.fulloffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public final class HttpDownloader {
    public interface ProgressListener {
        /**
         * How many more bytes arrive between two onProgress calls.
         */
        int getBufferSize();

        /**
         * The response's length, -1 when the server does not tell it.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long downloadedBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Writes the response body to the file, calling onProgress every getBufferSize() bytes and at
     * the end. A status other than 2xx or a content type listed in unacceptableMimeTypes throws
     * IOException. A download that fails or is stopped while writing leaves no file behind.
     */
    public static void download(String uri, File to, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            listener.setTotalBytes(connection.getContentLength());
            in = connection.getInputStream();
            out = new FileOutputStream(to);
            byte[] buffer = new byte[8192];
            long done = 0;
            long reported = 0;
            int count = 0;
            while (count >= 0) {
                count = in.read(buffer);
                if (count > 0) {
                    out.write(buffer, 0, count);
                    done += count;
                }
                if (count < 0 || done - reported >= listener.getBufferSize()) {
                    reported = done;
                    if (listener.onProgress(done)) {
                        return;
                    }
                }
            }
            complete = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            if (!complete && out != null) {
                to.delete();
            }
        }
    }
}
