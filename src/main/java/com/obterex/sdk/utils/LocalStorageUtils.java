package com.obterex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's key-value store, kept in SharedPreferences of the current activity's application.
 */
public class LocalStorageUtils {

    private static final String PREFERENCES_NAME = "obterex_sdk";
    private static final String KEY_FIRST_LAUNCH_TS = "LOCAL_STORAGE_FIRST_LAUNCH_TS";
    private static final String KEY_GUID = "LOCAL_STORAGE_GUID";

    private static boolean firstLaunch = false;

    private static SharedPreferences preferences() {
        return ContextUtils.getCurrentActivity().getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String retrieve(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void wipe(String key) {
        preferences().edit().remove(key).apply();
    }

    /**
     * Marks this launch as the first one when no launch was stored before, and stores it.
     */
    public static void saveFirstLaunchIfNeed() {
        firstLaunch = retrieve(KEY_FIRST_LAUNCH_TS, null) == null;
        if (firstLaunch) {
            save(KEY_FIRST_LAUNCH_TS, String.valueOf(System.currentTimeMillis()));
        }
    }

    public static boolean isFirstLaunch() {
        return firstLaunch;
    }

    /**
     * The device's guid for express sign-in: made once from the given base and kept, so the same
     * device keeps its guest account.
     */
    public static String retrieveOrCreateGuid(String guidBase) {
        String guid = retrieve(KEY_GUID, null);
        if (guid == null) {
            guid = DeviceUtils.md5(guidBase + UUID.randomUUID().toString());
            save(KEY_GUID, guid);
        }
        return guid;
    }
}
