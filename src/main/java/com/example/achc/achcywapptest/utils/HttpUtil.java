package com.example.achc.achcywapptest.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {
    private static RequestQueue queue;

    /** The app's one request queue, made on first use: its dispatcher threads serve every call. */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (queue == null) {
            // Keeps the application context rather than the caller's, so the queue can outlive any
            // activity.
            queue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return queue;
    }

    /** The url with the parameters in its query, UTF-8 encoded; a null value is sent empty. */
    public static String getRequestUrl(String url, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder(url);
        // A url that already has a query takes & next. For example, "a?x=1" with y=2 gives
        // "a?x=1&y=2".
        String sep = url.contains("?") ? "&" : "?";
        // Parameters follow the map's iteration order. An empty map gives back the url unchanged.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            try {
                // URLEncoder turns a space into +, not %20.
                sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(v == null ? "" : String.valueOf(v), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                // Java must support UTF-8, so this line is not expected to run.
                throw new IllegalStateException(ex);
            }
            sep = "&";
        }
        return sb.toString();
    }
}
