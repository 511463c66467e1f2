/*
 * Collects analytics events into a queue built from the module config. It maps lifecycle callbacks
 * (login, logout, payment, start, stop, pause, resume, destroy) to session and payment events, and
 * resends rows stored in the local database while in offline mode. initialize must run first:
 * until it creates eventQueue, traceEvent, traceRawEvent, traceOffLineEvent and flush do nothing.
 * The offline resend runs on a background thread after login or reconnect. It purges rows older
 * than offlineTimeOut days, repackages the Core rows and then the Custom rows into batches for the
 * queue, and finally deletes the rows collected in DBRemove.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {
    /**
     * Local-storage key for the advertising id; getGooglePlayAdId reads it back when the in-memory
     * value is still null.
     */
    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
    private static final String LOG_TAG = ObterexBi.class.getSimpleName();
    /**
     * Batch size for offline resend; the counting in checkAndTraceOffLine makes the first batch
     * one event larger than the later ones.
     */
    private static final int OFFLINE_PACKAGE_COUNT = 20;
    /**
     * Built once in the static block, so getInstance returns the same object for the whole
     * process.
     */
    private static final ObterexBi instance;
    /**
     * Static flag, changed only through setIsSessionStarted. It decides whether onStart, onStop
     * and onUserLogout emit session events.
     */
    private static boolean isSessionStarted = false;
    private BiEventQueue eventQueue;
    private String googlePlayAdId;
    private String installSource;
    private String valideEndPoint = "";
    /**
     * Set in initialize from whether a particular package is installed on the device; onStop sends
     * BiTestArray by broadcast only when this is true.
     */
    public boolean isBiTestOpen = false;
    public JSONArray BiTestArray = null;

    static {

        instance = new ObterexBi();
    }
    public static ObterexBi getInstance() {
        return instance;
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    public String getInstallSource() {
        return installSource;
    }

    /**
     * Reads four required keys with getString, so a missing one throws JSONException. The catch
     * below logs it, and moduleInitialized stays false and eventQueue stays null, so tracing stays
     * off.
     */
    @Override
    public void initialize(final JSONObject moduleConfig) throws Exception {

        try {
            String bi_app_tag = moduleConfig.getString("bi_app_tag");
            String bi_app_key = moduleConfig.getString("bi_app_key");
            String data_version = moduleConfig.getString("data_version");
            String log_server_url = moduleConfig.getString("log_server_url");

            if (moduleConfig.has("offline_timeout")) {
                // Read as a number of days; onUserLogin and netWorkConnection turn it into
                // milliseconds.
                offlineTimeOut = moduleConfig.getInt("offline_timeout");
            }
            String log_server_url_backup = null;
            if (moduleConfig.has("log_server_url_backup")) {
                log_server_url_backup = moduleConfig.getString("log_server_url_backup");
            }
            // Default of 1 when the config gives none; passed to BiEventQueue unchanged.
            int cache_threshold = 1;
            if (moduleConfig.has("cache_threshold")) {
                cache_threshold = moduleConfig.getInt("cache_threshold");
            }
            // Starts an asynchronous fetch, so the id may still be null when this method returns.
            initializeGooglePlayAdId();
            // The backup log server is used only when a backup config endpoint exists and the
            // config names one. If backup is already in use it is taken directly; otherwise it is
            // taken only when the primary host does not answer a ping.
            if(!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                if(!RuntimeConstantsUtils.isUseBackup()){
                    String[] split = log_server_url.split("/");
                    if(split.length > 2){
                        // The ping runs on the calling thread, so initialize waits for it to
                        // finish.
                        boolean ping = SystemUtil.ping(split[2]);
                        if(!ping && log_server_url_backup != null){
                            log_server_url = log_server_url_backup;
                        }
                    }
                } else if (log_server_url_backup != null){
                    log_server_url = log_server_url_backup;
                }
            }
            eventQueue = new BiEventQueue(bi_app_tag, bi_app_key, data_version, log_server_url, cache_threshold);
            this.moduleConfig = moduleConfig;
            moduleInitialized = true;
            isBiTestOpen = SystemUtil.isAppInstall("com.diandian.bitestswitch");
            if (isBiTestOpen) {
                BiTestArray = new JSONArray();
            }
            Log.e(LOG_TAG, "isBiTestOpen:" + isBiTestOpen);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "BI Module initialize failed");
        }
    }

    @Override
    public void onNewUser(String fpid) {
        new BiKpiNewUserEvent().trace();
    }

    /**
     * Default of 2 days. A negative value is reset to 2 before use in both resend threads.
     */
    private int offlineTimeOut = 2;
    /**
     * Collects every bean from both tag passes of one resend. The finally blocks delete all its
     * entries, and checkAndTraceOffLine uses its size to mark how far rows were sent.
     */
    private List<BiBean> DBRemove = null;

    @Override
    public void onUserLogin(String fpid) {
        // Resend happens only in offline mode. The timeout purge runs even without network, but
        // the resend itself waits for it.
        if (ContextUtils.isOffLineMode()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One resend at a time: a login and a reconnect close together would otherwise read,
                    // send and delete the same rows twice.
                    synchronized (ObterexBi.this) {
                        if (offlineTimeOut < 0) {
                            offlineTimeOut = 2;
                        }
                        // Days to milliseconds in long arithmetic; the default of 2 days gives 2 *
                        // 86,400,000 = 172,800,000 ms. Rows older than this are purged before any
                        // resend.
                        long timeoutMs = 24L * 60 * 60 * 1000 * offlineTimeOut;
                        boolean isDel = ObterexDBInstance.getInstance().removeTimeOutBeans(timeoutMs);
                        LogUtil.e(LOG_TAG, isDel ? "offlineTimeout clear success" : "offlineTimeout not clear date or clear fail ");
                        if (SystemUtil.isNetWorkAvailable) {
                            if (DBRemove == null) {
                                DBRemove = new ArrayList<BiBean>();
                            }
                            //******************离线事件补传FPID*******************/
                            try {
                                // Core rows are resent before Custom rows, and both passes append
                                // to the same DBRemove.
                                List<BiBean> allBiBeansByTag = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                                checkAndTraceOffLine(allBiBeansByTag, EventTag.Core);
                                allBiBeansByTag.clear();
                                allBiBeansByTag = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                                checkAndTraceOffLine(allBiBeansByTag, EventTag.Custom);
                            } finally {
                                // Runs even when a pass throws, so beans queued so far are deleted
                                // from the database.
                                if (DBRemove != null && DBRemove.size() > 0) {
                                    ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                                }
                            }
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Each stored row holds newline-separated JSON events. Rows that carry an fpid pass through
     * unchanged. Events from rows without one get user_id, fpid_create_ts and install_ts from the
     * stored "created_ts" record, when present. A JSONException stops the rest of this tag's rows.
     */
    private void checkAndTraceOffLine(List<BiBean> allBiBeansByTag, EventTag eventTag) {
        try {
            if (allBiBeansByTag != null && allBiBeansByTag.size() > 0) {
                int packageCNT = OFFLINE_PACKAGE_COUNT;
                // Beans before this index in DBRemove have been sent whole.
                int sentBeans = DBRemove.size();
                List<String> packageList = new ArrayList<>();
                for (BiBean biBean : allBiBeansByTag) {
                    // A row saved by BiEventQueue.save holds several events, one per line.
                    DBRemove.add(biBean);
                    for (String line : TextUtils.split(biBean.getBiJson().trim(), "\n")) {
                        JSONObject jo = new JSONObject(line);
                        if (!TextUtils.isEmpty(biBean.getFpid())) {
                            packageList.add(jo.toString());
                        }else{
                            // The value stored under "created_ts" is a JSON object with its own
                            // "created_ts" and "fpid" keys; getString throws if either is missing.
                            String userInfo = LocalStorageUtils.retrieve("created_ts","");
                            if(!TextUtils.isEmpty(userInfo)){
                                JSONObject js = new JSONObject(userInfo);
                                String fpidCts = js.getString("created_ts");
                                JSONObject properties = jo.getJSONObject("properties");
                                Log.e(LOG_TAG, "userIdCreateTs:" + fpidCts);
                                // The same creation timestamp fills both fields.
                                properties.put("fpid_create_ts", fpidCts);
                                properties.put("install_ts", fpidCts);
                                jo.put("user_id", js.getString("fpid"));
                                jo.put("properties", properties);
                            }
                            packageList.add(jo.toString());
                        }
                        // The first package carries 21 events and later ones 20: the check runs
                        // before the decrement, so 20 events bring the counter to zero and the 21st
                        // triggers the send. If the network drops here, the beans not sent whole
                        // are taken out of DBRemove and the method returns, so the finally block
                        // deletes only the sent rows and keeps the others for the next pass.
                        if (packageCNT <= 0) {
                            if (SystemUtil.isNetWorkAvailable) {
                                traceOffLineEvent(eventTag, packageList);
                                packageList.clear();
                                packageCNT = OFFLINE_PACKAGE_COUNT;
                                // The bean being read is only partly sent, so the boundary stays
                                // before it. For example, with three beans in DBRemove, sentBeans
                                // becomes 2, and a later network drop keeps the third row in the
                                // database.
                                sentBeans = DBRemove.size() - 1;
                            } else {
                                // Drops the unsent tail from DBRemove so the finally block leaves
                                // those rows for the next pass.
                                DBRemove.subList(sentBeans, DBRemove.size()).clear();
                                return;
                            }
                        }
                        packageCNT--;
                    }
                }
                // The last partial batch is sent without a fresh network check.
                if (packageList.size() > 0) {
                    traceOffLineEvent(eventTag, packageList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Events traced before initialize succeeds are dropped here.
     */
    public void traceEvent(BiBaseEvent event) {
        if (eventQueue != null) {
            eventQueue.add(event);
        }
    }

    public void traceRawEvent(JSONObject traceEvent) {
        if (eventQueue != null) {
            // A raw event is always filed under the Custom tag and counted as one event.
            eventQueue.add(EventTag.Custom, traceEvent.toString(), 1);
        }
    }

    public void traceOffLineEvent(EventTag eventTag, List<String> packageList) {
        if (eventQueue != null) {
            // Joined with newlines, the same format checkAndTraceOffLine splits stored rows on.
            // The count tells the queue how many events the string holds.
            String packageString = TextUtils.join("\n", packageList);
            Log.e(LOG_TAG, "packageString:" + packageString);
            eventQueue.add(eventTag, packageString, packageList.size());
        }
    }

    /**
     * The three KPI names build dedicated events and ignore properties. "payment" keeps its
     * properties under the Core tag, and any other name goes under Custom.
     */
    public void traceEvent(final String eventName, final JSONObject properties) {
        switch (eventName) {
            case "session_start":
                new BiKpiSessionStartEvent().trace();
                break;
            case "session_end":
                new BiKpiSessionEndEvent().trace();
                break;
            case "new_user":
                new BiKpiNewUserEvent().trace();
                break;
            case "payment":
                new BiCustomEvent(eventName, EventTag.Core, properties).trace();
                break;
            default:
                new BiCustomEvent(eventName, EventTag.Custom, properties).trace();
                break;
        }
    }

    /**
     * Both accessors log on every call.
     */
    public static void setIsSessionStarted(boolean sessionStarted) {
        Log.e(LOG_TAG, "setIsSessionStarted:" + sessionStarted);
        isSessionStarted = sessionStarted;
    }

    public static boolean isIsSessionStarted() {
        Log.e(LOG_TAG, "isIsSessionStarted:" + isSessionStarted);
        return isSessionStarted;
    }

    @Override
    public void onUserInfoUpdate(Map<String, String> stringStringMap) {

    }

    /**
     * Ends the session once and clears the flag, so a following onStop emits no second session
     * end.
     */
    @Override
    public void onUserLogout() {
        if (isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            setIsSessionStarted(false);
        }
    }

    @Override
    public void onPayment(String productId, String currency, String price, JSONObject purchaseProperty, JSONObject purchaseError) {
        // The success path requires real_amount, real_currency, virtual_currency, payment_type and
        // type. If any is missing, nothing is traced. orderId alone is optional and defaults to
        // "".
        if (purchaseError == null) {
            try {
                String realAmount = purchaseProperty.getString("real_amount");
                String realCurrency = purchaseProperty.getString("real_currency");
                String virtualCurrency = purchaseProperty.getString("virtual_currency");
                String paymentType = purchaseProperty.getString("payment_type");
                String orderId = purchaseProperty.has("orderId") ? purchaseProperty.getString("orderId") : "";
                String type = purchaseProperty.getString("type");
                // productId fills two argument positions of the event.
                new BiKpiPaymentEvent(realAmount, realCurrency, productId, paymentType, productId, currency, type, virtualCurrency, "", "", orderId).trace();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Failed to trace payment event");
                e.printStackTrace();
            }
        } else {
            // Fields read before a JSONException keep their values. For example, a missing
            // error_original leaves error null while type is set, and the fail event is still
            // traced.
            String type = null;
            String error = null;
            if (purchaseError != null) {
                try {
                    type = purchaseError.getString("type");
                    error = purchaseError.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            new BiPaymentFailCustomEvent("", "", productId, "", "", currency, type, "", "", "", error).trace();
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "Obterex Bi onStart");
        // Emits a session start on each onStart, but only when a session id exists and the flag is
        // set.
        if (ContextUtils.getSessionId() !=null && isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Pairs with saveAll in onPause, so events held in the queue survive a pause and
            // resume.
            eventQueue.restoreAll();
        }
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    @Override
    public void onStop() {
        Log.d(LOG_TAG, "Obterex Bi onStop");
        // The test broadcast carries BiTestArray as a string plus the game id, a type of 0 and the
        // app label. If the label lookup throws NameNotFoundException, game_name is simply left
        // out and the broadcast is still sent.
        if (isBiTestOpen) {
            if (BiTestArray != null && BiTestArray.length() > 0) {
                // Uses the current activity both for the label lookup and for sending, so onStop
                // expects an activity to be present.
                Context context = ContextUtils.getCurrentActivity();
                Log.d(LOG_TAG, "send bi test broadcast");
                Intent intent = new Intent("com.diandian.bitestswitch");
                intent.addCategory("bitestswitch");
                intent.putExtra("bi_test_file_path", BiTestArray.toString());
                intent.putExtra("game_id", ContextUtils.getGameId());
                try {
                    intent.putExtra("type", 0);
                    intent.putExtra("game_name", context.getPackageManager().getApplicationLabel(context.getPackageManager()
                            .getApplicationInfo(context.getPackageName(),
                                    0)));

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                ContextUtils.getCurrentActivity().sendBroadcast(intent);
                //相关内容打印
                Log.e("BiTestPrint", BiTestArray.toString());
            }
        }
        // Session end is traced before forceFlush, so it is included in the flush.
        if (ContextUtils.getSessionId() !=null && isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            flush();
        }
    }

    public void flush() {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    @Override
    public void onDestroy() {
        // Unlike onStop, this checks only the session id, not the session flag, and it does not
        // flush.
        if (ContextUtils.getSessionId() !=null ) {
            new BiKpiSessionEndEvent().trace();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Each call made while the id is still null starts another thread. The advertising-id class is
     * looked up by reflection at run time, so if it is absent, the exception is caught and logged.
     */
    private void initializeGooglePlayAdId(){
        Log.i(LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        if (googlePlayAdId == null){
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Object advertisingIdInfo = ReflectionUtils.invokeStaticMethod(
                                "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo",
                                new Class[]{Context.class},
                                ContextUtils.getCurrentActivity());
                        // The id is written to local storage only when non-null, so a stored value
                        // from an earlier run is kept otherwise.
                        googlePlayAdId = (String) ReflectionUtils.invokeInstanceMethod(advertisingIdInfo, "getId", null);
                        if (googlePlayAdId != null) {
                            LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                        }
                        Log.i(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        }
    }

    /**
     * The fetch is asynchronous, so an early call usually falls back to the stored value. It
     * returns null when nothing was ever saved.
     */
    public String getGooglePlayAdId(){
        Log.i(LOG_TAG, "ObterexBi getGooglePlayAdId");
        if (googlePlayAdId == null) {
            initializeGooglePlayAdId();
        }
        if (googlePlayAdId != null) {
            return googlePlayAdId;
        }else{
            String retrieve = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
            Log.i(LOG_TAG, "get google play ad id from local = " + retrieve);
            return retrieve;
        }
    }

    @Override
    public void netWorkConnection(boolean isNetWorkAvailable) {
        super.netWorkConnection(isNetWorkAvailable);
        String userIdCreateTs = LocalStorageUtils.retrieve("created_ts","");
        // Reconnect resend also requires a stored "created_ts" record, which supplies the user
        // fields for rows saved without an fpid.
        if (ContextUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(userIdCreateTs)) {
            //******************离线之后在线再*******************/
            new Thread(new Runnable(){
                @Override
                public void run() {
                    // One resend at a time: a login and a reconnect close together would otherwise read,
                    // send and delete the same rows twice.
                    synchronized (ObterexBi.this) {
                        if (offlineTimeOut < 0) {
                            offlineTimeOut = 2;
                        }
                        long timeoutMs = 24L * 60 * 60 * 1000 * offlineTimeOut;
                        boolean isDel = ObterexDBInstance.getInstance().removeTimeOutBeans(timeoutMs);
                        LogUtil.e(LOG_TAG, isDel ? "offlineTimeout clear success" : "offlineTimeout not clear date or clear fail ");
                        if (DBRemove == null) {
                            DBRemove = new ArrayList<BiBean>();
                        }
                        // Same two-pass resend and cleanup as onUserLogin, run under the same
                        // lock.
                        try {
                            List<BiBean> allBiBeansByTag = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                            checkAndTraceOffLine(allBiBeansByTag, EventTag.Core);
                            allBiBeansByTag.clear();
                            allBiBeansByTag = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                            checkAndTraceOffLine(allBiBeansByTag, EventTag.Custom);
                        } finally {
                            if (DBRemove != null && DBRemove.size() > 0) {
                                ObterexDBInstance.getInstance().deleteBiBeanByAllObject(DBRemove);
                            }
                        }
                    }
                }
            }).start();
        }
    }
}
