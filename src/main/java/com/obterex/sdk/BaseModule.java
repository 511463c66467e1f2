package com.obterex.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every SDK module that the configuration lists. ObterexSdk creates a module through its
 * static getInstance(), initializes it with the module's object from the config, then passes each
 * lifecycle, user and network call on to it. Every hook does nothing unless a module overrides it.
 */
public abstract class BaseModule {

    protected JSONObject moduleConfig;
    protected boolean moduleInitialized = false;

    public abstract void initialize(JSONObject moduleConfig) throws Exception;

    public boolean isModuleInitialized() {
        return moduleInitialized;
    }

    /**
     * Modules that need a user are initialized at login instead of at install.
     */
    public boolean isUserLoginRequired() {
        return false;
    }

    /**
     * Whether a helper of this module, such as "adjust" of the marketing module, is running.
     */
    public boolean isHelperEnabled(String helperName) {
        return false;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onInstallReferrerReceiver(Context context, Intent intent) {
    }

    public void onNewUser(String userId) {
    }

    public void onUserLogin(String userId) {
    }

    public void onUserLogout() {
    }

    public void onUserInfoUpdate(Map<String, String> info) {
    }

    public void onPayment(String productId, String currency, String price, JSONObject data, JSONObject signature) {
    }

    public void netWorkConnection(boolean isNetWorkAvailable) {
    }
}
