/*
 * A test module whose isUserLoginRequired returns true; its user and network hooks each append a
 * line to the public calls list, so tests can check which hooks ran and in what order.
 */
package com.obterex.sdk.loginonly;

import com.obterex.sdk.BaseModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A module that asks for a logged-in user, listed as "loginonly" by the tests' config; it records
 * the calls it gets.
 */
public class ObterexLoginonly extends BaseModule {

    /**
     * One shared instance; nothing here clears calls, so lines from earlier calls stay until a
     * test clears them.
     */
    private static final ObterexLoginonly instance = new ObterexLoginonly();
    public final List<String> calls = new ArrayList<>();

    public static ObterexLoginonly getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) {
        // Sets the inherited flag without reading moduleConfig.
        moduleInitialized = true;
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    @Override
    public void onUserLogin(String userId) {
        calls.add("login " + userId);
    }

    @Override
    public void onNewUser(String userId) {
        calls.add("new " + userId);
    }

    @Override
    public void onUserInfoUpdate(Map<String, String> info) {
        // Records only the userLevel entry; a map without it gives "info null".
        calls.add("info " + info.get("userLevel"));
    }

    @Override
    public void netWorkConnection(boolean isNetWorkAvailable) {
        calls.add("network " + isNetWorkAvailable);
    }

    @Override
    public void onUserLogout() {
        calls.add("logout");
    }
}
