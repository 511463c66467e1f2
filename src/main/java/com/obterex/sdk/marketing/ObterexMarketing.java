/*
 * Starts the marketing helpers named in its config, then relays lifecycle, login, install-referrer
 * and network calls to them. Each helper class is found by reflection from its name and obtained
 * through its static getInstance(). A helper is stored only once its initialize() returns, and
 * calls go only to stored helpers that report themselves initialized. The module is marked
 * initialized even when no helper starts.
 */
package com.obterex.sdk.marketing;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The marketing module. Its config lists helpers by name under "helpers", each with its own
 * object under that name; "adjust" is com.obterex.sdk.marketing.adjust.ObterexAdjustHelper. A
 * helper whose config fails to initialize is left out, and the others go on.
 */
public class ObterexMarketing extends BaseModule {

    private static final String LOG_TAG = ObterexMarketing.class.getSimpleName();

    private static final ObterexMarketing instance = new ObterexMarketing();

    private final Map<String, BaseMarketingHelper> helpers = new LinkedHashMap<>();

    public static ObterexMarketing getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject moduleConfig) throws Exception {
        // A missing or non-array helpers entry gives null. The loop then runs zero times, and the
        // module has no helpers.
        JSONArray names = moduleConfig.optJSONArray("helpers");
        for (int i = 0; names != null && i < names.length(); i++) {
            // Names are lowercased for both the class lookup and the map key, so "Adjust" in the
            // config finds the adjust class and the adjust config object.
            String name = names.getString(i).toLowerCase();
            try {
                BaseMarketingHelper helper = getHelperByName(name);
                // A missing config object, an unknown class, or an initialize() that throws all
                // end in the catch, and that helper is never put in the map.
                helper.initialize(moduleConfig.getJSONObject(name));
                helpers.put(name, helper);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Marketing helper " + name + " not started", e);
            }
        }
        this.moduleConfig = moduleConfig;
        moduleInitialized = true;
    }

    /**
     * "adjust" gives com.obterex.sdk.marketing.adjust.ObterexAdjustHelper.getInstance().
     */
    private static BaseMarketingHelper getHelperByName(String name) throws Exception {
        // Joins the package segment, Obterex, the name with its first letter capitalized, and
        // Helper. For example, "foo" gives com.obterex.sdk.marketing.foo.ObterexFooHelper. An
        // empty name throws on charAt(0), and the caller's catch skips it like any other failure.
        String className = String.format("com.obterex.sdk.marketing.%s.Obterex%c%sHelper",
                name, Character.toUpperCase(name.charAt(0)), name.substring(1));
        return (BaseMarketingHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    /**
     * Keeps only helpers that report isHelperInitialized() and returns a new list, so each relay
     * loops over a copy.
     */
    private List<BaseMarketingHelper> startedHelpers() {
        List<BaseMarketingHelper> started = new ArrayList<>();
        for (BaseMarketingHelper helper : helpers.values()) {
            if (helper.isHelperInitialized()) {
                started.add(helper);
            }
        }
        return started;
    }

    @Override
    public boolean isHelperEnabled(String helperName) {
        // Map keys are lowercase, so a name containing capitals never matches.
        BaseMarketingHelper helper = helpers.get(helperName);
        return helper != null && helper.isHelperInitialized();
    }

    @Override
    public void onResume() {
        for (BaseMarketingHelper helper : startedHelpers()) {
            helper.onResume();
        }
    }

    @Override
    public void onPause() {
        for (BaseMarketingHelper helper : startedHelpers()) {
            helper.onPause();
        }
    }

    @Override
    public void onUserLogin(String userId) {
        for (BaseMarketingHelper helper : startedHelpers()) {
            helper.onUserLogin(userId);
        }
    }

    @Override
    public void onInstallReferrerReceiver(Context context, Intent intent) {
        for (BaseMarketingHelper helper : startedHelpers()) {
            helper.onInstallReferrerReceiver(context, intent);
        }
    }

    /**
     * The module's netWorkConnection hook reaches each helper as onNetWorkConnect.
     */
    @Override
    public void netWorkConnection(boolean isNetWorkAvailable) {
        for (BaseMarketingHelper helper : startedHelpers()) {
            helper.onNetWorkConnect(isNetWorkAvailable);
        }
    }
}
