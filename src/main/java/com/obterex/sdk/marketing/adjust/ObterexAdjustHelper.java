/*
 * Wraps the Adjust SDK as a marketing helper: initialize reads tokens from a JSON config, starts
 * Adjust and registers an attribution listener, while the lifecycle overrides pass pause, resume,
 * install-referrer and network changes on to Adjust. Attribution results feed two pieces of state:
 * the device id persisted in local storage for getAdjustId, and a static click label. That label
 * reaches the marketing listener either when attribution arrives while a user is already known or
 * later from onUserLogin. initialize must run before onUserLogin so the first-launch event token
 * is set.
 */
package com.obterex.sdk.marketing.adjust;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.marketing.BaseMarketingHelper;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAdjustHelper extends BaseMarketingHelper {

    private static final String LOG_TAG = ObterexAdjustHelper.class.getSimpleName();

    private static final ObterexAdjustHelper instance;

    private static final String KEY_ADJUST_ID = "FP_MARKETING_ADJUST_ID";
    /**
     * Static so a label received by the attribution listener survives until onUserLogin can
     * deliver it; it stays null until an attribution carries a click label.
     */
    private static String adjustClickLabel;

    static {
        instance = new ObterexAdjustHelper();
    }

    private String appToken;
    private String firstLaunchEventToken;
    /**
     * Stays false when the config has no enable_resend_event key; when true, the first-launch
     * event is sent on every login, not only on the first launch.
     */
    private boolean isResendEventEnabled;

    public static ObterexAdjustHelper getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject helperConfig) throws Exception {

        Log.i(LOG_TAG, "adjust helper init with config data");
        // getString throws JSONException when app_token or first_launch_event_token is absent, so
        // initialize fails before Adjust is started and helperInitialized stays false.
        appToken = helperConfig.getString("app_token");
        firstLaunchEventToken = helperConfig.getString("first_launch_event_token");
        if (helperConfig.has("enable_resend_event")) {
            isResendEventEnabled = helperConfig.getBoolean("enable_resend_event");
        }

        String environment = RuntimeConstantsUtils.getEnvironment();
        AdjustConfig adjustConfig = new AdjustConfig(
                ContextUtils.getCurrentActivity(), appToken, environment);
        adjustConfig.setLogLevel(LogLevel.VERBOSE);
        adjustConfig.setEventBufferingEnabled(false);
        adjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener() {

            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                Log.i(LOG_TAG, "adjustAttribution.trackerToken = " + adjustAttribution.trackerToken);
                Log.i(LOG_TAG, "adjustAttribution.trackerName = " + adjustAttribution.trackerName);
                Log.i(LOG_TAG, "adjustAttribution.clickLabel = " + adjustAttribution.clickLabel);
                // The id is persisted so getAdjustId can still answer when Adjust.getAdid returns
                // null.
                if (adjustAttribution.adid != null) {
                    LocalStorageUtils.save(KEY_ADJUST_ID, adjustAttribution.adid);
                }
                if (adjustAttribution.clickLabel != null) {
                    adjustClickLabel = adjustAttribution.clickLabel;

                    // The label is forwarded right away only if a user is already logged in;
                    // otherwise it waits in the static field for onUserLogin.
                    if (ContextUtils.getCurrentUser().getUid()!=null) {
                        if (ObterexSdk.marketingListener != null) {
                            ObterexSdk.marketingListener.onReceiveMarketingMessage(
                                    "adjust", adjustClickLabel, ContextUtils.getCurrentUser().getUid());
                        }
                    }
                }
            }
        });
        Adjust.onCreate(adjustConfig);

        // Adjust starts offline only when the SDK runs in offline mode and no network is present;
        // onNetWorkConnect switches this later.
        if (ContextUtils.isOffLineMode() && !SystemUtil.isNetWorkAvailable){
            Adjust.setOfflineMode(true);
        }
        // Set only after Adjust.onCreate has run, so a config that throws above leaves the helper
        // marked uninitialized.
        this.helperConfig = helperConfig;
        helperInitialized = true;
    }

    public String getAdjustId() {
        // Prefers the live id from Adjust and falls back to the one saved by the attribution
        // listener; returns null when neither exists.
        String adjustId = Adjust.getAdid();
        if (adjustId == null) {
            adjustId = LocalStorageUtils.retrieve(KEY_ADJUST_ID, null);
        }
        return adjustId;
    }

    public void adjustTrackEvent(String eventToken) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("eventToken", eventToken);
            LogUtil.LogToFile(jsonObject.toString(),"adjustTrackEvent",LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "adjust helper trace event token = " + eventToken);
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        Adjust.trackEvent(adjustEvent);
    }

    @Override
    public void onPause() {
        Adjust.onPause();
    }

    @Override
    public void onResume() {
        Adjust.onResume();
    }

    @Override
    public void onUserLogin(String uid) {
        Log.i(LOG_TAG, "Adjust helper onUserLogin.");

        // Track first launch event (or resend it if enabled)
        if (ObterexSdk.isFirstLaunch() || isResendEventEnabled) {
            AdjustEvent event = new AdjustEvent(firstLaunchEventToken);
            // The fpid callback parameter ties this Adjust event to the uid that just logged in.
            event.addCallbackParameter("fpid", uid);
            Adjust.trackEvent(event);
        }

        // Notify click label
        if (uid != null && adjustClickLabel != null) {
            Log.i(LOG_TAG, "Adjust helper onReceiveMarketingMessage.");
            if (ObterexSdk.marketingListener != null) {
                ObterexSdk.marketingListener.onReceiveMarketingMessage("adjust", adjustClickLabel, uid);
            }
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        Log.i(LOG_TAG, "Adjust send install referrer");
        AdjustReferrerReceiver receiver = new AdjustReferrerReceiver();
        receiver.onReceive(context, intent);
    }

    public void adjustTrackEvent(String eventToken, HashMap<String, String> map) {
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        // A null or empty map sends the event without any callback parameters.
        if (map != null && map.size() > 0) {
            for (String key : map.keySet()) {
                adjustEvent.addCallbackParameter(key, map.get(key));
            }
        }
        Adjust.trackEvent(adjustEvent);
    }

    /**
     * 通知网络变化状态
     */
    @Override
    public void onNetWorkConnect(boolean connected) {
        super.onNetWorkConnect(connected);
        // Adjust's offline state mirrors connectivity only in offline mode: connected false takes
        // Adjust offline, and true brings it back online.
        if (ContextUtils.isOffLineMode()){
            Adjust.setOfflineMode(!connected);
        }

        Log.e("network_change", "onNetWorkConnect-adjust");
    }

}
