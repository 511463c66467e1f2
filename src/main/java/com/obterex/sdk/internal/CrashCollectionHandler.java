/*
 * Records an uncaught exception as a JSON file under the SDK's crash directory, then lets the
 * handler that was installed earlier run. init() must come first. It keeps the application context
 * used to read the app version and to find the directory, and it installs the singleton as the
 * process-wide default handler, remembering the one it replaces.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/**
 * Writes an uncaught exception to a JSON crash file, which the RUM module sends at its next
 * initialize, then passes the exception on to the handler that was there before.
 */
public class CrashCollectionHandler implements Thread.UncaughtExceptionHandler {

    private static final String LOG_TAG = CrashCollectionHandler.class.getSimpleName();
    private static final CrashCollectionHandler instance = new CrashCollectionHandler();

    private Context context;
    /**
     * Default handler from before init(). When it is null, nothing more happens after the file is
     * written.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static CrashCollectionHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context outlives any activity, so keeping it in this singleton does not
        // hold an activity in memory.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipped when this handler is already the default, so a second init() cannot store the
        // handler as its own predecessor and make uncaughtException call itself without end.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            StringWriter stack = new StringWriter();
            // printStackTrace includes causes and suppressed exceptions, so the whole chain ends
            // up in stack_trace.
            throwable.printStackTrace(new PrintWriter(stack));
            long ts = System.currentTimeMillis();
            JSONObject crash = new JSONObject();
            crash.put("crash_ts", ts);
            crash.put("thread", thread.getName());
            crash.put("exception", throwable.getClass().getName());
            // String.valueOf turns a null message into the text "null", so the key is still
            // present.
            crash.put("message", String.valueOf(throwable.getMessage()));
            crash.put("stack_trace", stack.toString());
            crash.put("sdk_version", ObterexSdk.getSdkVersion());
            crash.put("app_version", DeviceUtils.getGameVersionName(context));
            crash.put("os_version", Build.VERSION.RELEASE);
            crash.put("device", DeviceUtils.getDeviceName());
            File dir = SystemUtil.getCrashDir(context);
            dir.mkdirs();
            // The timestamp names the file, e.g. crash_123.json when ts is 123, so each crash gets
            // its own file unless two happen in the same millisecond.
            FileOutputStream out = new FileOutputStream(new File(dir, "crash_" + ts + ".json"));
            out.write(crash.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            // Any failure while building or writing the file is only logged, so the earlier
            // handler below still receives the exception.
            Log.e(LOG_TAG, "Failed to write crash file", e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
