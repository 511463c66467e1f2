/*
 * Requests only the runtime permissions that an activity still lacks, all in one system dialog,
 * under a fixed request code that the activity's permission-result callback can match.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    public static final int REQUEST_CODE = 10001;

    /**
     * Asks for the given runtime permissions that are not granted yet; nothing for a null or empty
     * list.
     */
    public static void requestPermission(Activity activity, ArrayList<String> permissions) {
        // Below Android M, permissions are granted at install time, so there is nothing to ask for
        // at runtime.
        if (permissions == null || permissions.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
