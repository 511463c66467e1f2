/*
 * Tests the SDK's real-user-monitoring path end to end under Robolectric against the stub server,
 * asserting on the raw RUM lines that the stub's /log/rum handler has accepted. Each test installs
 * the SDK with the stub's config and then triggers one of four things: lifecycle callbacks,
 * passport requests, a connectivity broadcast or an uncaught exception. It then polls until the
 * expected events arrive. Edits to stub.config() must come before the install they should affect,
 * because the stub serializes that live object only when the SDK asks for its config.
 */
package com.obterex.sdk.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.RequestHelper;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ObterexRumTest extends SdkTestSupport {

    @Test
    public void foregroundAndBackgroundAreBatchedSavedOnPauseAndFlushedOnStop() throws Exception {
        // The threshold of 3 is read at install, so it must be set before installAndWait.
        stub.config().getJSONObject("rum").put("cache_threshold", 3);
        assertEquals("success", installAndWait());
        ObterexSdk.onResume(activity);
        ObterexSdk.onPause(activity);
        // The empty default makes a missing entry split into one element, so a length of 2 means
        // two stored lines: the foreground event and the background event.
        assertEquals(2, LocalStorageUtils.retrieve("Rum", "").split("\n").length);
        assertTrue(stub.received("rum").isEmpty());

        ObterexSdk.onResume(activity);
        assertNull(LocalStorageUtils.retrieve("Rum", null));
        // 3 is the two events restored from storage plus the new foreground event, which together
        // reach the threshold of 3.
        await(() -> stub.received("rum").size() == 3);
        JSONObject foreground = awaitEvent("rum", "app_foreground");
        assertEquals("obterex_demo_rum", foreground.getString("app_id"));

        ObterexSdk.onPause(activity);
        ObterexSdk.onResume(activity);
        ObterexSdk.onStop(activity);
        // 5 is the earlier 3 plus the background and foreground events added since. Those two are
        // below the threshold, so only the stop can have sent them.
        await(() -> stub.received("rum").size() == 5);
        // A later flush sends only what came after the last one.
        ObterexSdk.onResume(activity);
        ObterexSdk.onStop(activity);
        awaitRequests();
        // One foreground event was added after the previous flush, so a total of 6 shows nothing
        // was sent twice.
        assertEquals(6, stub.received("rum").size());
    }

    @Test
    public void eachPassportRequestIsTracedWithItsOutcome() throws Exception {
        assertEquals("success", installAndWait());
        final List<Object> results = new ArrayList<>();
        RequestHelper.OnRequestListener listener = new RequestHelper.OnRequestListener() {
            @Override
            public void onSuccess(JSONObject response) {
                results.add(response);
            }

            @Override
            public void onError(ObterexError error) {
                results.add(error);
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("method", "express_signin");
        // Only the method is given. The trace is expected to carry a guid as the target user,
        // which the SDK supplies for express sign-in.
        RequestHelper.request(params, listener);
        JSONObject traced = awaitEvent("rum", "service_monitorin").getJSONObject("properties");
        assertEquals("express_signin", traced.getString("service_name"));
        assertEquals("success", traced.getString("http_status"));
        // The traced URL is the passport client endpoint that sdkSettings builds from the stub's
        // base URL.
        assertEquals(stub.baseUrl() + "/passport", traced.getString("http_url"));
        assertTrue(traced.getString("target_user_id").contains("guid"));
        // The answer's size in bytes, not its number of keys.
        assertTrue(traced.getInt("response_size") > 20);

        Map<String, String> down = new HashMap<>();
        // Points the client endpoint at port 1 on loopback, so the next request cannot connect and
        // must come back through onError.
        down.put(RuntimeConstantsUtils.KEY_PASSPORT_CLIENT_ENDPOINT, "http://127.0.0.1:1/passport");
        RuntimeConstantsUtils.update(down);
        Map<String, String> register = new HashMap<>();
        register.put("method", "register");
        register.put("password", "secret1");
        RequestHelper.request(register, listener);
        await(() -> events("rum", "service_monitorin").size() == 2);
        JSONObject failed = events("rum", "service_monitorin").get(1).getJSONObject("properties");
        assertEquals("failure", failed.getString("http_status"));
        // The traced target user must not include the password sent with the register request.
        assertTrue(!failed.getString("target_user_id").contains("secret1"));
        // Index 1 is the outcome of the register request; index 0 holds the earlier express_signin
        // response.
        assertEquals(ObterexError.FailedToConnectToAccountServer, results.get(1));
    }

    @Test
    public void networkSwitchIsTraced() throws Exception {
        assertEquals("success", installAndWait());
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Robolectric delivers this broadcast to registered receivers, which lets the SDK compare
        // the new active network with the one it held before.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        JSONObject properties = awaitEvent("rum", "network_switch").getJSONObject("properties");
        assertEquals("mobile", properties.getString("source_state"));
        assertEquals("wifi", properties.getString("current_state"));
    }

    @Test
    public void crashIsWrittenAndSentAtNextLaunchWhateverTheSampling() throws Exception {
        assertEquals("success", installAndWait());
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        // The uncaught-exception handler runs on the dying thread, so joining it ensures the crash
        // file has been written before it is counted.
        crashing.join();
        assertEquals(1, SystemUtil.getCrashFileList(activity).size());

        relaunch();
        // Clearing the results lets the wait below see only this launch's install outcome.
        installResults.clear();
        // A default sampling of 0 should drop ordinary events, so the crash still arriving shows
        // crashes bypass sampling.
        stub.config().getJSONObject("rum").put("sampling", new JSONObject("{\"default\":0}"));
        // A different config version, so that this launch loads the changed config.
        Map<String, String> settings = stub.sdkSettings();
        settings.put(RuntimeConstantsUtils.KEY_CONFIG_VERSION, "3.0");
        install(settings);
        await(() -> !installResults.isEmpty());
        ObterexSdk.onResume(activity);

        JSONObject crash = awaitEvent("rum", "app_crash_event").getJSONObject("properties");
        assertEquals("java.lang.IllegalStateException", crash.getString("exception"));
        assertEquals("boom", crash.getString("message"));
        // The crash file is removed once its event has been sent, so it is not reported again at
        // the next launch.
        assertTrue(SystemUtil.getCrashFileList(activity).isEmpty());
        // The absence of an event cannot be awaited, so the test sleeps first to give any
        // sampled-out foreground event time to arrive.
        Thread.sleep(300);
        await(() -> true);
        assertTrue(events("rum", "app_foreground").isEmpty());
        // A crash the game reports itself is traced the same way.
        HashMap<String, Object> reported = new HashMap<>();
        reported.put("exception", "reported");
        // Passing a map straight to appCrashEvent should add a second crash event, the same as a
        // caught crash.
        ObterexRum.getInstance().appCrashEvent(reported);
        await(() -> events("rum", "app_crash_event").size() == 2);
    }
}
