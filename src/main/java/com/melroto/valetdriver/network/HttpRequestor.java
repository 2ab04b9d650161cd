package com.melroto.valetdriver.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.TimeoutException;

/**
 * Posts a request body to one server URL.
 */
public class HttpRequestor {
    private URL url;
    private int timeoutMillis;

    /**
     * @param timeoutSeconds connect and read timeout, in seconds
     */
    public HttpRequestor(URL url, int timeoutSeconds) {
        this.url = url;
        this.timeoutMillis = timeoutSeconds * 1000;
    }

    /**
     * POSTs the body as UTF-8 with the given content type and returns the reply stream, which the
     * caller reads and closes. An error status throws IOException; a connect or read timeout
     * throws TimeoutException.
     */
    public InputStream sendPost(String contentType, String body) throws IOException, TimeoutException {
        byte[] data = (body != null ? body : "").getBytes("UTF-8");

        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(data.length);

            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            return conn.getInputStream();
        } catch (SocketTimeoutException e) {
            TimeoutException timeout = new TimeoutException(e.getMessage());
            timeout.initCause(e);
            throw timeout;
        }
    }
}
