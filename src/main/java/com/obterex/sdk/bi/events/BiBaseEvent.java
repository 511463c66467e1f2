/*
 * Builds one BI analytics event as two JSON objects, both gathered in the constructor. attributes
 * hold identity fields: event name, app tag, data version, session, user and timestamp. properties
 * hold device, game-progress and install context. Each value comes from the current user first,
 * then from locally stored values, then from device or clock readings. trace() either stores the
 * event in the local database or hands it to ObterexBi, and toString() nests properties inside
 * attributes to form the JSON payload.
 */
package com.obterex.sdk.bi.events;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.bi.BiEventQueue;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BiBaseEvent {
    private final static String LOG_TAG = "BiBaseEvent";
    protected JSONObject attributes;
    protected JSONObject properties;
    protected String eventName;
    protected EventTag eventTag;

    /**
     * Timestamp captured at construction; trace() saves it as the database row time so
     * removeTimeOutBeans can expire the row later.
     */
    private long mts = 0;

    public BiBaseEvent(String eventName, EventTag eventTag) {
        this.eventName = eventName;
        this.eventTag = eventTag;

        // sessionStart前，不允许提交除新用户事件和自定义以外的事件
        if (this.eventTag != EventTag.Custom && !"new_user".equals(this.eventName) && !ObterexBi.isIsSessionStarted()) {
            // Thrown before any field is gathered, so nothing is collected for a rejected event.
            throw new UnRunSessionStartExcption();
        }

        Activity activity = ContextUtils.getCurrentActivity();
        UserInfo currentUser = ContextUtils.getCurrentUser();
        String userID = currentUser == null ? null : currentUser.getUid();
        String serverId = currentUser == null ? null : currentUser.getGameServerId();
        String level = currentUser == null ? null : currentUser.getLevel();
        String vipLevel = currentUser == null ? null : currentUser.getVipLevel();
        String gameUserId = currentUser == null? null: currentUser.getGameUserId();
        String userIdCreateTs = currentUser == null ? null : currentUser.getUidCreateTs();
        // Joins version name and code with a dot, e.g. name 2.1 and code 45 give 2.1.45.
        String versionName = DeviceUtils.getGameVersionName(activity) + "." + DeviceUtils.getGameVersionCode(activity);

        attributes = new JSONObject();
        properties = new JSONObject();
        try {
            attributes.put("event",eventName);
            attributes.put("app_id",BiEventQueue.getAppTag());
            attributes.put("data_version",BiEventQueue.getDataVersion());

            // A non-positive app live time falls back to wall-clock millis, so the event never
            // carries zero or a negative time; mts keeps the same number.
            long ts = SystemUtil.getAppLiveTime();
            Log.e(LOG_TAG,"bi ts :" + ts);
            if (ts <= 0) {
                ts = System.currentTimeMillis();
            }
            attributes.put("ts",String.valueOf(ts));
            mts = ts;

            attributes.put("session_id",ContextUtils.getSessionId());
            // Null or empty user ids are left out rather than sent as blank strings.
            if (!TextUtils.isEmpty(userID)) {
                attributes.put("user_id",userID);
            }

            properties.put("android_id",DeviceUtils.getAndroidId(activity));
            properties.put("device",DeviceUtils.getDeviceName());
            properties.put("sdk_version", ObterexSdk.getSdkVersion());
            properties.put("data_from","android_phone");

            String googleADID = ObterexBi.getInstance().getGooglePlayAdId();
            if (googleADID != null) {
                properties.put("gaid",googleADID);
            }
            // 优先使用游戏传入的serverId
            if (serverId != null) {
                properties.put("gameserver_id", serverId);
            } else {
                // 获取本地存储的serverID
                String serverID_temp = LocalStorageUtils.retrieve(ContextUtils.KEY_RECENTLY_SERVERID, null);
                // With neither a user value nor a stored one, gameserver_id is left out entirely;
                // level and vip_level below use the same two-step fallback.
                if (serverID_temp != null) {
                    properties.put("gameserver_id", serverID_temp);
                }
            }

            //level
            // 优先使用游戏传入的level
            if (level != null) {
                properties.put("level", level);
            } else {
                // 获取本地存储的level字符串
                String level_temp = LocalStorageUtils.retrieve(ContextUtils.KEY_RECENTLY_LEVEL, null);
                if (level_temp != null) {
                    properties.put("level", level_temp);
                }
            }

            //vipLevel
            // 优先使用游戏传入的viplevel
            if (vipLevel != null) {
                properties.put("vip_level", vipLevel);
            } else {
                // 获取本地存储的viplevel字符串
                String level_temp = LocalStorageUtils.retrieve(ContextUtils.KEY_RECENTLY_VIPLEVEL, null);
                if (level_temp != null) {
                    properties.put("vip_level", level_temp);
                }
            }

            properties.put("app_version", versionName);
            properties.put("os", DeviceUtils.getOsName());
            properties.put("os_version", DeviceUtils.getOsVersion());
            properties.put("ip",ContextUtils.getExternalIp());
            // A language code set by the game overrides the runtime default; device_lang below
            // always reports the system locale separately.
            if (ObterexSdk.gameLanguageCode != null) {
                properties.put("lang",ObterexSdk.gameLanguageCode);
            } else {
                properties.put("lang",RuntimeConstantsUtils.getLanguageCode());
            }
            properties.put("device_lang",DeviceUtils.getLanguage(Locale.getDefault()));
            properties.put("install_source",ObterexBi.getInstance().getInstallSource());
            // In org.json, put with a null value removes the key, so game_user_id is absent when
            // no user is logged in.
            properties.put("game_user_id",gameUserId);
            // app安装时间
            properties.put("app_install_ts", SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity()));


            // add fpid_create_ts and install_ts

            long firstInstallTime = SystemUtil.getFirstInstallTime(ContextUtils.getCurrentActivity());
            // The stored entry is a JSON string with fpid and created_ts keys; the empty default
            // means nothing was saved yet.
            String userInfoStr = LocalStorageUtils.retrieve("created_ts", "");

            if (TextUtils.isEmpty(userInfoStr)) {
                String install_ts = "";
                // Falls back to the current time when the package install time is zero or
                // negative.
                if (firstInstallTime <= 0) {
                    install_ts = String.valueOf(System.currentTimeMillis());
                } else {
                    install_ts = String.valueOf(firstInstallTime);
                }
                properties.put("install_ts", install_ts);
            } else {
                JSONObject userObject = new JSONObject(userInfoStr);
                // Only a record for this same user supplies the creation time, which then becomes
                // both fpid_create_ts and install_ts and also feeds the new_user trace below; a
                // record missing either key throws JSONException, which skips every later
                // property.
                if (userID != null && userID.equals(userObject.getString("fpid"))) {
                    userIdCreateTs = userObject.getString("created_ts");
                    Log.e(LOG_TAG, "userIdCreateTs:" + userIdCreateTs);
                    properties.put("fpid_create_ts", userIdCreateTs);
                    properties.put("install_ts", userIdCreateTs);
                } else {
                    // A record for another user is ignored, and install_ts falls back as in the
                    // empty case.
                    String installTs = "";
                    if (firstInstallTime <= 0) {
                        installTs = String.valueOf(System.currentTimeMillis());
                    } else {
                        installTs = String.valueOf(firstInstallTime);
                    }
                    properties.put("install_ts", installTs);
                }
            }

            // add time zone

            String timeZone = DeviceUtils.getCurrentTimeZone();
            if (timeZone != null) {
                properties.put("time_zone", timeZone);
            }

            // add adjust id if adjust was add correct, use reflect
            String adid = null;
            // The Adjust helper is looked up by reflection so the module stays optional; each
            // caught failure only logs, leaving adid null and the key omitted.
            try {
                Class<?> adjustHelperClass = Class.forName("com.obterex.sdk.marketing.adjust.ObterexAdjustHelper");
                Object adjustHelperInstance = adjustHelperClass.newInstance();
                Method adjustIdMethod = adjustHelperClass.getMethod("getAdjustId");
                adid = (String)adjustIdMethod.invoke(adjustHelperInstance);
            } catch(ClassNotFoundException e1){
                Log.e(LOG_TAG, "ADJUST module not support(ClassNotFoundException)");
            } catch (NoSuchMethodException e2) {
                Log.e(LOG_TAG, "ADJUST module not support(NoSuchMethodException)");
            } catch (IllegalAccessException e3) {
                Log.e(LOG_TAG, "ADJUST module not support(IllegalAccessException)");
            } catch (InvocationTargetException e4) {
                Log.e(LOG_TAG, "ADJUST module not support(InvocationTargetException)");
            } catch (InstantiationException e5) {
                Log.e(LOG_TAG, "ADJUST module not support(InstantiationException)");
            }
            if (adid != null) {
                properties.put("adid", adid);
            }


            String availableMemory = DeviceUtils.getSystemAvailableMemorySize();
            if (availableMemory != null) {
                properties.put("available_memory", availableMemory);
            }
            // CPU rate is sampled only below Android N (API 24), and a zero reading is treated as
            // unavailable and omitted.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                float cpuRate = DeviceUtils.getProcessCpuRate();
                if (cpuRate != 0) {
                    properties.put("cpu_rate", cpuRate);
                }
            }
            properties.put("os_sdk_number", android.os.Build.VERSION.SDK_INT);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // new_user events also emit a RUM trace with fpid and created_ts; created_ts is null
        // unless a matching stored record set it above.
        if (eventName.equals("new_user")) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("created_ts", userIdCreateTs);
            map.put("fpid", userID);
            RumTraceNormalEvent traceNormalEvent = new RumTraceNormalEvent(eventName, map);
            traceNormalEvent.trace();
        }
    }
    /**
     * Sends normally unless offline mode is on and either the network is down or there is no user
     * id; in that case the event is saved locally and not sent now.
     */
    public void trace() {
        Log.i(LOG_TAG, "BI Trace event: " + eventName +
                ", attributes = " + attributes + ", properties = " + properties);
        UserInfo userInfo = ContextUtils.getCurrentUser();
        if (ContextUtils.isOffLineMode()) {
            if (!SystemUtil.isNetWorkAvailable || userInfo == null || TextUtils.isEmpty(userInfo.getUid())) {
                Log.i(LOG_TAG, "DB Trace event: " + eventName +
                        ", attributes = " + attributes + ", properties = " + properties);

                /** 保存BI数据 */
                BiBean biBean = new BiBean();
                // Saved as the full nested JSON from toString(), with mts used for expiry and the
                // tag suffix used by tag queries.
                biBean.setBiJson(this.toString());
                biBean.setTimeStamp(mts);
                biBean.setTag(getEventTag().getTagSuffix());
                if (userInfo != null) {
                    biBean.setFpid(userInfo.getUid());
                }
                ObterexDBInstance.getInstance().addBiBean(biBean);
                return;
            }
        }
        ObterexBi.getInstance().traceEvent(this);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public JSONObject getProperties() {
        return properties;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    /**
     * Puts properties into attributes under the key properties, changing attributes itself, so
     * getAttributes() also shows them after the first call, e.g. {event, app_id, ...,
     * properties:{android_id, ...}}. Returns an empty string if the nesting fails.
     */
    @Override
    public String toString() {
        try {
            attributes.put("properties", properties);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return attributes.toString();
    }
}
