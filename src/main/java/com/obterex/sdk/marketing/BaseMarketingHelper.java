package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

/**
 * Base of the helpers that the marketing module starts, such as the Adjust helper. The module
 * passes its lifecycle, login, network and install-referrer calls on to each started helper.
 */
public abstract class BaseMarketingHelper {

    private static final String LOG_TAG = BaseMarketingHelper.class.getSimpleName();

    protected JSONObject helperConfig;
    protected boolean helperInitialized = false;

    public abstract void initialize(JSONObject helperConfig) throws Exception;

    public boolean isHelperInitialized() {
        return helperInitialized;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onUserLogin(String uid) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onNetWorkConnect(boolean connected) {
        Log.i(LOG_TAG, getClass().getSimpleName() + " network available: " + connected);
    }
}
