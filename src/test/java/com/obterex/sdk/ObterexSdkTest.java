/*
 * Exercises the SDK's public entry points against a local stub server. It covers install with
 * fresh, cached and failing configs, offline install from a supplied config, fallback to backup
 * endpoints, lifecycle calls made before install, login-gated modules, reflective callApi routing,
 * and language, permission and version queries. Each test starts from the state the base class
 * resets, and relaunch() inside a test simulates a new process while local storage persists.
 */
package com.obterex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ObterexSdkTest extends SdkTestSupport {

    @Test
    public void installFetchesConfigEnablesModulesAndCachesIt() throws Exception {
        // The served config is edited before the first install, so the SDK sees the changed BI
        // setting from its first fetch onward.
        stub.config().getJSONObject("bi").put("cache_threshold", 2);
        assertEquals("success", installAndWait());
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
        assertTrue(ObterexSdk.isModuleEnabled("rum"));
        // This test's first install finds no stored first-launch timestamp.
        assertTrue(ObterexSdk.isFirstLaunch());
        assertTrue(stub.paths().contains("/config"));

        // Next launch: the cached config answers at once; the server's later answer changes
        // nothing, so the session_start waiting in the BI queue is still sent.
        relaunch();
        installResults.clear();
        assertEquals("success", installAndWait());
        ObterexSdk.logUserLogin("u1");
        ObterexSdk.startGameServer();
        awaitRequests();
        // Two config fetches are expected: one from the first install and one refresh behind the
        // cached second launch.
        assertEquals(2, java.util.Collections.frequency(stub.paths(), "/config"));
        ObterexSdk.callApi("Bi.flush", null);
        awaitEvent("bi", "session_start");

        // Next launch, with the config server gone: the cached config is used.
        relaunch();
        stub.stop();
        installResults.clear();
        assertEquals("success", installAndWait());
        assertTrue(ObterexSdk.isModuleEnabled("bi"));
        // The first-launch timestamp stored on the first install survives relaunch(), because
        // local storage is kept.
        assertFalse(ObterexSdk.isFirstLaunch());

        // A cached launch whose refresh the server refuses: the game hears of the success alone.
        relaunch();
        installResults.clear();
        // A server built with a key other than GAME_KEY rejects the SDK's request, so the
        // background refresh fails.
        stub = com.obterex.stubs.StubServer.start(GAME_ID, "another key");
        assertEquals("success", installAndWait());
        awaitRequests();
        // awaitRequests() lets the failed refresh finish first, and only the single cached success
        // must have reached the listener.
        assertEquals(java.util.Collections.singletonList("success"), installResults);
    }

    @Test
    public void installReportsEachConfigError() throws Exception {
        Map<String, String> settings = stub.sdkSettings();
        // A direct install() with no preceding onCreate() and a null listener is expected to throw
        // and leave the SDK uninstalled.
        assertThrows(RuntimeException.class, () -> ObterexSdk.install(activity, GAME_ID, GAME_KEY, settings, null));
        assertFalse(ObterexSdk.isSdkInstalled());
        stub.stop();
        // With the server stopped and nothing cached yet, install has to report the connection
        // failure.
        install(settings);
        await(() -> !installResults.isEmpty());
        assertEquals(ObterexError.FailedToConnectToConfigServer, installResults.get(0));

        relaunch();
        installResults.clear();
        stub = com.obterex.stubs.StubServer.start(GAME_ID, "another key");
        // A key mismatch on an uncached launch surfaces as InvalidConfigRequestData, unlike the
        // cached case above.
        assertEquals(ObterexError.InvalidConfigRequestData, installAndWait());

        relaunch();
        installResults.clear();
        stub.stop();
        stub = com.obterex.stubs.StubServer.start(GAME_ID, GAME_KEY);
        // A config without its rum section, requested at version 2.0, is expected to end in
        // SdkNotInstall.
        stub.config().remove("rum");
        // Config version 2.0 is served as plain JSON.
        Map<String, String> settingsV2 = stub.sdkSettings();
        settingsV2.put(RuntimeConstantsUtils.KEY_CONFIG_VERSION, "2.0");
        install(settingsV2);
        await(() -> !installResults.isEmpty());
        assertEquals(ObterexError.SdkNotInstall, installResults.get(0));
    }

    @Test
    public void installOffLineStartsModulesFromPreConfigInProMode() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the onResume() queued before install has to wait and the offline
        // path is exercised.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ObterexSdk.onResume(activity);
        ObterexSdk.onCreate(activity, null);
        ObterexSdk.installOffLine(activity, GAME_ID, GAME_KEY, stub.sdkSettings(), listener(), "not a config");
        // A string that is not a config fails to parse and is reported through the listener, and
        // the next call can still succeed.
        assertEquals(ObterexError.FailedToParseConfig, installResults.remove(0));
        ObterexSdk.installOffLine(activity, GAME_ID, GAME_KEY, stub.sdkSettings(), listener(), stub.encryptedConfig());

        assertEquals("success", installResults.get(0));
        assertTrue(ObterexSdk.isSdkProInstalled());
        // Offline install sets the pro flag but not the regular installed flag, and it never
        // contacts the config endpoint.
        assertFalse(ObterexSdk.isSdkInstalled());
        assertFalse(stub.paths().contains("/config"));
        // The onResume queued before install reached the RUM module.
        awaitEvent("rum", "app_foreground");
    }

    @Test
    public void unreachablePrimaryHostSwitchesConfigAndLogsToBackups() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port, and closing it at once leaves a port that refuses
        // connections, which makes the primary endpoint unreachable.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Map<String, String> settings = stub.sdkSettings();
        settings.put(RuntimeConstantsUtils.KEY_CONFIG_ENDPOINT, "http://127.0.0.1:" + closedPort + "/config");
        // The backup is set before install, so the failed primary fetch can fall back to it.
        ObterexSdk.setConfigEndpointBackup(stub.baseUrl() + "/backup/config");
        install(settings);
        await(() -> !installResults.isEmpty());

        assertEquals("success", installResults.get(0));
        assertTrue(stub.paths().contains("/backup/config"));
        ObterexSdk.onResume(activity);
        // After the switch, RUM logging also goes to the backup host's log path.
        await(() -> stub.paths().contains("/backup/log/rum"));
    }

    @Test
    public void lifecycleCallsWaitForInstallThenReachModules() throws Exception {
        ObterexSdk.onStart(activity);
        ObterexSdk.onResume(activity);
        ObterexSdk.onPause(activity);
        ObterexSdk.onActivityResult(activity, 1, 0, null);
        // Before install, the lifecycle calls reach no module, so RUM has received nothing.
        assertTrue(stub.received("rum").isEmpty());

        assertEquals("success", installAndWait());
        // Both queued foreground and background events are delivered once install succeeds.
        awaitEvent("rum", "app_foreground");
        awaitEvent("rum", "app_background");

        ObterexSdk.onStop(activity);
        ObterexSdk.onDestroy(activity);
        // The last broadcast after onStop()/onDestroy() carries the API-call log as JSON, which
        // includes onStop. The null map afterwards shows that the log was cleared once it was
        // sent.
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent apiLog = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.diandian.bitestswitch", apiLog.getAction());
        assertTrue(new org.json.JSONObject(apiLog.getStringExtra("bi_test_file_path")).has("onStop"));
        assertNull(LogUtil.getLogMap());

        // Two activities share one network callback, unregistered when both are destroyed.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.app.Activity second = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ObterexSdk.onCreate(second, null);
        ObterexSdk.onCreate(activity, null);
        // Two created activities share one callback, and only the second onDestroy() removes it,
        // so it follows a count of live activities rather than a single activity.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        ObterexSdk.onDestroy(activity);
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());
        ObterexSdk.onDestroy(second);
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void loginRequiredModuleStartsAtLoginAndUserCallsReachModules() throws Exception {
        // A module name is matched whatever its case in the config.
        stub.config().getJSONArray("modules").put("LoginOnly");
        stub.config().put("LoginOnly", new org.json.JSONObject());
        assertEquals("success", installAndWait());
        // The module listed as "LoginOnly" is found as "loginonly" but stays disabled until a user
        // logs in.
        assertFalse(ObterexSdk.isModuleEnabled("loginonly"));

        ObterexSdk.logUserLogin("u1");
        assertTrue(ObterexSdk.isModuleEnabled("loginonly"));
        List<String> calls = com.obterex.sdk.loginonly.ObterexLoginonly.getInstance().calls;
        Map<String, String> info = new HashMap<>();
        info.put("userLevel", "3");
        ObterexSdk.logUserInfoUpdate(info);
        // The network callback that onCreate() registered reports the loss.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback networkCallback : shadowOf(connectivityManager).getNetworkCallbacks()) {
            // Calling onLost directly on each registered callback simulates the network going away
            // without changing the shadow's network info.
            networkCallback.onLost(null);
        }
        assertFalse(com.obterex.sdk.utils.SystemUtil.isNetWorkAvailable);
        ObterexSdk.logNewUser("u2");
        ObterexSdk.logUserLogout();
        // The module records each user and network call in order, which shows that every one was
        // forwarded after login enabled it.
        assertEquals("[login u1, info 3, network false, new u2, logout]", calls.toString());
    }

    @Test
    public void callApiReachesEnabledModulesOnly() throws Exception {
        assertEquals("success", installAndWait());
        ObterexSdk.startGameServer();
        ObterexSdk.logUserLogin("u1");
        // Without a callback, an enabled module, an unknown module and a name with no dot all
        // return null.
        assertNull(ObterexSdk.callApi("Bi.flush", null));
        assertNull(ObterexSdk.callApi("Nope.x", null));
        assertNull(ObterexSdk.callApi("nodot", null));

        final List<ObterexError> errors = new ArrayList<>();
        ObterexCallback callback = new ObterexCallback() {
            @Override
            public void onSuccess(Bundle result) {
            }

            @Override
            public void onError(ObterexError error) {
                errors.add(error);
            }
        };
        // With a callback, an unknown module and an unknown method each report ReflectionError.
        // They are checked straight after the calls with no await, so the errors arrive
        // synchronously.
        ObterexSdk.callApi("Nope.login", new Bundle(), callback);
        ObterexSdk.callApi("Bi.noSuchMethod", new Bundle(), callback);
        assertEquals(2, errors.size());
        assertEquals(ObterexError.ReflectionError, errors.get(0));
        assertEquals(ObterexError.ReflectionError, errors.get(1));
    }

    @Test
    public void languageVersionPermissionsAndNames() throws Exception {
        HashMap<String, String> permissions = new HashMap<>();
        permissions.put(Manifest.permission.CAMERA, "camera");
        ObterexSdk.setExtraPermission(activity, permissions);
        assertEquals("success", installAndWait());
        // The extra permission set before install is requested during install, since it is the
        // last permission the activity asked for.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ObterexSdk.setGameLanguage(ObterexSdk.ObterexLanguage.French);
        // setGameLanguage() changes both the activity's resource locale and the public language
        // code field.
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals("fr", ObterexSdk.gameLanguageCode);

        assertEquals("Obterex SDK for Android 3.1.3", ObterexSdk.getVersionInfo(activity));
        assertEquals("3.1.3", ObterexSdk.getSdkVersion());
    }
}
