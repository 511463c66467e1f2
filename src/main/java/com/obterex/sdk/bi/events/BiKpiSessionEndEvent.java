/*
 * Core session_end event whose one extra property, session_length, is read from ContextUtils when
 * the event is constructed, not when it is sent.
 */
package com.obterex.sdk.bi.events;

import com.obterex.sdk.utils.ContextUtils;

import org.json.JSONException;

/**
 * Carries the session's length in milliseconds.
 */
public class BiKpiSessionEndEvent extends BiBaseEvent {
    public BiKpiSessionEndEvent() {
        super("session_end", EventTag.Core);
        try {
            properties.put("session_length", ContextUtils.getSessionLength());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
