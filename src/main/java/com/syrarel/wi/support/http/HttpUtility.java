/*
 * A singleton wrapper over HttpURLConnection for simple form requests. Parameters are URL-encoded
 * once and either sent as a POST body or appended as a GET query, and the whole reply is read into
 * a UTF-8 string. Each call opens and disconnects its own connection.
 */
package com.syrarel.wi.support.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * The app's own HTTP requests.
 */
public class HttpUtility {
    /**
     * In milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 10000;
    private static final HttpUtility instance = new HttpUtility();

    public static HttpUtility getInstance() {
        return instance;
    }

    /**
     * Sends the params URL-encoded in UTF-8: Post as a form body, the other kinds as a GET query
     * string. Returns the reply body; a status other than 200 or a network error throws.
     */
    public String executeNormalTask(HttpMethod method, String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        boolean post = method == HttpMethod.Post;
        if (!post && query.length() > 0)
            url += (url.indexOf('?') < 0 ? "?" : "&") + query;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (post) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status other than 200, such as 201 or 204, throws before the body is read.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status + " from " + url);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buf)) > 0; )
                body.write(buf, 0, n);
            in.close();
            return body.toString("UTF-8");
        } finally {
            // The finally block disconnects even when the status check or a read throws.
            conn.disconnect();
        }
    }

    /** k1=v1&k2=v2, a null value as "". */
    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Fields follow the map's iteration order, so with a HashMap their order is not
            // defined.
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0)
                    sb.append('&');
                String value = e.getValue() == null ? "" : e.getValue();
                // URLEncoder produces form encoding, so a space becomes + and "a&b" becomes a%26b;
                // keys are encoded too.
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return sb.toString();
    }
}
