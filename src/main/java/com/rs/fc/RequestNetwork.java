/*
 * Runs one HTTP request per call on a new background thread and reports the outcome back on the
 * activity's UI thread. setParams and setHeaders store maps that the worker thread reads only when
 * it runs, so they must be set before startRequestNetwork. For any method other than GET, the
 * params are URL-encoded into a form body. The status code, body and response headers are
 * gathered, and then either onResponse or onErrorResponse is posted, never both. Any failure, from
 * a bad URL to a timeout, becomes onErrorResponse with the exception's message.
 */
package com.rs.fc;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequestNetwork {

    public interface RequestListener {
        void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

        void onErrorResponse(String tag, String message);
    }

    private final Activity activity;
    private HashMap<String, Object> params = new HashMap<>();
    private HashMap<String, Object> headers = new HashMap<>();

    public RequestNetwork(Activity activity) {
        this.activity = activity;
    }

    // requestType 0: the params go out as form fields, the only type the screen uses.
    public void setParams(HashMap<String, Object> params, int requestType) {
        // The caller's map itself is kept, not a copy, and the requestType argument is ignored.
        // Every non-GET request is sent as a form, whatever type is passed.
        this.params = params;
    }

    public void setHeaders(HashMap<String, Object> headers) {
        this.headers = headers;
    }

    // Makes the request off the main thread and answers the listener on the UI thread.
    public void startRequestNetwork(final String method, final String url, final String tag, final RequestListener listener) {
        // Each call starts its own thread, so two requests in flight finish in no fixed order.
        // Listeners should tell them apart by tag.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    // Both limits are 15 seconds. A connect or read that runs past either throws,
                    // and that lands in the catch as onErrorResponse.
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    for (Map.Entry<String, Object> h : headers.entrySet()) {
                        // Values are turned into strings with String.valueOf, so a null value is
                        // sent as the text "null".
                        conn.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
                    }
                    // The comparison is case-sensitive, so "get" takes the body path. For a real
                    // GET the params map is not sent at all, neither in the body nor in the query
                    // string.
                    if (!method.equals("GET")) {
                        StringBuilder form = new StringBuilder();
                        for (Map.Entry<String, Object> p : params.entrySet()) {
                            // Pairs are joined in HashMap iteration order, not insertion order.
                            // For example, {a=1, b="x y"} becomes "a=1&b=x+y" or "b=x+y&a=1",
                            // because URLEncoder turns a space into '+'.
                            if (form.length() > 0) form.append('&');
                            form.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(String.valueOf(p.getValue()), "UTF-8"));
                        }
                        conn.setDoOutput(true);
                        // This is set after the caller's headers, so it replaces any Content-Type
                        // given through setHeaders.
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = conn.getOutputStream()) {
                            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Reading the code sends the request. A status of 400 or above is still
                    // delivered through onResponse, with the body read from the error stream
                    // instead of failing.
                    int status = conn.getResponseCode();
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // getErrorStream can return null when the server sent no error body, and then
                    // the response is an empty string.
                    if (in != null) {
                        try (InputStream stream = in) {
                            byte[] buf = new byte[8192];
                            for (int n; (n = stream.read(buf)) != -1; ) body.write(buf, 0, n);
                        }
                    }
                    final HashMap<String, Object> responseHeaders = new HashMap<>();
                    for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                        // HttpURLConnection lists the status line under a null key, which is
                        // skipped here. Repeated headers are merged, so two Set-Cookie values
                        // become "a, b".
                        if (h.getKey() != null) responseHeaders.put(h.getKey(), String.join(", ", h.getValue()));
                    }
                    conn.disconnect();
                    // The body is always decoded as UTF-8, whatever charset the response declares.
                    final String response = body.toString("UTF-8");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(tag, response, responseHeaders);
                        }
                    });
                } catch (final Exception e) {
                    // This also runs when the body or headers fail to read after the status was
                    // received. The listener then gets only the error callback. A null exception
                    // message arrives as the text "null".
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorResponse(tag, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        }).start();
    }
}
