/*
 * Buffers serialized RUM events in a bounded deque and uploads them in signed batches through
 * NetworkUtils. Adding an event starts an upload once the count reaches the configured threshold,
 * forceFlush uploads on demand, and save and restore move pending events to and from local storage
 * as newline-separated text. A failed upload puts its events back at the front of the deque, under
 * the same 512-entry cap. Configuration lives in static fields, so the most recently constructed
 * queue sets the values that all instances and the static getters use.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {

    private static final String LOG_TAG = RumEventQueue.class.getSimpleName();

    private static final String KEY_RUM_EVENTS = "Rum";

    /**
     * Events that arrive while the deque already holds this many are dropped without notice, and
     * putBack stops returning events once the cap is reached.
     */
    private static final int QUEUE_LIMIT = 512;

    // max number of events in a single request
    private static final int REQUEST_BATCH_SIZE = 99;

    private static String appId;
    private static String appTag;
    private static String appKey;
    private static String rumVersion;
    private static String endpoint;
    private static int threshold;

    /**
     * Compound steps such as copy-then-clear synchronize on this deque; the concurrent deque type
     * keeps single calls consistent as well.
     */
    private final Deque<String> rumEventDeque;

    public RumEventQueue(final String appId,
                         final String appTag,
                         final String appKey,
                         final String rumVersion,
                         final String endpoint,
                         final int threshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;

        rumEventDeque = new LinkedBlockingDeque<>();
    }

    public void restore() {
        // Each saved line goes back through add, so restoring can itself start uploads; with a
        // threshold of 1, every restored event is sent as soon as it is re-added.
        String savedEvents = LocalStorageUtils.retrieve(KEY_RUM_EVENTS, null);
        if (savedEvents != null) {
            for (String event : savedEvents.split("\\n")) {
                add(event);
            }
            // Wiped after re-adding so the same events are not restored a second time.
            LocalStorageUtils.wipe(KEY_RUM_EVENTS);
        }
    }

    public void save() {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() == 0) {
                // No events
                return;
            }

            // Each event gets a newline in front and substring(1) cuts off the first one; events a
            // and b become "\na\nb", which is stored as "a\nb".
            String stringToSave = "";
            for (String event : rumEventDeque) {
                stringToSave += ('\n'+event);
            }

            LocalStorageUtils.save(KEY_RUM_EVENTS, stringToSave.substring(1));
            // Cleared after saving, so a later flush does not also upload the events now held in
            // storage.
            rumEventDeque.clear();
        }
    }

    public void add(final RumBaseEvent event) {
        add(event.toString());
    }

    private void add(final String event) {
        if (rumEventDeque.size() >= QUEUE_LIMIT) {
            return;
        }

        synchronized (rumEventDeque) {
            rumEventDeque.add(event);
            Log.i(LOG_TAG, "RUM queue size: " + rumEventDeque.size());
            if (rumEventDeque.size() >= threshold) {
                // Copying and clearing inside the lock sends each event in exactly one batch;
                // events added during the upload start a fresh deque.
                LinkedBlockingDeque<String> copy = new LinkedBlockingDeque<>(rumEventDeque);
                rumEventDeque.clear();
                flush(copy);
            }
        }
    }

    private boolean putBack(final String event) {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                return false;
            }

            // addFirst puts failed events ahead of newer ones; returning false at the cap tells
            // the caller to stop putting events back.
            rumEventDeque.addFirst(event);
            return true;
        }
    }

    public void forceFlush() {
        synchronized (rumEventDeque) {
            LinkedBlockingDeque<String> copy = new LinkedBlockingDeque<>(rumEventDeque);
            rumEventDeque.clear();
            flush(copy);
        }
    }

    public void flush(final Deque<String> rumEventDeque) {
        // One timestamp and one signature are computed per flush and shared by every batch request
        // it sends.
        final String timestampString = "" + System.currentTimeMillis();
        final String signature = ContextUtils.makeSignature(appTag, timestampString, appKey);

        int batchSize = 0;

        final ArrayList<String> container = new ArrayList<>();

        for (String event : rumEventDeque) {
            container.add(event);
            ++batchSize;

            // Events are split into requests of 99; 250 events produce requests with num=99, 99
            // and 52, and the last one is sent by the block after the loop.
            if (batchSize == REQUEST_BATCH_SIZE) {
                final String url = endpoint
                        + "?tag=" + appTag
                        + "&timestamp=" + timestampString
                        + "&num=" + batchSize
                        + "&signature=" + signature;

                // Each request keeps its own batch for putting back on error
                final ArrayList<String> batch = new ArrayList<>(container);
                final String message = TextUtils.join("\n", batch);

                NetworkUtils.add(new ObterexStringRequest(url, message,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "RUM events flushed, request: " + url);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure each event of this batch goes back into the live
                                // queue, stopping at the first one refused by the cap; they are
                                // not sent again until a later add or flush.
                                for (String event : batch) {
                                    // Put back
                                    if (!putBack(event)) {
                                        break;
                                    }
                                }
                            }
                        }));
                batchSize = 0;
                container.clear();
            }
        }

        // Sends the remainder; container needs no copy here because nothing clears it after this
        // point.
        if (batchSize != 0) {
            final String url = endpoint
                    + "?tag=" + appTag
                    + "&timestamp=" + timestampString
                    + "&num=" + batchSize
                    + "&signature=" + signature;

            final String message = TextUtils.join("\n", container);

            NetworkUtils.add(new ObterexStringRequest(url, message,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(LOG_TAG, "RUM events flushed, request: " + url);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            for (String event : container) {
                                // Put back
                                if (!putBack(event)) {
                                    break;
                                }
                            }
                        }
                    }));
        }
    }

    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }

}
