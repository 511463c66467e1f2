/*
 * Collects real-user-monitoring events and hands them to a RumEventQueue for batched upload.
 * initialize is synchronized and returns early once the module is up; it reads credentials and
 * endpoints from config, sets up sampling and network-change tracking, and chooses the primary or
 * backup endpoint. It then creates the queue and replays saved crash files on a background thread.
 * The trace helpers build RumTraceNormalEvent objects from a RumType name and a payload map. On
 * pause the queue is saved, on resume it is restored and on stop it is uploaded, and those three
 * callbacks do nothing until initialize has created the queue.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexRum extends BaseModule {

    private final static String LOG_TAG = ObterexRum.class.getSimpleName();

    private static final ObterexRum instance;

    /**
     * Null until initialize gets this far; traceEvent and the pause, resume and stop callbacks
     * test it so nothing is queued before then.
     */
    private RumEventQueue eventQueue;

    static {
        instance = new ObterexRum();
    }

    public static ObterexRum getInstance() {
        return instance;
    }

    @Override
    public synchronized void initialize(final JSONObject moduleConfig) throws Exception {
        // A second call returns here, so any later config is ignored once the module is
        // initialized.
        if (isModuleInitialized()) {
            return;
        }

        // Any missing required key throws inside this try and is caught below, leaving the queue
        // null and the module uninitialized.
        try {
            String appId = moduleConfig.getString("rum_app_id");
            String appTag = moduleConfig.getString("rum_app_tag");
            String appKey = moduleConfig.getString("rum_app_key");
            String rumVersion = moduleConfig.getString("rum_version");
            String endpoint = moduleConfig.getString("log_server_url");

            String endpoint_backup = null;
            if (moduleConfig.has("log_server_url_backup")) {
                endpoint_backup = moduleConfig.getString("log_server_url_backup");
            }

            // With the default of 1 the queue uploads on every added event; a larger
            // cache_threshold lets events build up before a request is made.
            int threshold = 1;
            if (moduleConfig.has("cache_threshold")) {
                threshold = moduleConfig.getInt("cache_threshold");
            }
            JSONObject samplingConfig = moduleConfig.optJSONObject("sampling");
            RumSampler.getInstance().initialize(samplingConfig);
            NetworkChangeReceiver.initialize(ContextUtils.getCurrentActivity());

            // The backup endpoint is considered only when a runtime backup config endpoint is set
            // and the config names one. In that case the backup is used directly, or the host of
            // the primary URL is pinged first.
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                if (RuntimeConstantsUtils.isUseBackup()){
                    endpoint = endpoint_backup != null ? endpoint_backup : endpoint;
                }else{
                    String[] hosts = endpoint.split("/");
                    if (hosts.length>2){
                        Log.e(LOG_TAG, "rum host:" + hosts[2]);
                        boolean isReachable = SystemUtil.ping(hosts[2]);
                        Log.e(LOG_TAG, "rum isReachable:" + isReachable);
                        if (!isReachable) {
                            // If no backup URL was configured, the primary is kept even when its
                            // host cannot be reached.
                            endpoint = endpoint_backup != null ? endpoint_backup : endpoint;
                        }
                    }
                }
            }

            Log.e(LOG_TAG, "rum endpoint:" + endpoint);
            eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, threshold);

            this.moduleConfig = moduleConfig;
            moduleInitialized = true;



            // Crash files are read and parsed on a separate thread, so initialize returns without
            // waiting for the file I/O.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Send crash data saved in crash files
                    List<String> fileList = SystemUtil.getCrashFileList(ContextUtils.getCurrentActivity());
                    if (fileList != null && !fileList.isEmpty()) {
                        for (String filePath : fileList) {
                            try {
                                String crashData = SystemUtil.getFileContent(filePath);
                                if (!TextUtils.isEmpty(crashData)) {
                                    HashMap<String, Object> map = new HashMap<>();
                                    JSONObject jsonObject = new JSONObject(crashData);
                                    Iterator<String> keys = jsonObject.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        try {
                                            // Each top-level JSON field is copied into the payload
                                            // map; a field that fails to read is skipped and the
                                            // others are kept.
                                            map.put(key, jsonObject.get(key));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    new RumTraceNormalEvent(RumType.CRASH_EVENT, map).trace();
                                }
                            } catch (JSONException e) {
                                // A file whose content is not valid JSON is skipped, and the
                                // remaining files are still processed.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "RUM module initialize failed");
        }
    }

    /**
     * Uploads everything queued at this moment; relies on initialize having created the queue.
     */
    public void flush() {
        eventQueue.forceFlush();
    }

    public void traceEvent(RumBaseEvent event) {
        // Crash events skip sampling and are queued whenever the queue exists, while every other
        // event needs the sampler's approval.
        if (eventQueue != null && (RumSampler.getInstance().isEventShouldBeSent(event) ||
                (!TextUtils.isEmpty(event.eventName) && event.eventName.equals(RumType.CRASH_EVENT)))) {
            eventQueue.add(event);
        }
    }

    // 埋点跟踪服务监控
    public void traceServiceMonitoring(String service_name, String http_url, String http_status,
                                       int http_latency, int request_size, int response_size){
        HashMap<String, Object> map = new HashMap<>();
        map.put("service_name", service_name);
        map.put("http_url", http_url);
        map.put("http_status", http_status);
        map.put("http_latency", http_latency);
        map.put("request_size", request_size);
        map.put("response_size", response_size);
        // Records the network type at the moment of the call next to the request metrics.
        map.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, map).trace();
    }

    // 埋点跟踪服务监控
    public void traceServiceMonitoring(String service_name, String http_url, String http_status,
                                       int http_latency, int request_size, int response_size,
                                       String target_user_id, String req_id, String gameserver_id,
                                       long request_ts, long received_ts){
        HashMap<String, Object> map = new HashMap<>();
        map.put("service_name", service_name);
        map.put("http_url", http_url);
        map.put("http_status", http_status);
        map.put("http_latency", http_latency);
        map.put("request_size", request_size);
        map.put("response_size", response_size);
        map.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        map.put("target_user_id", target_user_id);
        map.put("req_id", req_id);
        map.put("gameserver_id", gameserver_id);
        map.put("request_ts", request_ts);
        map.put("received_ts", received_ts);
        new RumTraceNormalEvent(RumType.SERVER_MONITORIN_EVENT, map).trace();
    }

    // 网络变化
    public void onNetworkChange(String source_state, String current_state){
        Log.i(LOG_TAG,"Network changed: "+source_state+"-->"+current_state);
        HashMap<String, Object> map = new HashMap<>();
        map.put("source_state", source_state);
        map.put("current_state", current_state);
        new RumTraceNormalEvent(RumType.NETWORK_EVENT, map).trace();
    }

    // 前台埋点
    public void appForeGround(){
        new RumTraceNormalEvent(RumType.FOREGROUND_EVENT).trace();
    }
    // 后台埋点
    public void appBackGround(){
        new RumTraceNormalEvent(RumType.BACKGROUND_EVENT).trace();
    }

    // crash 埋点
    public void appCrashEvent(HashMap<String, Object> map ){
        new RumTraceNormalEvent(RumType.CRASH_EVENT, map).trace();
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {

            // Traced before save so that, if this event lands in the queue, it is persisted along
            // with the other pending events.
            new RumTraceNormalEvent(RumType.BACKGROUND_EVENT).trace();
            eventQueue.save();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Saved events are re-added first, so the foreground event comes after them in the
            // queue.
            eventQueue.restore();

            new RumTraceNormalEvent(RumType.FOREGROUND_EVENT).trace();
        }
    }

    @Override
    public void onStop() {
        if (eventQueue != null) {
            flush();
        }
    }

    /**
     * Each value is the event name sent with a RUM event; traceEvent compares names against
     * CRASH_EVENT to decide whether sampling applies.
     */
    public class RumType {
        //app crash
        public static final String CRASH_EVENT = "app_crash_event";
        //service_monitorin
        public static final String SERVER_MONITORIN_EVENT = "service_monitorin";
        // 网络切换
        public static final String NETWORK_EVENT = "network_switch";
        //前台
        public static final String FOREGROUND_EVENT = "app_foreground";
        //后台
        public static final String BACKGROUND_EVENT = "app_background";
    }
}
