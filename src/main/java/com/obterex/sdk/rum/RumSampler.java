package com.obterex.sdk.rum;

import com.obterex.sdk.rum.events.RumBaseEvent;

import java.util.Random;

import org.json.JSONObject;

/**
 * Decides which RUM events are sent. The config's "sampling" object maps event names to a rate
 * from 0 (never sent) to 1 (always sent); its "default" key is the rate of unlisted events. With no
 * sampling config every event is sent.
 */
public class RumSampler {

    private static final RumSampler instance = new RumSampler();

    private final Random random = new Random();
    private JSONObject sampling;

    public static RumSampler getInstance() {
        return instance;
    }

    public synchronized void initialize(JSONObject sampling) {
        this.sampling = sampling;
    }

    public synchronized boolean isEventShouldBeSent(RumBaseEvent event) {
        if (sampling == null) {
            return true;
        }
        double rate = sampling.optDouble(event.eventName, sampling.optDouble("default", 1.0));
        return rate >= 1.0 || random.nextDouble() < rate;
    }
}
