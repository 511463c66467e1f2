package com.obterex.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.Charset;

/**
 * POSTs a text body, such as a batch of log lines, and hands back the answer as a string.
 */
public class ObterexStringRequest extends StringRequest {

    private final String body;

    public ObterexStringRequest(String url, String body,
                                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.body = body;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body == null ? null : body.getBytes(Charset.forName("UTF-8"));
    }
}
