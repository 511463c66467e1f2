/*
 * Holds the SDK's process-wide state in static fields: the current activity, game ID and key, the
 * current user, foreground and offline flags, and the session. initialize must run first, because
 * startSession and onUserInfoUpdate dereference the user object it creates. A session ID is built
 * from the game ID, the user ID (or the Android ID in offline mode without a user) and the start
 * time. It stays fixed until clearSessionId or endSession removes it.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.internal.UserInfo;

import java.util.Map;

public class ContextUtils {

    private static final String LOG_TAG = ContextUtils.class.getSimpleName();

    private static Activity currentActivity;

    public static String gameId;
    /**
     * Read by ConfigUtils for AES decryption and request signing.
     */
    private static String gameKey;

    private static UserInfo currentUser;
    private static boolean isAppInForeground;
    private static boolean isOffLineMode;

    private static String externalIp;
    private static String phantomFpid;

    private static String sessionId;
    private static long sessionStartTs;
    private static long sessionEndTs;

    public static final String KEY_RECENTLY_SERVERID =  "CONTEXT_UTILS_RECENTLY_SERVERID";
    public static final String KEY_RECENTLY_LEVEL = "CONTEXT_UTILS_RECENTLY_LEVEL";
    public static final String KEY_RECENTLY_VIPLEVEL = "CONTEXT_UTILS_RECENTLY_VIPLEVEL";
    public static final String KEY_RECENTLY_USERID = "CONTEXT_UTILS_RECENTLY_USERID";
    public static final String KEY_RECENTLY_GAMEID = "CONTEXT_UTILS_RECENTLY_GAMEID";

    public static void initialize(Activity activity, String gameId, String gameKey) {
        currentActivity = activity;
        // Each call replaces the user with a fresh UserInfo, discarding any uid set by
        // startSession.
        currentUser = new UserInfo();
        ContextUtils.gameId = gameId;
        ContextUtils.gameKey = gameKey;
        LocalStorageUtils.save(KEY_RECENTLY_GAMEID,gameId);
    }

    public static String getGameId() {
        return gameId;
    }

    public static String getGameKey() {
        return gameKey;
    }

    public static boolean getIsAppInForeground() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean isAppInForeground) {
        ContextUtils.isAppInForeground= isAppInForeground;
    }

    public static boolean isOffLineMode() {
        return isOffLineMode;
    }

    public static void setIsOffLineMode(boolean isOffLineMode) {
        ContextUtils.isOffLineMode = isOffLineMode;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(Activity currentActivity) {
        ContextUtils.currentActivity = currentActivity;
    }

    public static UserInfo getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserInfo currentUser) {
        ContextUtils.currentUser = currentUser;
    }

    @Deprecated
    public static String getExternalIp() {
        return externalIp;
    }

    @Deprecated
    public static void setExternalIp(String externalIp) {
        ContextUtils.externalIp = externalIp;
    }

    public static String getPhantomFpid() {
        return phantomFpid;
    }

    public static void setPhantomFpid(String phantomFpid) {
        ContextUtils.phantomFpid = phantomFpid;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static long getSessionStartTs() {
        return sessionStartTs;
    }

    /**
     * Only getSessionLength updates this, so it stays 0 until that has been called.
     */
    public static long getSessionEndTs() {
        return sessionEndTs;
    }

    /**
     * Sets the end time to now as a side effect; before any session sessionStartTs is 0, so the
     * result equals the current epoch milliseconds.
     */
    public static long getSessionLength() {
        sessionEndTs = System.currentTimeMillis();
        return sessionEndTs - sessionStartTs;
    }

    /**
     * Requires initialize to have run; an existing session ID is kept, so a new uid changes the ID
     * only after clearSessionId or endSession.
     */
    public static void startSession(String uid) {
        Log.i(LOG_TAG, "Session started");
        ContextUtils.currentUser.setUid(uid);
        createSessionId();
    }

    public static void createSessionId() {
        // Keeps an existing ID, so repeated calls do not restart the session clock.
        if (!TextUtils.isEmpty(sessionId)){
            Log.e(LOG_TAG,"sessionId:has exist");
            return;
        }
        // In offline mode without a user ID, the Android ID takes the uid's place. Otherwise a
        // missing user or null uid leaves no session ID, though an empty uid passes and pads to
        // twelve zeros.
        if (isOffLineMode && (currentUser == null ||TextUtils.isEmpty(currentUser.getUid()))){
            // Pads to at least six characters (longer values are not cut) and turns every space,
            // including inner ones, into 0. For example, game 123, uid 4567 and start 1000 give
            // a000123000000004567 followed by 1000.
            String game = String.format("%6s", gameId).replace(' ', '0');
            String android_id = String.format("%12s", DeviceUtils.getAndroidId(currentActivity)).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", game, android_id, sessionStartTs);
            Log.e(LOG_TAG, "offLineMode sessionId:"+sessionId);
        }else {
            if (ContextUtils.currentUser == null || ContextUtils.currentUser.getUid() == null) {
                return;
            }

            LogUtil.d(LOG_TAG, "Session id created");
            String game = String.format("%6s", gameId).replace(' ', '0');
            String uid = String.format("%12s", ContextUtils.currentUser.getUid()).replace(' ', '0');
            sessionStartTs = System.currentTimeMillis();
            sessionId = String.format("a%s%s%d", game, uid, sessionStartTs);
            Log.e(LOG_TAG, "sessionId123:"+sessionId);
        }
    }

    /**
     * Only server, level and VIP level are persisted, each only when present, and isPaidUser is
     * true only for the exact string true. A present isPaidUser key mapped to null throws, as does
     * a call before initialize.
     */
    public static void onUserInfoUpdate(Map<String, String> userInfo) {

        String serverId = userInfo.get("serverId");
        String gameUserId = userInfo.get("gameUserId");
        String userName = userInfo.get("userName");
        String level = userInfo.get("userLevel");
        String vipLevel = userInfo.get("userVipLevel");
        boolean isPaidUser = userInfo.containsKey("isPaidUser") && userInfo.get("isPaidUser").equals("true");

        if (serverId != null){
            LocalStorageUtils.save(KEY_RECENTLY_SERVERID, serverId);
        }
        if (level != null){
            LocalStorageUtils.save(KEY_RECENTLY_LEVEL, level);
        }
        if (vipLevel != null){
            LocalStorageUtils.save(KEY_RECENTLY_VIPLEVEL, vipLevel);
        }

        ContextUtils.currentUser.update(serverId, gameUserId, userName, level, vipLevel, isPaidUser);

        Log.i(LOG_TAG, "User information updated");

    }

    public static void clearSessionId() {
        LogUtil.d(LOG_TAG, "Session ID cleared");
        sessionId = null;
    }

    /**
     * Clears the external IP, the uid and the session ID, but leaves the start and end timestamps
     * as they were.
     */
    public static void endSession() {
        LogUtil.d(LOG_TAG, "Session ended");
        externalIp = null;
        if (currentUser != null) {
            currentUser.setUid(null);
        }
        clearSessionId();
    }

    /**
     * MD5 of the three values joined by colons, e.g. t:1000:k for tag t, timestamp 1000 and key k.
     */
    public static String makeSignature(String tag, String timestamp, String appKey) {
        return DeviceUtils.md5(String.format("%s:%s:%s", tag, timestamp, appKey));
    }

}
