/*
 * Collects its common fields from ContextUtils, RumEventQueue, DeviceUtils and
 * NetworkChangeReceiver in the constructor, so later changes to that state do not show in the
 * event. The caller's values are nested under properties. trace() passes the finished event to
 * ObterexRum. Subclasses such as RumTraceNormalEvent only choose the name and the values.
 */
package com.obterex.sdk.rum.events;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.rum.RumEventQueue;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RUM event. toString() is the JSON line sent to the RUM log server: the app, session, user and
 * device of the moment the event was built, with the event's own values under "properties".
 */
public class RumBaseEvent {

    /**
     * Public and not final. RumSampler reads it to look up this event's sampling rate.
     */
    public String eventName;
    protected final JSONObject event = new JSONObject();
    protected final JSONObject properties = new JSONObject();

    public RumBaseEvent(String eventName, Map<String, Object> values) {
        this.eventName = eventName;
        UserInfo user = ContextUtils.getCurrentUser();
        try {
            event.put("event", eventName);
            event.put("app_id", RumEventQueue.getAppId());
            event.put("rum_version", RumEventQueue.getRumVersion());
            // The time is stored as text of epoch milliseconds, e.g. "1234", not as a number.
            event.put("ts", String.valueOf(System.currentTimeMillis()));
            event.put("session_id", ContextUtils.getSessionId());
            // With no current user the value is null, and org.json drops a key put with null, so
            // user_id is absent rather than null. app_version is absent in the same way when there
            // is no current activity.
            event.put("user_id", user == null ? null : user.getUid());
            event.put("game_id", ContextUtils.getGameId());
            event.put("sdk_version", ObterexSdk.getSdkVersion());
            event.put("app_version", DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            event.put("device", DeviceUtils.getDeviceName());
            event.put("os", DeviceUtils.getOsName());
            event.put("os_version", DeviceUtils.getOsVersion());
            event.put("network", NetworkChangeReceiver.getCurrentNetworkType());
            // A null map leaves properties empty. Otherwise entries are copied in the map's
            // iteration order.
            if (values != null) {
                for (Map.Entry<String, Object> value : values.entrySet()) {
                    properties.put(value.getKey(), value.getValue());
                }
            }
            event.put("properties", properties);
        } catch (JSONException e) {
            // A JSONException, such as from a NaN or infinite number among the values, stops the
            // remaining puts. The event keeps whatever was added before it.
            e.printStackTrace();
        }
    }

    public void trace() {
        ObterexRum.getInstance().traceEvent(this);
    }

    @Override
    public String toString() {
        // Serializes the whole event again on each call.
        return event.toString();
    }
}
