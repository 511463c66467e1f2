/*
 * Loads the SDK's JSON configuration, preferring a locally cached copy when it was stored under
 * the same meta ID, and otherwise using a signed POST to the config server or a bundled encrypted
 * config. Both loadConfig variants compute a meta ID from game ID, environment, config version and
 * game version. When a backup endpoint is set, they ping the primary host to decide whether
 * requests go to the backup. loadRemoteConfig stores each successful server answer with the
 * current meta ID, so a later load with unchanged inputs is served from the cache. The last loaded
 * config sits in a static field that getConfigSet exposes.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtils {

    /**
     * Receives the outcome of a load; depending on the path, onSuccess runs synchronously inside
     * loadConfig or later from the request callback.
     */
    public interface OnLoadConfigListener {
        void onSuccess(JSONObject config);
        void onError(ObterexError error);
    }

    private static final String LOG_TAG = ConfigUtils.class.getSimpleName();

    private static final String KEY_CONFIG = "config_set";
    private static final String KEY_CONFIG_META_ID = "config_meta_id";

    /**
     * Last config loaded from cache, pre-config or server; null until a load succeeds, and shared
     * by every caller of getConfigSet.
     */
    private static JSONObject configSet;
    /**
     * Set by each loadConfig call; loadRemoteConfig saves this value next to the config, so it
     * must be computed before a remote load starts.
     */
    private static String configMetaID;

    /**
     * On a cache hit it answers the listener at once and then refreshes the cache from the server
     * with a no-op listener; otherwise the server request answers the listener. Holding the class
     * monitor keeps concurrent loads from interleaving.
     */
    public synchronized static void loadConfig(final OnLoadConfigListener listener) {

        try{
            String cacheConfigMetaId = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            String cacheConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            String configEndpointStr = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            // Any change in game ID, environment, config version or game version yields a new meta
            // ID and so bypasses the cache.
            configMetaID = getConfigMetaID(ContextUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                final String[] split = configEndpointStr.split("/");
                if (split.length>2){
                    // Switch to the backup endpoint when the primary host does not answer a ping
                    new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the calling thread; its result only sets the flag that
                        // loadRemoteConfig reads when choosing the endpoint.
                        boolean ping = SystemUtil.ping(split[2]);
                        if (!ping){
                            RuntimeConstantsUtils.setUseBackup(true);
                        }
                        // Entering this block waits until the caller is inside wait, which
                        // releases the monitor, so the notification cannot arrive before the wait
                        // starts.
                        synchronized (ConfigUtils.class){
                            ConfigUtils.class.notifyAll();
                        }
                    }
                }).start();
                    try {
                        // Legal only because the synchronized static method holds the
                        // ConfigUtils.class monitor; the caller blocks until the ping thread
                        // notifies, so the endpoint choice is settled before any request is built.
                        ConfigUtils.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A missing cached config or meta ID, or a mismatch, hands the caller's listener to
            // the server request, which itself falls back to any cached config if the network
            // fails.
            if (configMetaID == null || cacheConfigMetaId == null || cacheConfig == null || !configMetaID.equals(cacheConfigMetaId)) {
                loadRemoteConfig(listener);
                return;
            } else {
                configSet = new JSONObject(cacheConfig);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                Log.i(LOG_TAG, "load config from cache success");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A cached string that is not valid JSON is treated like a cache miss.
            loadRemoteConfig(listener);
            return;
        }
        // The cache has answered the listener; the server's answer only refreshes the cache.
        loadRemoteConfig(new OnLoadConfigListener() {
            @Override
            public void onSuccess(JSONObject config) {
            }

            @Override
            public void onError(ObterexError error) {
            }
        });
    }

    /**
     * On a cache miss this variant decrypts the bundled preConfig with the game key instead of
     * calling the server, and it never starts a remote request. The sdk_inited flag it adds is
     * false on the pre-config path and true on the cache path.
     */
    public synchronized static void loadConfig(String preConfig, final OnLoadConfigListener listener) {
        try {
            String cacheConfigMetaId = LocalStorageUtils.retrieve(KEY_CONFIG_META_ID, null);
            String cacheConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
            String configEndpointStr = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
            configMetaID = getConfigMetaID(ContextUtils.getGameId(), RuntimeConstantsUtils.getEnvironment(),
                    RuntimeConstantsUtils.getConfigVersion(), DeviceUtils.getGameVersionName(ContextUtils.getCurrentActivity()));
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                final String[] split = configEndpointStr.split("/");
                if (split.length>2){
                    // Switch to the backup endpoint when the primary host does not answer a ping
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean ping = SystemUtil.ping(split[2]);
                            if (!ping){
                                RuntimeConstantsUtils.setUseBackup(true);
                            }
                            synchronized (ConfigUtils.class){
                                ConfigUtils.class.notifyAll();
                            }
                        }
                    }).start();
                    try {
                        ConfigUtils.class.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (configMetaID == null || cacheConfigMetaId == null || cacheConfig == null || !configMetaID.equals(cacheConfigMetaId)) {
                // Uses the same game key that decrypts server answers for config versions 3.0 and
                // 4.0.
                String config = DeviceUtils.decryptAES(preConfig, ContextUtils.getGameKey());
                Log.i(LOG_TAG, "load pro config：" + config);
                configSet = new JSONObject(config);
                configSet.put("sdk_inited",false);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                Log.i(LOG_TAG, "load pro config from success");
            } else {
                configSet = new JSONObject(cacheConfig);
                configSet.put("sdk_inited",true);
                SystemUtil.saveApkOpenTime(System.currentTimeMillis());
                listener.onSuccess(configSet);
                Log.i(LOG_TAG, "load config from cache success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Decryption errors, bad JSON and any exception thrown by the listener's onSuccess all
            // end here, so a listener can receive onSuccess followed by onError.
            listener.onError(ObterexError.FailedToParseConfig);
        }
    }

    /**
     * For example, game g1, environment prod, version 4.0 and game version 1.2.3 hash the string
     * g1-prod-4.0-1.2.3; a null argument is formatted as the text null.
     */
    private static String getConfigMetaID(String gameID, String environment, String version, String gameVersion) {
        return DeviceUtils.md5(String.format("%s-%s-%s-%s", gameID, environment, version, gameVersion));
    }

    /**
     * Posts five parameters to the primary or backup config endpoint; the listener is answered
     * later from the request callbacks, not before this method returns.
     */
    private static void loadRemoteConfig(final OnLoadConfigListener listener) {

        final Activity currentActivity = ContextUtils.getCurrentActivity();
        final String configVersion = RuntimeConstantsUtils.getConfigVersion();

        HashMap<String, String> params = new HashMap<>();
        params.put("game_id", ContextUtils.getGameId());
        params.put("version", configVersion);
        params.put("environment", RuntimeConstantsUtils.getEnvironment());
        params.put("game_version", DeviceUtils.getGameVersionName(currentActivity));
        params.put("android_id", DeviceUtils.getAndroidId(currentActivity));

        LogUtil.d(LOG_TAG, "Request for game config, parameters: " + params.toString());
        String configEndpoint;
        // Reads the flag the ping thread in loadConfig may have set.
        if (RuntimeConstantsUtils.isUseBackup()){
            configEndpoint = RuntimeConstantsUtils.getConfigEndpointBackup();
        } else {
            configEndpoint = RuntimeConstantsUtils.getConfigEndpoint(RuntimeConstantsUtils.getEnvironment());
        }
        ObterexJsonRequest request = new ObterexJsonRequest(Request.Method.POST,
                configEndpoint, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            // Only status 1 counts as success; any other value reports
                            // InvalidConfigRequestData without touching the cache.
                            if (status == 1) {
                                // For config versions 3.0 and 4.0, config_set arrives as an
                                // encrypted string, and ts is recorded as the open time, falling
                                // back to the local clock when ts is 0 or negative. Other versions
                                // send config_set as a plain JSON object and record no open time
                                // here.
                                if("4.0".equals(configVersion) || "3.0".equals(configVersion)){
                                    String configString = response.getString("config_set");
                                    long ts = response.getLong("ts");
                                    SystemUtil.saveApkOpenTime(ts>0?ts:System.currentTimeMillis());
                                    String config = DeviceUtils.decryptAES(configString, ContextUtils.getGameKey());
                                    LogUtil.e(LOG_TAG, "config response" + config);
                                    configSet = new JSONObject(config);
                                }else {
                                    configSet = response.getJSONObject("config_set");
                                }
                                // Storing the config together with configMetaID lets the next
                                // loadConfig with unchanged inputs skip the server.
                                LocalStorageUtils.save(KEY_CONFIG, configSet.toString());
                                LocalStorageUtils.save(KEY_CONFIG_META_ID, configMetaID);
                                listener.onSuccess(configSet);
                            } else {
                                Log.e(LOG_TAG, "Invalid configuration response: " + response);
                                listener.onError(ObterexError.InvalidConfigRequestData);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Missing keys, a failed decryption and bad JSON all land here.
                            listener.onError(ObterexError.FailedToParseConfig);
                        }
                    }

                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError e) {
                        Log.e(LOG_TAG, "load config error:" + e.getMessage());

                        // On a network error any cached config is used without checking its meta
                        // ID, so a config cached for other inputs can be served.
                        String cacheConfig = LocalStorageUtils.retrieve(KEY_CONFIG, null);
                        if (cacheConfig != null) {
                            try {
                                configSet = new JSONObject(cacheConfig);
                                listener.onSuccess(configSet);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                listener.onError(ObterexError.FailedToConnectToConfigServer);
                            }
                        } else {
                            Log.e(LOG_TAG, "Can neither load config from server nor load config from local cache");
                            listener.onError(ObterexError.FailedToConnectToConfigServer);
                        }
                    }

                }

        );

        // The signature covers exactly the params map sent in the body, so any parameter must be
        // added to the map before this call.
        request.setAuth(makeSignature(params));

        NetworkUtils.add(request);

    }

    /**
     * Returns the shared, mutable object, or null before the first successful load.
     */
    public static JSONObject getConfigSet() {
        return configSet;
    }



    /**
     * Joins the values in ascending key order, each followed by '#', appends the game key and
     * prefixes the MD5 with "FP <gameId>:". For the config request the order is android_id,
     * environment, game_id, game_version, version, giving e.g. a1#prod#g1#1.2.3#4.0# plus the key;
     * a null value contributes the text null.
     */
    public static String makeSignature(Map<String, String> params) {

        // sort params
        String requestBody = "";
        // TreeSet orders keys by String natural order, so the result does not depend on the map's
        // iteration order.
        TreeSet<String> sortedKeys = new TreeSet<>(params.keySet());
        for (String key : sortedKeys) {
            requestBody += params.get(key) + "#";
        }

        String signature = requestBody + ContextUtils.getGameKey();
        signature = DeviceUtils.md5(signature);
        String auth = "FP " + ContextUtils.getGameId() + ":" + signature;

        return auth;

    }

}
