/*
 * Passes each SDK lifecycle, user, payment, referrer and network hook on to every enabled module,
 * held as a LinkedHashMap from name to module. Modules receive each hook in insertion order.
 * Putting an existing name again replaces the module but keeps its original position.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.Intent;

import com.obterex.sdk.BaseModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Enabled modules by name, in the order they were enabled. Each hook is passed to every module.
 */
public class EnabledModules extends LinkedHashMap<String, BaseModule> {

    /**
     * Copies the values under the map's lock, so each hook loops over a snapshot. A module enabled
     * or removed from inside a hook does not disturb the loop in progress, and the change applies
     * from the next hook on.
     */
    private synchronized Iterable<BaseModule> modules() {
        return new ArrayList<>(values());
    }

    /**
     * No call is wrapped in try/catch. An exception from one module ends the loop, and the modules
     * after it miss the hook. The same holds for every hook method below.
     */
    public void onStart() {
        for (BaseModule module : modules()) {
            module.onStart();
        }
    }

    public void onResume() {
        for (BaseModule module : modules()) {
            module.onResume();
        }
    }

    public void onPause() {
        for (BaseModule module : modules()) {
            module.onPause();
        }
    }

    public void onStop() {
        for (BaseModule module : modules()) {
            module.onStop();
        }
    }

    public void onDestroy() {
        for (BaseModule module : modules()) {
            module.onDestroy();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        for (BaseModule module : modules()) {
            module.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (BaseModule module : modules()) {
            module.onInstallReferrerReceiver(context, intent);
        }
    }

    public void onNewUser(String userId) {
        for (BaseModule module : modules()) {
            module.onNewUser(userId);
        }
    }

    public void onUserLogin(String userId) {
        for (BaseModule module : modules()) {
            module.onUserLogin(userId);
        }
    }

    public void onUserLogout() {
        for (BaseModule module : modules()) {
            module.onUserLogout();
        }
    }

    public void onUserInfoUpdate(Map<String, String> info) {
        for (BaseModule module : modules()) {
            module.onUserInfoUpdate(info);
        }
    }

    public void onPayment(String productId, String currency, String price, JSONObject data, JSONObject signature) {
        for (BaseModule module : modules()) {
            module.onPayment(productId, currency, price, data, signature);
        }
    }

    /**
     * Reaches each module under the name netWorkConnection; the two spellings are the same hook.
     */
    public void onNetWorkConnect(boolean isNetWorkAvailable) {
        for (BaseModule module : modules()) {
            module.netWorkConnection(isNetWorkAvailable);
        }
    }
}
