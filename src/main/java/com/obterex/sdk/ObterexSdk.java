package com.obterex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.internal.CrashCollectionHandler;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.utils.ConfigUtils;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.PermissionUtil;
import com.obterex.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexSdk {

    private static final String LOG_TAG = ObterexSdk.class.getSimpleName();
    public static OnReceivePushNotificationListener notificationListener;
    public static OnReceiveMarketingMessageListener marketingListener;

    private static final String SDK_VERSION = "3.1.3";
    private static final String SDK_NAME = "Obterex SDK for Android";

    public static String gameLanguageCode;
    public static String biAppTag;

    /**
     * Set by onStart() and onStop(). This is separate from ContextUtils' foreground flag, which
     * onResume() and onPause() set.
     */
    public static boolean isForeground = false;
    private static boolean sdkProInstalled = false;
    private static boolean sdkInstalled = false;
    private static ConnectivityManager connectivityManager;
    private static ConnectivityManager.NetworkCallback netWorkCallBack;
    /** Activities created and not yet destroyed; the network callback is registered while any is. */
    private static int createdActivities = 0;
    private static String preConfig;
    private static HashMap<String, String> extraPermission;

    /**
     * Job queue which contains jobs to run after SDK is installed.
     */
    private static final JobQueue jobQueue = new JobQueue();

    /**
     * Enabled SDK modules.
     */
    private static final EnabledModules enabledModules = new EnabledModules();

    /**
     * Modules to be enabled when user login, name in lower case to JSONObject map.
     */
    private static final Map<String, JSONObject> pendingModules = new HashMap<>();

    /**
     * Initialize crash collection handler.
     * @param context Context
     */
    private static void crashHandler(Context context) {
        CrashCollectionHandler crashCollectionHandler = CrashCollectionHandler.getInstance();
        crashCollectionHandler.init(context);
    }

    /**
     * Offline mode and preConfig are set before install() because install reads both to pick the
     * config source.
     */
    public static void installOffLine(Activity activity, String gameId, String gameKey, Map<String, String> settings, OnInstallSdkListener listener, String preConfig) {
        ContextUtils.setIsOffLineMode(true);
        ObterexSdk.preConfig = preConfig;
        ObterexSdk.install(activity, gameId, gameKey, settings, listener);
    }

    /**
     * Install Obterex SDK.
     *
     * @param activity   Activity
     * @param gameId     Game ID
     * @param gameKey    Game Key
     * @param listener   Obterex failure listener
     */
    public static void install(Activity activity, String gameId, String gameKey, OnInstallSdkListener listener) {
        install(activity, gameId, gameKey, null, listener);
    }

    /**
     * Install Obterex SDK.
     *
     * @param activity   Activity
     * @param gameId     Game ID
     * @param gameKey    Game Key
     * @param settings   Runtime settings, will override default setting.
     * @param listener   Obterex failure listener
     */
    public static void install(Activity activity, String gameId, final String gameKey, Map<String, String> settings, final OnInstallSdkListener listener) {
        if (listener==null)
            throw new RuntimeException("exception:" +
                    "Funpluslistener is null");
        JSONObject summaryJson = new JSONObject();
        try {
            summaryJson.put("activity", activity.getLocalClassName());
            summaryJson.put("gameId", gameId);
            summaryJson.put("gameKey", gameKey);
            // Null settings are logged as an empty JSON object.
            JSONObject jsonObject = settings == null ? new JSONObject() : new JSONObject(settings);
            summaryJson.put("settings", jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ArrayList<String> requestPermission = null;
        // A null or empty permission map results in null being passed to requestPermission().
        if (extraPermission != null && extraPermission.size() > 0) {
            requestPermission = new ArrayList<>(extraPermission.keySet());
        }

        PermissionUtil.requestPermission(activity, requestPermission);

        // Only sdkInstalled is checked, so a call made after a pro-mode install runs the whole
        // install again. Permissions are requested above even when this guard returns.
        if (isSdkInstalled()) {
            Log.w(LOG_TAG, "ObterexSdk.install() is called more than once, please check your codes.");
            return;
        }

        ContextUtils.initialize(activity, gameId, gameKey);
        crashHandler(activity);
        LogUtil.LogToFile(summaryJson.toString(), "install", LOG_TAG);
        // Update runtime constants
        RuntimeConstantsUtils.update(settings);
        LocalStorageUtils.saveFirstLaunchIfNeed();

        // The preconfigured document is used only in offline mode while no network is known.
        // SystemUtil.isNetWorkAvailable is refreshed in onCreate() on API 21+, so onCreate()
        // should run before install() for this check to be current.
        if (ContextUtils.isOffLineMode() && (!SystemUtil.isNetWorkAvailable)) {
            Log.e("network_change", "!!!NetworkUtils.isNetWorkAvailable");
            ConfigUtils.loadConfig(preConfig, new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {
                    // Offline without network, the config counts as pro unless it has "sdk_inited"
                    // set to true. If that value is not a boolean, the exception is swallowed and
                    // isPro stays true.
                    boolean isPro = true;
                    if (config.has("sdk_inited")) {
                        try {
                            isPro = !config.getBoolean("sdk_inited");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    modulesInitFromConfig(config, listener, isPro);
                }

                @Override
                public void onError(ObterexError obterexError) {
                    Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + obterexError.getErrorMsg());
                    listener.onError(obterexError);
                }
            });
        } else {
            ConfigUtils.loadConfig(new ConfigUtils.OnLoadConfigListener() {
                @Override
                public void onSuccess(JSONObject config) {

                    modulesInitFromConfig(config, listener, false);
                }

                @Override
                public void onError(ObterexError obterexError) {
                    Log.e(LOG_TAG, "Failed to install Obterex SDK, error: " + obterexError.getErrorMsg());
                    listener.onError(obterexError);
                }
            });
        }
    }

    /**
     * The config must hold a "modules" array and, for each name in it, an object stored under that
     * same key. Any missing key or reflection failure reports SdkNotInstall. Modules initialized
     * before the failure stay in enabledModules.
     */
    private static void modulesInitFromConfig(JSONObject config, OnInstallSdkListener listener, boolean isPro) {
        // This guards against a second completion of config loading after the SDK has already
        // been marked installed, before any module is initialized again.
        if (!isPro && isSdkInstalled()) {
            return;
        }
        try {
            //Initialize SDK modules based on configuration document
            JSONArray modules = config.getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                String name = modules.getString(i);
                JSONObject settings = config.getJSONObject(name);
                // Stored in lower case, as callApi() and isModuleEnabled() look them up.
                name = name.toLowerCase();

                BaseModule module = getModuleByName(name);
                if (!module.isUserLoginRequired()) {
                    module.initialize(settings);
                    enabledModules.put(name, module);
                } else {
                    pendingModules.put(name, settings);
                }
            }
            Log.i(LOG_TAG, "Obterex SDK version: " + SDK_VERSION);
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
            Log.i(LOG_TAG, "Pending modules: " + pendingModules.keySet());
            // In this mode only sdkProInstalled is set, so isSdkInstalled(), isModuleEnabled() and
            // callApi() still report the SDK as not installed. runOrDelay() checks both flags, so
            // lifecycle jobs run directly. The listener is told of success before the queued jobs
            // are drained here; the normal path below drains them first.
            if (isPro) {
                sdkProInstalled = true;
                sdkInstalled = false;
                listener.onSuccess();
                //有发射生命周期的方法被阻断
                runJobsInQueue();
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            } else {
                sdkProInstalled = false;
                sdkInstalled = true;
                runJobsInQueue();
                listener.onSuccess();
                onNetWorkConnect(SystemUtil.isNetWorkAvailable);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "The configuration document is not in a well format.");
            e.printStackTrace();
            listener.onError(ObterexError.SdkNotInstall);
            Log.e(LOG_TAG,"The configuration error" + e.getMessage());
        }
    }

    public static void setGameLanguage(ObterexLanguage language) {
        Log.i(LOG_TAG, "setGameLanguage language code = " + language);
        ObterexSdk.gameLanguageCode = SystemUtil.getLanguageCode(language);
        JSONObject summaryJson = new JSONObject();
        try {
            summaryJson.put("language", ObterexSdk.gameLanguageCode);
            LogUtil.LogToFile(summaryJson.toString(), "setGameLanguage", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A null language code leaves the current locale unchanged. A current activity must
        // already be set, or this throws.
        if (ObterexSdk.gameLanguageCode != null) {
            Activity activity = ContextUtils.getCurrentActivity();
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            // Only zh_CN and zh_TW map to regional locales. Every other code is used as a bare
            // language, for example "fr" gives new Locale("fr").
            if (ObterexSdk.gameLanguageCode.equals("zh_CN")) {
                config.locale = Locale.SIMPLIFIED_CHINESE;
            } else if (ObterexSdk.gameLanguageCode.equals("zh_TW")) {
                config.locale = Locale.TRADITIONAL_CHINESE;
            } else {
                config.locale = new Locale(ObterexSdk.gameLanguageCode);
            }
            resources.updateConfiguration(config, dm);
        }
    }

    public static void setConfigEndpointBackup(String url) {
        JSONObject summaryJson = new JSONObject();
        try {
            summaryJson.put("endpointBackup", url);
            LogUtil.LogToFile(summaryJson.toString(), "setConfigEndpointBackup", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RuntimeConstantsUtils.setConfigEndpointBackup(url);
    }

    public static void registerPushNotificationListener(OnReceivePushNotificationListener listener) {
        ObterexSdk.notificationListener = listener;
    }

    public static void registerMarketingListener(OnReceiveMarketingMessageListener listener) {
        ObterexSdk.marketingListener = listener;
    }

    /**
     * Check if Obterex SDK is already installed.
     *
     * @return whether the Obterex SDK is already installed
     */
    public static boolean isSdkInstalled() {
        return sdkInstalled;
    }

    /**
     * Check if Obterex SDK is already installed.
     *
     * @return whether the Obterex Pro SDK is already installed
     */
    public static boolean isSdkProInstalled() {
        return sdkProInstalled;
    }

    /**
     * Check if the current launch is the first launch for this app?
     *
     * @return whether the current launch is the first launch for this app
     */
    public static boolean isFirstLaunch() {
        return LocalStorageUtils.isFirstLaunch();
    }

    /**
     * Get a module instance from module name.
     *
     * @param name name of the module
     * @return instance of the module
     */
    private static BaseModule getModuleByName(String name)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        name = name.toLowerCase();
        // Builds the class name from the lower-cased name, for example "bi" becomes
        // com.obterex.sdk.bi.ObterexBi, then calls its static getInstance(). An empty name throws
        // StringIndexOutOfBoundsException.
        String className = String.format("com.obterex.sdk.%s.Obterex%c%s", name, Character.toUpperCase(name.charAt(0)), name.substring(1));
        return (BaseModule) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Check if a module is enabled or not.
     *
     * @param name name of the module
     * @return if the specific module is enabled
     */
    public static boolean isModuleEnabled(String name) {
        // This is false in pro mode because it requires sdkInstalled.
        return isSdkInstalled() && enabledModules.containsKey(name);
    }

    /**
     * Check if a helper of a module is enabled or not.
     *
     * @param moduleName name of the module
     * @param helperName name of the helper
     * @return if the helper of the module is enabled
     */
    public static boolean isModuleHelperEnabled(String moduleName, String helperName) {
        return isSdkInstalled() && enabledModules.containsKey(moduleName) && enabledModules.get(moduleName).isHelperEnabled(helperName);
    }

    /**
     * Call an API directly.
     *
     * @param apiFullName  full name of the API, like "Purchase.checkout"
     * @param types        array of class types of the parameters
     * @param params       parameters to pass to the called API
     * @return return value of the called API
     */
    public static Object callApi(String apiFullName, Class[] types, Object... params) {
        // Splits on the literal dot, so "Purchase.checkout" gives module "purchase" and method
        // "checkout". Any name without exactly one dot is rejected. A null return means either
        // failure or a null result from the API itself.
        String[] arr = apiFullName.split("\\.");
        if (arr != null && arr.length == 2) {
            String name = arr[0].toLowerCase();
            String apiName = arr[1];
            if (isModuleEnabled(name)) {
                try {
                    return ReflectionUtils.invokeInstanceMethod(enabledModules.get(name), apiName, types, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + name);
            }
        } else {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + arr);
        }
        return null;
    }

    /**
     * Call an API directly with a bundle and a callback.
     * @param apiFullName the full name of the api
     * @param params Bundle
     * @param callback  Callback
     */
    public static void callApi(String apiFullName, Bundle params, ObterexCallback callback) {
        String[] arr = apiFullName.split("\\.");
        if (arr != null && arr.length == 2) {
            String name = arr[0].toLowerCase();
            String apiName = arr[1];
            if (isModuleEnabled(name)) {
                try {
                    // The target method must take (Bundle, ObterexCallback). The callback must not
                    // be null, because every failure path below calls it.
                    ReflectionUtils.invokeInstanceMethod(enabledModules.get(name), apiName, new Class[]{Bundle.class, ObterexCallback.class}, params, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError(ObterexError.ReflectionError);
                }
            } else {
                Log.e(LOG_TAG, "Error in callApi(), module not enabled: " + name);
                callback.onError(ObterexError.ReflectionError);
            }
        } else {
            Log.e(LOG_TAG, "Error in callApi(), invalid api name: " + arr);
            callback.onError(ObterexError.ReflectionError);
        }
    }

    /**
     * Log new user login, triggered by the game developer after new user registration.
     *
     * @param userId user ID
     */
    public static void logNewUser(final String userId) {
        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("uid", userId);
            LogUtil.LogToFile(summaryJson.toString(), "logNewUser", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onNewUser(userId);
    }

    /**
     * Log existing user login.
     *
     * @param userId user ID
     */
    public static void logUserLogin(final String userId) {
        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("uid", userId);
            LogUtil.LogToFile(summaryJson.toString(), "logUserLogin", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onUserLogin(userId);
    }

    /**
     * Clear the logged-in user information.
     */
    public static void logUserLogout() {
        LogUtil.LogToFile(null, "logUserLogout", LOG_TAG);
        onUserLogout();
    }

    /**
     * Record internet situation.
     *
     * @param isNetWorkAvailable if network is available.
     */
    public static void netWorkChange(boolean isNetWorkAvailable){
        SystemUtil.isNetWorkAvailable = isNetWorkAvailable;
        onNetWorkConnect(isNetWorkAvailable);
    }

    /**
     * Start game server.
     */
    public static void startGameServer() {
        Log.d(LOG_TAG, "startGameServer");
        LogUtil.LogToFile(null, "startGameServer", LOG_TAG);
        //防止多次上报
        if (ObterexBi.isIsSessionStarted()) {
            Log.d(LOG_TAG, "startGameServer return");
            return;
        }
        // In offline mode a session ID is created on demand. Otherwise the session start is traced
        // only if onStart() or login already produced an ID. The ObterexBi flag above keeps a
        // second call from reporting again.
        if (ContextUtils.isOffLineMode() && TextUtils.isEmpty(ContextUtils.getSessionId())) {
            ContextUtils.createSessionId();
        }
        if(!TextUtils.isEmpty(ContextUtils.getSessionId())) {
            Log.d(LOG_TAG, "startGameServer sessionid!=null");
            ObterexBi.setIsSessionStarted(true);
            new BiKpiSessionStartEvent().trace();
        }
    }

    /**
     * End game server.
     */
    public static void endGameServer() {
        Log.d(LOG_TAG, "endGameServer");
        LogUtil.LogToFile(null, "endGameServer", LOG_TAG);
        // A session end is traced only after a matching start, and the flag is reset so a later
        // startGameServer() can report again.
        if(ContextUtils.getSessionId() != null && ObterexBi.isIsSessionStarted()) {
            Log.d(LOG_TAG, "endGameServer in");
            new BiKpiSessionEndEvent().trace();
            ObterexBi.setIsSessionStarted(false);
        }
    }

    /**
     * Report user information updated.
     *
     * @param info Map formatted user information
     */
    public static void logUserInfoUpdate(Map<String, String> info) {
        try {
            JSONObject summaryJson = new JSONObject();
            JSONObject jsonObject = new JSONObject(info);
            summaryJson.put("userInfo", jsonObject.toString());
            LogUtil.LogToFile(summaryJson.toString(), "logUserInfoUpdate", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onUserInfoUpdate(info);
    }

    /**
     * Report payment success event.
     *
     * @param productId product ID
     * @param currency  currency, in standard ISO 4217 format, like USD, JPY, CNY
     * @param price     product price
     * @param data      purchase data
     * @param signature purchase signature
     */
    public static void logPayment(String productId, String currency, String price, JSONObject data, JSONObject signature) {
        onPayment(productId, currency, price, data, signature);
    }

    /**
     * User callback after new user login.
     *
     * @param userId user ID
     */
    private static void onNewUser(String userId) {
        ContextUtils.startSession(userId);
        try {
            // pendingModules is never cleared, so every login calls initialize() again on each
            // pending module and replaces its enabledModules entry. An exception stops the loop.
            for (String name : pendingModules.keySet()) {
                BaseModule module = getModuleByName(name);
                module.initialize(pendingModules.get(name));
                enabledModules.put(name, module);
            }
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if initializing a pending module failed, as in onUserLogin().
            enabledModules.onNewUser(userId);
        }
    }

    /**
     * User callback after existing user login.
     *
     * @param userId user ID
     */
    private static void onUserLogin(String userId) {
        ContextUtils.startSession(userId);
        try {
            for (String name : pendingModules.keySet()) {
                BaseModule module = getModuleByName(name);
                module.initialize(pendingModules.get(name));
                enabledModules.put(name, module);
            }
            Log.i(LOG_TAG, "Enabled modules: " + enabledModules.keySet());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even if initializing a pending module failed.
            enabledModules.onUserLogin(userId);
        }
    }

    /**
     * Callback function after user logout.
     */
    private static void onUserLogout() {
        enabledModules.onUserLogout();
        ContextUtils.endSession();
    }

    /**
     * Callback functions when network situation changes.
     * @param isNetWorkAvailable if network is available
     */
    private static void onNetWorkConnect(boolean isNetWorkAvailable) {
        enabledModules.onNetWorkConnect(isNetWorkAvailable);
    }

    /**
     * Callback function after user information update operation.
     *
     * @param info user information in Map format
     */
    private static void onUserInfoUpdate(Map<String, String> info) {
        ContextUtils.onUserInfoUpdate(info);
        enabledModules.onUserInfoUpdate(info);
    }

    /**
     * Callback function after payment successful.
     *
     * @params productId product ID in game, like goldcoin_500
     * @params currency  currency
     * @params price     price
     * @params data      purchase data
     * @params signature purchase signature
     */
    private static void onPayment(String productId, String currency, String price, JSONObject data, JSONObject signature) {
        enabledModules.onPayment(productId, currency, price, data, signature);
    }

    /* -----------------------------------------
     * Activity life cycle
     * -----------------------------------------*/

    public static void onStart(Activity activity) {
        Log.i(LOG_TAG, "onStart()");
        try {
            JSONObject summaryJson = new JSONObject();
            // The activity must not be null; getLocalClassName() is called on it before any other
            // step.
            summaryJson.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(summaryJson.toString(), "onStart", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContextUtils.setCurrentActivity(activity);
        ObterexSdk.isForeground = true;
        // A new session ID is created on every onStart(). onStop() clears it inside its job, so
        // before install the clearing waits in the queue with the module callbacks.
        ContextUtils.createSessionId();
        Log.i(LOG_TAG, "ObterexSdk onStart intent action =  " + ContextUtils.getCurrentActivity().getIntent().getAction());
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onStart();
            }
        });
    }

    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        ContextUtils.setCurrentActivity(activity);
        // One callback serves every activity: the first onCreate() registers it, and onDestroy()
        // unregisters it when the last created activity is destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest req = new NetworkRequest.Builder().build();
            connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (createdActivities++ == 0) {
                netWorkCallBack = new NetWorkCallBackImp();
                connectivityManager.registerNetworkCallback(req, netWorkCallBack);
            }
            // Any active network counts as available here, regardless of its connected state.
            SystemUtil.isNetWorkAvailable = connectivityManager.getActiveNetworkInfo() != null;
        }
    }

    public static void onResume(Activity activity) {
        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(summaryJson.toString(), "onResume", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onResume()");
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.setIsAppInForeground(true);
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onResume();
            }
        });
    }

    public static void onPause(Activity activity) {
        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(summaryJson.toString(), "onPause", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onPause()");
        ContextUtils.setCurrentActivity(activity);
        ContextUtils.setIsAppInForeground(false);
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onPause();
            }
        });
    }

    public static void onStop(Activity activity) {
        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(summaryJson.toString(), "onStop", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onStop()");
        ObterexSdk.isForeground = false;
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onStop();
                // The session ID is cleared only after the modules' onStop() has run, so modules
                // can still read it there.
                ContextUtils.clearSessionId();
            }
        });
    }

    public static void onDestroy(Activity activity) {

        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(summaryJson.toString(), "onDestroy", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "onDestroy()");
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onDestroy();
            }
        });
        // Pending API log entries are announced by broadcast using the current activity as
        // context, then cleared so they are sent only once.
        JSONObject jsonObject = LogUtil.getLogMap();
        if (jsonObject != null) {
            //存储message发送
            Log.e("apiTestPrint", "mapcount123:" + jsonObject.length());
            Context context = ContextUtils.getCurrentActivity();
            Log.d(LOG_TAG, "send api process test broadcast");
            Intent intent = new Intent("com.diandian.bitestswitch");
            intent.addCategory("bitestswitch");
            intent.putExtra("bi_test_file_path", jsonObject.toString());
            intent.putExtra("game_id", ContextUtils.getGameId());
            try {
                intent.putExtra("type", 1);
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                CharSequence gameName = packageManager.getApplicationLabel(applicationInfo);
                intent.putExtra("game_name", gameName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);

            Log.e("apiTestPrint", jsonObject.toString());
            LogUtil.clearLogSet();
        }
        // Matches the registration in onCreate(), which happens only on API 21+. The
        // connectivityManager null check covers onDestroy() running without a prior onCreate().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null && --createdActivities == 0) {
            connectivityManager.unregisterNetworkCallback(netWorkCallBack);
        }
    }

    public static void onActivityResult(Activity activity,
                                        final int requestCode, final int resultCode, final Intent intent) {
        Log.i(LOG_TAG, "onActivityResult()");
        try {
            JSONObject summaryJson = new JSONObject();
            summaryJson.put("activity", activity.getLocalClassName());
            LogUtil.LogToFile(summaryJson.toString(), "onActivityResult", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ContextUtils.setCurrentActivity(activity);
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onActivityResult(requestCode, resultCode, intent);
            }
        });
    }

    public static void onInstallReferrerReceiver(final Context context,
                                                 final Intent intent) {
        Log.i(LOG_TAG, "onInstallReferrerReceiver()");
        runOrDelay(new JobQueue.Job() {
            public void run() {
                enabledModules.onInstallReferrerReceiver(context, intent);
            }
        });
    }

    /**
     * Run a job.
     *
     * @param job job to run
     */
    private static void runOrDelay(JobQueue.Job job) {
        // Jobs are queued until either install flag is set. runJobsInQueue() then runs them in the
        // order they arrived.
        if (job != null) {
            if (isSdkInstalled() || isSdkProInstalled()) {
                job.run();
            } else {
                jobQueue.add(job);
            }
        }
    }

    /**
     * Run the jobs in job queue in FIFO order.
     */
    private static void runJobsInQueue() {
        JobQueue.Job job;
        // Polls until the queue is empty, so jobs added while draining also run in this loop.
        while ((job = jobQueue.poll()) != null) {
            job.run();
        }
    }

    public static String getVersionInfo(Context context) {
        try {
            // If the "fp_versionInfo" string resource is missing, getIdentifier() returns 0 and
            // getString() throws. That exception is caught and null is returned.
            String versionInfo = context.getString(context.getResources().getIdentifier("fp_versionInfo", "string", context.getPackageName()));
            Log.e(LOG_TAG, "versionInfo:" + versionInfo);
            return versionInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isForeground() {
        return isForeground;
    }

    // 配置方法区域

    /**
     * 推送语言客制化接口
     */
    public enum ObterexLanguage {
        Arabic,
        Dutch,
        English,
        French,
        German,
        Indonesian,
        Italian,
        Japanese,
        Korean,
        Norwegian,
        Polish,
        Portuguese,
        Russian,
        SimplifiedChinese,
        Spanish,
        Swedish,
        Thai,
        TraditionalChinese,
        Turkish
    }

    public interface OnReceivePushNotificationListener {
        /**
         * 透传接口
         * @param payload String
         */
        void onReceivePushNotification(String title, boolean isDirect, String payload);

        /**
         * 推送消息点击返回接口
         *
         * @param data From the server
         */
        void onPushNotificationClickBack(String data);

        /**
         * 推送注册成功接口  成功调用getDeviceToken(相对应的 平台接口)获取对应的Token
         *
         * @param status Boolean
         */
        void onPushRegisterReady(boolean status, String reason);
    }

    public static void setTypeList(List<String> typeList){
        // Stores the caller's list itself, so later changes to that list are visible through
        // getSocialTypeList().
        SocialTypeList = typeList;
    }

    public static List<String> getSocialTypeList() {
        return SocialTypeList;
    }

    private static List<String> SocialTypeList = new ArrayList<>();

    /**
     * marketing 局部接口
     */
    public interface OnReceiveMarketingMessageListener {
        void onReceiveMarketingMessage(String provider, String campaign, String type);
    }

    /**
     * 游戏安装SDK 接口
     */
    public interface OnInstallSdkListener {
        /**
         * Callback on success.
         */
        void onSuccess();

        /**
         * Callback on error.
         *
         * @param error reason of the failure
         */
        void onError(ObterexError error);
    }

    /**
     * Set extra runtime permissions to request on install; only kept on API 23+ with targetSdkVersion 23+.
     */
    public static void setExtraPermission(Context context, HashMap<String, String> namePer) {
        // Both the device API level and the app's targetSdkVersion must be 23 or higher. Otherwise
        // any previously stored map is kept as is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            ObterexSdk.extraPermission = namePer;
        } else {
            Log.e(LOG_TAG, "requestExtraPermission system version or targetsdkversion low 23");
        }
    }

    public static String getSdkName() {
        return SDK_NAME;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

}
