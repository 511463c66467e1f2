/*
 * Buffers analytics event strings in two bounded in-memory deques, one for the Core tag and one
 * for every other tag, and uploads them in signed batches. add appends an event, evicting the
 * oldest once 512 are held. When the deque reaches the configured threshold, add snapshots and
 * clears it and hands the snapshot to flush. flush groups messages into requests by counted lines
 * and, when a request fails, pushes that request's messages back onto the head of the deque.
 * saveAll persists unsent events (to the database in offline mode, otherwise to local storage),
 * and restoreAll feeds them back through add before wiping storage.
 */
package com.obterex.sdk.bi;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class BiEventQueue {
    private static final String LOG_TAG = "BiEventQueue";

    /**
     * Cap on each deque; add evicts from the head to stay under it, and putBack refuses to insert
     * once it is reached.
     */
    private static final int QUEUE_LIMIT = 512;
    /**
     * Lines per upload request; flush sends a batch when its running count of newline-separated
     * lines equals this value.
     */
    private static final int REQUEST_BATCH_SIZE = 99;

    private final Deque<String> kpiEventDeque;
    private final Deque<String> customEventDeque;

    /**
     * Configuration is static, so each constructed queue overwrites it for all instances and for
     * the static getters.
     */
    private static String appTag;
    private static String appKey;
    private static String dataVersion;
    private static String endpoint;
    /**
     * Deque size at which add flushes; a value of 1 or less makes every add trigger a flush.
     */
    private static int threshold;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BiEventQueue(String appTag, String appKey, String dataVersion, String endpoint, int threshold) {
        this.appTag = appTag;
        this.appKey = appKey;
        this.dataVersion = dataVersion;
        this.endpoint = endpoint;
        this.threshold = threshold;
        // These deques are unbounded; the 512 cap is kept by hand under each deque's own lock in
        // add and putBack.
        this.kpiEventDeque = new LinkedBlockingDeque<>();
        this.customEventDeque = new LinkedBlockingDeque<>();
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    /**
     * The stored value is the newline-joined form written by save. Each line goes through add, so
     * restoring may itself reach the threshold and start uploads. Storage is wiped even when
     * nothing was stored.
     */
    private void restore(EventTag tag) {
        String eventsStr = LocalStorageUtils.retrieve(tag.name(), null);
        if (eventsStr != null) {
            String[] events = eventsStr.split("\\n");
            for (String msg : events) {
                add(tag, msg, 1);
            }
        }
        LocalStorageUtils.wipe(tag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    /**
     * Builds a string with a newline before every message, so [a,b] gives "\na\nb". Offline mode
     * stores it, leading newline included, as a database record with timestamp, tag suffix and the
     * user's uid when a user is known. Otherwise the leading newline is stripped and the text is
     * saved under the tag name, in the form restore splits back into messages. An empty deque
     * writes nothing.
     */
    private void save(EventTag tag) {
        Deque<String> deque = getDequeByTag(tag);
        synchronized (deque) {
            if (deque.size() != 0) {
                String eventsStr = "";
                for (String msg : deque) {
                    eventsStr += "\n" + msg;
                }
                if (ContextUtils.isOffLineMode()) {
                    UserInfo userInfo = ContextUtils.getCurrentUser();
                    BiBean biBean = new BiBean();
                    biBean.setBiJson(eventsStr);
                    biBean.setTimeStamp(SystemUtil.getAppLiveTime());
                    biBean.setTag(tag.getTagSuffix());

                    if (userInfo != null) {
                        biBean.setFpid(userInfo.getUid());
                    }

                    ObterexDBInstance.getInstance().addBiBean(biBean);
                } else {
                    LocalStorageUtils.save(tag.name(), eventsStr.substring(1));
                }

                deque.clear();
            }
        }
    }

    public void add(BiBaseEvent event) {
        add(event.getEventTag(), event.toString(), 1);
    }

    /**
     * eventCount is not read. While the deque is full, the oldest entries are removed from the
     * head so the new message fits at the tail. At the threshold the contents are copied and the
     * live deque is cleared before flush, so events added afterwards land in the emptied deque;
     * flush runs while the lock is held.
     */
    public void add(EventTag tag, String msg, int eventCount) {
        final Deque<String> deque = getDequeByTag(tag);
        synchronized (deque) {
            while (deque.size() >= QUEUE_LIMIT) {
                deque.remove();
            }
            deque.add(msg);
            Log.i(LOG_TAG, tag.name() + " queue size: " + deque.size());

            if (deque.size() >= threshold) {
                Deque<String> flushEvents = new LinkedBlockingDeque<>(deque);// 实现了一个双端队列，能够在队列的端点进行插入和移除操作。
                deque.clear();
                flush(tag, flushEvents);
            }
        }
    }

    /**
     * Called when an upload fails: re-inserts at the head so a failed message goes out before
     * newer ones. Returns false, leaving the message out, when the deque already holds 512. It
     * never triggers a flush.
     */
    private boolean putBack(EventTag tag, String msg) {
        Deque<String> deque = getDequeByTag(tag);

        synchronized (deque) {
            if (deque.size() >= QUEUE_LIMIT) {
                return false;
            }
            deque.addFirst(msg);
        }
        return true;
    }

    public void forceFlush() {
        // Flushes both deques whatever their size compared with the threshold; an empty deque
        // produces no request.
        for (EventTag tag : new EventTag[]{EventTag.Core, EventTag.Custom}) {
            Deque<String> deque = getDequeByTag(tag);
            // As in add(): a snapshot is sent and the live deque cleared, so no line goes out twice.
            synchronized (deque) {
                Deque<String> flushEvents = new LinkedBlockingDeque<>(deque);
                deque.clear();
                flush(tag, flushEvents);
            }
        }
    }

    /**
     * One timestamp and signature are computed per call and shared by every request it sends. Each
     * message joins the current batch and adds its line count to count. With 150 single-line
     * messages, the 99th sends a request with num=99, and the remaining 51 go in the final request
     * with num=51.
     */
    private void flush(final EventTag eventTag, final Deque<String> deque) {
        final String tag = appTag + eventTag.getTagSuffix();
        final String timestamp = "" + System.currentTimeMillis();
        final String signature = ContextUtils.makeSignature(tag, timestamp, appKey);

        final ArrayList<String> container = new ArrayList<>();
        int count = 0;
        for (final String msg : deque) {
            container.add(msg);
            // A message holding several newline-separated events counts as that many lines toward
            // the batch.
            count += TextUtils.split(msg, "\n").length;
            if (count == REQUEST_BATCH_SIZE) {
                final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp + "&num=" + count + "&signature=" + signature;
                final String messages = TextUtils.join("\n", container);
                // each batch keeps its own messages so they can be put back on error
                final ArrayList<String> batch = new ArrayList<>(container);
                container.clear();
                ObterexStringRequest request = new ObterexStringRequest(
                        url,
                        messages,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(LOG_TAG, "BI events flushed, request: " + url + "  message:" + messages);
                                // In BI test mode, successful Custom uploads are also recorded in
                                // the test array. msg here is the message that completed this
                                // batch, and a JSON parse failure only prints the stack trace.
                                if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                                    JSONObject object = new JSONObject();
                                    try {
                                        String string_time = SystemUtil.getTimeFromTs(System.currentTimeMillis());
                                        object.put("ts", string_time);
                                        object.put("event_name", new JSONObject(msg).getString("event"));
                                        object.put("url", url);
                                        object.put("event_param", msg);
                                        Log.e(LOG_TAG, "BITestJson:" + object.toString());
                                        ObterexBi.getInstance().BiTestArray.put(object);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());
                                if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                                    JSONObject object = new JSONObject();
                                    try {
                                        String string_time = SystemUtil.getTimeFromTs(System.currentTimeMillis());
                                        object.put("ts", string_time);
                                        object.put("event_name", new JSONObject(msg).getString("event"));
                                        object.put("url", url);
                                        object.put("event_param", msg);
                                        Log.e(LOG_TAG, "BITestJson:" + object.toString());
                                        ObterexBi.getInstance().BiTestArray.put(object);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                //restore all messages back to deque
                                synchronized (batch) {
                                    // Reversing and then inserting each message at the head
                                    // restores the original order: [a,b,c] becomes [c,b,a], and
                                    // addFirst of c, b, a leaves a,b,c at the front. Once the
                                    // deque is full the loop stops, so the earliest messages of
                                    // the batch are the ones left out.
                                    Collections.reverse(batch);
                                    for (String msg : batch) {
                                        if (!BiEventQueue.this.putBack(eventTag, msg)) {
                                            break;
                                        }
                                    }
                                }
                            }
                        });
                NetworkUtils.add(request);
                // Starts the line count for the next batch; container was already cleared above.
                count = 0;
            }
        }
        // Whatever follows the last full batch goes out as one final request.
        if (count != 0) {
            final String url = endpoint + "?tag=" + tag + "&timestamp=" + timestamp + "&num=" + count + "&signature=" + signature;
            final String messages = TextUtils.join("\n", container);
            ObterexStringRequest request = new ObterexStringRequest(
                    url,
                    messages,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(LOG_TAG, "BI events flushed, request: " + url);
                            if (ObterexBi.getInstance().isBiTestOpen && eventTag == EventTag.Custom) {
                                JSONObject object = new JSONObject();
                                try {
                                    String string_time = SystemUtil.getTimeFromTs(System.currentTimeMillis());
                                    object.put("ts", string_time);
                                    // Here the whole joined remainder is parsed as a single JSON
                                    // object, whereas full batches use one message.
                                    object.put("event_name", new JSONObject(messages).getString("event"));
                                    object.put("url", url);
                                    object.put("event_param", messages);
                                    Log.e(LOG_TAG, "BITestJson:" + object.toString());
                                    ObterexBi.getInstance().BiTestArray.put(object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());
                            //restore all messages back to deque
                            synchronized (container) {
                                Collections.reverse(container);
                                for (String msg : container) {
                                    if (!BiEventQueue.this.putBack(eventTag, msg)) {
                                        break;
                                    }
                                }
                            }
                        }
                    });
            NetworkUtils.add(request);
        }
    }

    /**
     * Returns the value from the most recently constructed queue, or null before any queue is
     * constructed.
     */
    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    /**
     * Core maps to the KPI deque; Custom and every other tag share the custom deque.
     */
    private Deque<String> getDequeByTag(EventTag tag) {
        Deque<String> targetDeque = null;
        switch (tag) {
            case Core:
                targetDeque = kpiEventDeque;
                break;
            case Custom:
                targetDeque = customEventDeque;
                break;
            default:
                // 除了core和custom，都为custom
                targetDeque = customEventDeque;
        }
        return targetDeque;
    }
}
