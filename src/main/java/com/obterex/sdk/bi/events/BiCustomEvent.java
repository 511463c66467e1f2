package com.obterex.sdk.bi.events;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event named by the game; its properties are added to the common ones.
 */
public class BiCustomEvent extends BiBaseEvent {
    public BiCustomEvent(String eventName, EventTag eventTag, JSONObject customProperties) {
        super(eventName, eventTag);
        if (customProperties == null) {
            return;
        }
        try {
            Iterator<String> keys = customProperties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                properties.put(key, customProperties.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
