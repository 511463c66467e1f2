/*
 * Sends every SDK request through one shared Volley queue, which is built lazily on the first
 * add() from the current activity's application context and reused after that.
 */
package com.obterex.sdk.utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The SDK's one Volley request queue.
 */
public class NetworkUtils {

    private static RequestQueue requestQueue;

    public static synchronized void add(Request<?> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(ContextUtils.getCurrentActivity().getApplicationContext());
        }
        requestQueue.add(request);
    }
}
