/*
 * The caller builds the request with a URL, parameters and listeners, may call setAuth(), and
 * queues it. Volley then reads getParams() and getHeaders() to send it, runs
 * parseNetworkResponse() off the main thread, and calls deliverResponse() with the parsed object.
 * A reply that cannot be parsed goes to the error listener instead.
 */
package com.obterex.sdk.internal;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends form parameters and parses the answer as a JSON object. setAuth() sets the
 * Authorization header.
 */
public class ObterexJsonRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;
    private String auth;

    public ObterexJsonRequest(int method, String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
        // With caching off, every request goes to the network and its reply is never stored.
        setShouldCache(false);
    }

    public ObterexJsonRequest(String url, Map<String, String> params,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, params, listener, errorListener);
    }

    /**
     * Read only when Volley builds the headers, so it must be set before the request is sent. A
     * null value leaves the header out.
     */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley's default getBody() URL-encodes this map as the form body. A null or empty map
        // sends no body.
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a HashMap because the base Request returns an immutable empty map that put()
        // cannot change.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (auth != null) {
            headers.put("Authorization", auth);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset named in Content-Type, or UTF-8 when none is given. For
            // example, charset=ISO-8859-1 decodes the bytes as Latin-1.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // An unknown charset, or text that is not a JSON object, becomes a ParseError for the
            // error listener, and deliverResponse is not called.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
