package com.obterex.sdk.rum.events;

import java.util.Map;

/**
 * A RUM event with a name and, optionally, its values.
 */
public class RumTraceNormalEvent extends RumBaseEvent {

    public RumTraceNormalEvent(String eventName) {
        super(eventName, null);
    }

    public RumTraceNormalEvent(String eventName, Map<String, Object> values) {
        super(eventName, values);
    }
}
