package com.obterex.sdk.utils;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logging, and the log of the SDK's API calls: LogToFile() records each call, by API name, in the
 * map that getLogMap() returns and appends it to a log file.
 */
public class LogUtil {

    private static final String LOG_TAG = LogUtil.class.getSimpleName();
    private static final String LOG_FILE_NAME = "obterex_api_log.txt";

    private static JSONObject logMap = new JSONObject();

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static synchronized void LogToFile(String params, String method, String tag) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("ts", System.currentTimeMillis());
            entry.put("tag", tag);
            entry.put("params", params == null ? "" : params);
            JSONArray calls = logMap.optJSONArray(method);
            if (calls == null) {
                calls = new JSONArray();
                logMap.put(method, calls);
            }
            calls.put(entry);

            Activity activity = ContextUtils.getCurrentActivity();
            if (activity != null) {
                FileWriter writer = new FileWriter(new File(activity.getFilesDir(), LOG_FILE_NAME), true);
                writer.write(method + " " + entry + "\n");
                writer.close();
            }
        } catch (JSONException | IOException e) {
            Log.e(LOG_TAG, "Failed to log API call " + method, e);
        }
    }

    /**
     * @return the recorded calls by API name, or null when none is recorded
     */
    public static synchronized JSONObject getLogMap() {
        return logMap.length() == 0 ? null : logMap;
    }

    public static synchronized void clearLogSet() {
        logMap = new JSONObject();
    }
}
