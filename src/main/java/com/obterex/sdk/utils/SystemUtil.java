/*
 * Gathers static device and app helpers: a reachability check by TCP connect, an app clock
 * anchored on a server-given open time, package queries, a fixed mapping from the SDK's language
 * enum to locale codes, and reading of crash files from one directory under the app's files dir.
 * The mutable state is limited to the network flag and the open-time anchor pair.
 */
package com.obterex.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.obterex.sdk.ObterexSdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemUtil {

    private static final int PING_TIMEOUT_MS = 2000;
    private static final String CRASH_DIR = "obterex_crash";

    /**
     * Whether a network is available; set by ObterexSdk.onCreate() and the network callback.
     */
    public static boolean isNetWorkAvailable = true;

    private static long apkOpenTs = 0;
    private static long apkOpenElapsed = 0;

    /**
     * Whether a host answers: a TCP connection to "host" or "host:port" (port 80 when none is
     * given) within two seconds.
     */
    public static boolean ping(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        String name = host;
        int port = 80;
        // lastIndexOf splits "host:8080" into the name "host" and port 8080. A leading colon such
        // as ":80" has index 0, which fails the check, so the whole string is then tried as a host
        // name on port 80.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            name = host.substring(0, colon);
            try {
                // A non-numeric port such as "host:abc" returns false without any connection
                // attempt.
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                return false;
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(name, port), PING_TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Remembers the time the app was opened at, as the config server tells it.
     */
    public static void saveApkOpenTime(long ts) {
        apkOpenTs = ts;
        // elapsedRealtime() counts from boot and is not moved when the user changes the wall
        // clock, so the anchored clock keeps advancing evenly.
        apkOpenElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * The current time on the clock saved by saveApkOpenTime(), or 0 before it is saved.
     */
    public static long getAppLiveTime() {
        if (apkOpenTs <= 0) {
            return 0;
        }
        // For example, a saved ts of 1000000 with 5000 ms of elapsed real time since
        // saveApkOpenTime() gives 1005000.
        return apkOpenTs + (SystemClock.elapsedRealtime() - apkOpenElapsed);
    }

    public static String getTimeFromTs(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(ts));
    }

    public static long getFirstInstallTime(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isAppInstall(String packageName) {
        try {
            ContextUtils.getCurrentActivity().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getLanguageCode(ObterexSdk.ObterexLanguage language) {
        if (language == null) {
            return null;
        }
        switch (language) {
            case Arabic: return "ar";
            case Dutch: return "nl";
            case English: return "en";
            case French: return "fr";
            case German: return "de";
            case Indonesian: return "id";
            case Italian: return "it";
            case Japanese: return "ja";
            case Korean: return "ko";
            case Norwegian: return "no";
            case Polish: return "pl";
            case Portuguese: return "pt";
            case Russian: return "ru";
            // Only the two Chinese variants carry a region suffix, joined with an underscore;
            // every other case is a bare two-letter code.
            case SimplifiedChinese: return "zh_CN";
            case Spanish: return "es";
            case Swedish: return "sv";
            case Thai: return "th";
            case TraditionalChinese: return "zh_TW";
            case Turkish: return "tr";
            default: return null;
        }
    }

    public static File getCrashDir(Context context) {
        return new File(context.getFilesDir(), CRASH_DIR);
    }

    /**
     * Paths of the crash files that CrashCollectionHandler wrote.
     */
    public static List<String> getCrashFileList(Context context) {
        List<String> paths = new ArrayList<>();
        // listFiles() returns null when the directory does not exist yet or cannot be read, and
        // that case yields an empty list.
        File[] files = getCrashDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    /**
     * Reads a crash file and deletes it, so that each crash is sent once. Null when it can't be
     * read.
     */
    public static String getFileContent(String filePath) {
        File file = new File(filePath);
        try {
            InputStream in = new FileInputStream(file);
            // The buffer is sized from file.length(). The loop stops early at end of stream, and
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            // Deletion happens only after a read without exception; on an IOException the file
            // stays for a later attempt.
            file.delete();
            return new String(data, 0, read, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
