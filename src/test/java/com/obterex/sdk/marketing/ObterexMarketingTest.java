/*
 * Tests the marketing module's Adjust helper with AdjustFactory given a proxy activity handler.
 * The proxy's record method logs each call as text in adjustCalls and keeps the AdjustConfig
 * passed to init. Tests compare that log with expected sequences for lifecycle, login, events,
 * referrer and offline mode, fire attributions through the config's listener and read the
 * marketing messages in messages. Reflection resets Adjust's default instance and the marketing
 * and helper singletons before and after each test, and newLaunch does the same between two
 * launches in one test.
 */
package com.obterex.sdk.marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.OnAttributionChangedListener;
import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.marketing.adjust.ObterexAdjustHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Adjust runs with a recording stand-in for its activity handler (AdjustFactory.setActivityHandler), so
 * Adjust.onCreate hands that stand-in its config and never builds the real handler that would send anything.
 */
public class ObterexMarketingTest extends SdkTestSupport {

    private final List<String> adjustCalls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> messages = new ArrayList<>();
    /**
     * Set by record when the handler gets init; tests read the app token, the environment and the
     * attribution listener from it.
     */
    private AdjustConfig adjustConfig;
    /**
     * What the proxy's getAdid returns; null until a test sets it.
     */
    private String liveAdid;

    @Before
    public void fakeAdjust() throws Exception {
        resetMarketingAndAdjust();
        // Second guard: should a real handler ever start, it could only reach the stand-in server.
        AdjustFactory.setBaseUrl(stub.baseUrl());
        AdjustFactory.setGdprUrl(stub.baseUrl());
        AdjustFactory.setActivityHandler((IActivityHandler) Proxy.newProxyInstance(
                IActivityHandler.class.getClassLoader(), new Class<?>[] {IActivityHandler.class}, this::record));
        // Grants INTERNET on the shadow application, so code checking that permission sees it
        // granted.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        registerListener();
    }

    @After
    public void resetAdjust() throws Exception {
        AdjustFactory.teardown(null);
        resetMarketingAndAdjust();
    }

    /**
     * onResume arrives before install and reaches Adjust after init. Login tracks fl0t1k with the
     * fpid as callback parameter, plain events go through with or without params, and the install
     * referrer ends as sendReftagReferrer. An attribution with a click label yields "adjust promo
     * fp1"; getAdjustId gives the saved adid until Adjust has a live one.
     */
    @Test
    public void adjustStartsAtInstallAndGetsLifecycleLoginEventsReferrerAndAttribution() throws Exception {
        ObterexSdk.onResume(activity); // the game's onResume usually comes before install has finished
        assertEquals("success", installAndWait());
        assertTrue(ObterexSdk.isModuleHelperEnabled("marketing", "adjust"));
        assertEquals("abc123demotk", read(adjustConfig, "appToken"));
        assertEquals("sandbox", read(adjustConfig, "environment"));

        ObterexSdk.onPause(activity);
        ObterexSdk.logUserLogin("fp1");
        ObterexSdk.netWorkChange(false); // online mode: Adjust's offline mode is left alone
        ObterexAdjustHelper.getInstance().adjustTrackEvent("ev1");
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "5");
        ObterexAdjustHelper.getInstance().adjustTrackEvent("ev2", params);
        ObterexSdk.onInstallReferrerReceiver(activity,
                new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
        // This order also shows onPause reached Adjust and netWorkChange(false) added no
        // setOfflineMode call.
        assertEquals(Arrays.asList("init", "onResume", "onPause", "trackEvent fl0t1k {fpid=fp1}",
                "trackEvent ev1 null", "trackEvent ev2 {level=5}", "sendReftagReferrer"), adjustCalls);

        attribution("promo", "adid-1");
        assertEquals(Collections.singletonList("adjust promo fp1"), messages);
        // Adjust has no id yet in this session: the one saved from the attribution answers.
        assertEquals("adid-1", ObterexAdjustHelper.getInstance().getAdjustId());
        liveAdid = "adid-2";
        assertEquals("adid-2", ObterexAdjustHelper.getInstance().getAdjustId());
    }

    /**
     * On a later launch no trackEvent follows init, and a click label that arrives before login is
     * held until logUserLogin, which reports it with the new user's fpid.
     */
    @Test
    public void laterLaunchTracksNoFirstLaunchEventAndClickLabelWaitsForLogin() throws Exception {
        assertEquals("success", installAndWait());
        newLaunch();
        assertEquals("success", installAndWait());
        attribution("promo", null);
        assertTrue(messages.isEmpty());

        ObterexSdk.logUserLogin("fp2");
        assertEquals(Collections.singletonList("adjust promo fp2"), messages);
        assertEquals(Collections.singletonList("init"), adjustCalls);
    }

    /**
     * With enable_resend_event true, fl0t1k is tracked again at login on a later launch, with that
     * launch's fpid.
     */
    @Test
    public void resendEnabledTracksFirstLaunchEventAtLoginOnLaterLaunches() throws Exception {
        stub.config().getJSONObject("marketing").getJSONObject("adjust").put("enable_resend_event", true);
        assertEquals("success", installAndWait());
        newLaunch();
        assertEquals("success", installAndWait());

        ObterexSdk.logUserLogin("fp3");
        assertEquals(Arrays.asList("init", "trackEvent fl0t1k {fpid=fp3}"), adjustCalls);
    }

    /**
     * After an offline install, setOfflineMode true reaches Adjust before the queued onResume,
     * then netWorkChange(true) turns offline mode off and netWorkChange(false) turns it back on.
     */
    @Test
    public void offlineModeStartsAdjustOfflineAndNetworkChangesToggleIt() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ObterexSdk.onCreate(activity, null);
        ObterexSdk.onResume(activity);
        ObterexSdk.installOffLine(activity, GAME_ID, GAME_KEY, stub.sdkSettings(), listener(), stub.encryptedConfig());
        assertEquals("success", installResults.get(0));
        // Offline before the queued onResume starts Adjust's session.
        assertEquals(Arrays.asList("init", "setOfflineMode true", "onResume"), adjustCalls.subList(0, 3));

        adjustCalls.clear();
        ObterexSdk.netWorkChange(true);
        ObterexSdk.netWorkChange(false);
        assertEquals(Arrays.asList("setOfflineMode false", "setOfflineMode true"), adjustCalls);
    }

    /**
     * Without app_token only the adjust helper stays off: the marketing module is still enabled
     * and nothing reaches the handler.
     */
    @Test
    public void configWithoutAppTokenLeavesAdjustOffAndOtherModulesRunning() throws Exception {
        stub.config().getJSONObject("marketing").getJSONObject("adjust").remove("app_token");
        assertEquals("success", installAndWait());
        assertFalse(ObterexSdk.isModuleHelperEnabled("marketing", "adjust"));
        assertTrue(ObterexSdk.isModuleEnabled("marketing"));
        assertTrue(adjustCalls.isEmpty());
    }

    /** What Adjust's activity handler is asked, as "name firstArgument"; events as "trackEvent token params". */
    private Object record(Object proxy, Method method, Object[] args) throws Exception {
        // The Object methods are answered here so the proxy behaves in hash maps and equality
        // checks; getAdid returns liveAdid and isEnabled returns true. init and trackEvent are
        // logged in their own form, and any other method as its name and first argument.
        switch (method.getName()) {
            case "init":
                adjustConfig = (AdjustConfig) args[0];
                adjustCalls.add("init");
                return null;
            case "trackEvent":
                adjustCalls.add("trackEvent " + read(args[0], "eventToken") + " " + read(args[0], "callbackParameters"));
                return null;
            case "getAdid": return liveAdid;
            case "isEnabled": return true;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "recording Adjust handler";
            default:
                adjustCalls.add(args == null ? method.getName() : method.getName() + " " + args[0]);
                // A proxy returning null for a primitive boolean result throws a
                // NullPointerException, so boolean methods get false.
                return method.getReturnType() == boolean.class ? false : null;
        }
    }

    /** Adjust reports an attribution to the listener the helper gave it. */
    private void attribution(String clickLabel, String adid) throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.clickLabel = clickLabel;
        attribution.adid = adid;
        ((OnAttributionChangedListener) read(adjustConfig, "onAttributionChangedListener")).onAttributionChanged(attribution);
    }

    private void registerListener() {
        // Each message is stored as provider, campaign and uid joined by spaces, for example
        // "adjust promo fp1".
        ObterexSdk.registerMarketingListener((provider, campaign, uid) -> messages.add(provider + " " + campaign + " " + uid));
    }

    /** A new process: the SDK's, the marketing singletons' and Adjust's statics as new; local storage stays. */
    private void newLaunch() throws Exception {
        // Relaunch first, then the marketing reset, then the lists are emptied, and the listener
        // is registered again as in a new process.
        relaunch();
        resetMarketingAndAdjust();
        installResults.clear();
        adjustCalls.clear();
        messages.clear();
        registerListener();
    }

    private static void resetMarketingAndAdjust() throws Exception {
        // Drops Adjust's static default instance so the next Adjust call builds a new one.
        setStatic(Adjust.class, "defaultInstance", null);
        ObterexMarketing marketing = ObterexMarketing.getInstance();
        ((Map<?, ?>) read(marketing, "helpers")).clear();
        // setField is given the class that declares each flag, since moduleInitialized lives on
        // BaseModule and helperInitialized on BaseMarketingHelper.
        setField(marketing, BaseModule.class, "moduleInitialized", false);
        ObterexAdjustHelper helper = ObterexAdjustHelper.getInstance();
        setField(helper, BaseMarketingHelper.class, "helperInitialized", false);
        setField(helper, ObterexAdjustHelper.class, "isResendEventEnabled", false);
        // Otherwise a click label held from an earlier attribution would be reported at the next
        // login.
        setStatic(ObterexAdjustHelper.class, "adjustClickLabel", null);
    }

    private static Object read(Object target, String name) throws Exception {
        // getDeclaredField on the runtime class sees only that class's own fields; inherited ones
        // go through setField with the declaring class.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
