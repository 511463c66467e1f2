/*
 * Checks the BI event pipeline end to end by reading back the events the test server received on
 * the bi path. Events come from ObterexSdk calls and ObterexBi.traceEvent. The tests cover session
 * start and end around login and logout, payment and custom events, the rule that core events need
 * a started session, batching by cache_threshold, saving the queue on pause, retrying a refused
 * batch, and offline rows in the local database sent once the network returns. Private queues are
 * read by reflection through getField.
 */
package com.obterex.sdk.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.bi.biException.UnRunSessionStartExcption;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ObterexBiTest extends SdkTestSupport {

    /**
     * Shared setup: install, log u1 in, then start the game server so a session is open for the
     * events each test sends.
     */
    private void loginAndStart() {
        assertEquals("success", installAndWait());
        ObterexSdk.logUserLogin("u1");
        ObterexSdk.startGameServer();
    }

    /**
     * User info given before login is carried into session_start: userLevel becomes level and
     * serverId becomes gameserver_id, alongside user_id, app_id and a session id with the a00game
     * prefix.
     */
    @Test
    public void sessionStartCarriesUserSessionAndLevel() throws Exception {
        assertEquals("success", installAndWait());
        Map<String, String> info = new HashMap<>();
        info.put("serverId", "s1");
        info.put("userLevel", "7");
        ObterexSdk.logUserInfoUpdate(info);
        ObterexSdk.logUserLogin("u1");
        ObterexSdk.startGameServer();

        JSONObject event = awaitEvent("bi", "session_start");
        assertEquals("u1", event.getString("user_id"));
        assertTrue(event.getString("session_id").startsWith("a00game"));
        assertEquals("obterex_demo", event.getString("app_id"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("7", properties.getString("level"));
        assertEquals("s1", properties.getString("gameserver_id"));
    }

    /**
     * After logout, events carry no user_id; a second login and start gives a second
     * session_start, for u2, and once outstanding requests are done there is exactly one
     * session_end.
     */
    @Test
    public void logoutEndsTheSessionAndForgetsTheUser() throws Exception {
        loginAndStart();
        ObterexSdk.logUserLogout();
        ObterexBi.getInstance().traceEvent("after_logout", null);
        assertFalse(awaitEvent("bi", "after_logout").has("user_id"));

        ObterexSdk.logUserLogin("u2");
        ObterexSdk.startGameServer();
        await(() -> events("bi", "session_start").size() == 2);
        // Waits for outstanding requests before counting, so a late extra session_end would still
        // be caught.
        awaitRequests();
        assertEquals(1, events("bi", "session_end").size());
        assertTrue(events("bi", "session_start").toString().contains("\"user_id\":\"u2\""));
    }

    /**
     * The successful logPayment becomes a payment event with amount 0.99 and orderId as
     * transaction_id; the one given an error object becomes payment_fail with error_original as
     * error. endGameServer sends session_end with session_length.
     */
    @Test
    public void kpiPaymentAndCustomEventsReachTheLogServer() throws Exception {
        loginAndStart();
        ObterexSdk.logNewUser("u1");
        JSONObject data = new JSONObject("{\"real_amount\":\"0.99\",\"real_currency\":\"USD\","
                + "\"virtual_currency\":\"gems\",\"payment_type\":\"play\",\"type\":\"iap\",\"orderId\":\"o-1\"}");
        ObterexSdk.logPayment("gem_100", "USD", "0.99", data, null);
        ObterexSdk.logPayment("gem_100", "USD", "0.99", data,
                new JSONObject("{\"type\":\"iap\",\"error_original\":\"declined\"}"));
        ObterexBi.getInstance().traceEvent("level_up", new JSONObject("{\"to_level\":8}"));
        ObterexSdk.endGameServer();

        awaitEvent("bi", "new_user");
        JSONObject payment = awaitEvent("bi", "payment").getJSONObject("properties");
        assertEquals("0.99", payment.getString("amount"));
        assertEquals("o-1", payment.getString("transaction_id"));
        assertEquals("declined", awaitEvent("bi", "payment_fail").getJSONObject("properties").getString("error"));
        assertEquals(8, awaitEvent("bi", "level_up").getJSONObject("properties").getInt("to_level"));
        assertTrue(awaitEvent("bi", "session_end").getJSONObject("properties").has("session_length"));
    }

    /**
     * Tracing session_start by hand before the game server starts throws
     * UnRunSessionStartExcption, while a non-core name such as tutorial is still sent.
     */
    @Test
    public void coreEventsNeedAStartedSession() {
        assertEquals("success", installAndWait());
        assertThrows(UnRunSessionStartExcption.class, () -> ObterexBi.getInstance().traceEvent("session_start", null));
        ObterexBi.getInstance().traceEvent("tutorial", null);
        await(() -> !events("bi", "tutorial").isEmpty());
    }

    /**
     * With cache_threshold 3, the first two events stay queued and the third sends the batch of
     * three lines. onPause saves the core queue under the Core key, onResume removes it, and
     * onStop sends session_start and session_end. A second start and stop brings the session_start
     * total to two, so the first session is not sent again.
     */
    @Test
    public void queueBatchesIsSavedOnPauseAndFlushedOnStop() throws Exception {
        stub.config().getJSONObject("bi").put("cache_threshold", 3);
        loginAndStart();
        ObterexBi.getInstance().traceEvent("a", null);
        ObterexBi.getInstance().traceEvent("b", null);
        assertTrue(stub.received("bi").isEmpty());
        ObterexBi.getInstance().traceEvent("c", null);
        await(() -> stub.received("bi").size() == 3);

        ObterexSdk.onPause(activity);
        // The core queue, saved while paused, includes the session_start from loginAndStart.
        assertTrue(LocalStorageUtils.retrieve("Core", "").contains("session_start"));
        ObterexSdk.onResume(activity);
        assertNull(LocalStorageUtils.retrieve("Core", null));
        ObterexSdk.onStop(activity);
        awaitEvent("bi", "session_start");
        awaitEvent("bi", "session_end");

        // The next start and stop send only their own session's lines.
        ObterexSdk.onStart(activity);
        ObterexSdk.onStop(activity);
        await(() -> events("bi", "session_end").size() == 2);
        awaitRequests();
        assertEquals(2, events("bi", "session_start").size());
    }

    /**
     * Changing the stub's bi_app_key after install makes the server refuse the send, and the event
     * goes back into customEventDeque; once the key is restored, Bi.flush delivers it.
     */
    @Test
    public void refusedBatchIsPutBackAndSentByTheNextFlush() throws Exception {
        assertEquals("success", installAndWait());
        JSONObject biConfig = stub.config().getJSONObject("bi");
        String appKey = biConfig.getString("bi_app_key");
        biConfig.put("bi_app_key", "changed");
        ObterexBi.getInstance().traceEvent("retry_me", null);
        // The private deque the refused event returns to; its size reaching one shows the put-back
        // ran.
        Deque<?> custom = (Deque<?>) getField(eventQueue(), "customEventDeque");
        await(() -> custom.size() == 1);
        assertTrue(stub.received("bi").isEmpty());

        biConfig.put("bi_app_key", appKey);
        ObterexSdk.callApi("Bi.flush", null);
        awaitEvent("bi", "retry_me");
    }

    /**
     * Installs offline with offline_timeout 30, so events go to the local database; a row dated 31
     * days back is beyond that and is dropped rather than sent. Login then sends the stored event
     * as u1 with install_ts from created_ts. Offline again, the next event is stored, and
     * netWorkChange(true) sends it.
     */
    @Test
    public void offlineEventsAreStoredThenSentWhenOnlineAndOldOnesPurged() throws Exception {
        stub.config().getJSONObject("bi").put("offline_timeout", 30);
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the SDK starts in offline mode.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        ObterexSdk.onCreate(activity, null);
        ObterexSdk.installOffLine(activity, GAME_ID, GAME_KEY, stub.sdkSettings(), listener(), stub.encryptedConfig());
        assertTrue(ObterexSdk.isSdkProInstalled());

        ObterexBi.getInstance().traceEvent("offline_one", null);
        BiBean old = new BiBean();
        old.setTag(".custom");
        // 31 days in milliseconds is 31 × 24 × 60 × 60 × 1000 = 2,678,400,000, above the int
        // maximum of 2,147,483,647, so the L keeps the product in long arithmetic.
        old.setTimeStamp(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        old.setFpid("u0");
        old.setBiJson("{\"event\":\"too_old\",\"properties\":{}}");
        ObterexDBInstance.getInstance().addBiBean(old);
        assertEquals(2, ObterexDBInstance.getInstance().getAllBiBeans().size());
        assertTrue(stub.received("bi").isEmpty());

        // Online again at login: stored events are sent with the user's created_ts, expired ones dropped.
        LocalStorageUtils.save("created_ts", "{\"fpid\":\"u1\",\"created_ts\":\"1700000000000\"}");
        // The static flag is set directly, with no network change call, so only the login below
        // starts the send.
        SystemUtil.isNetWorkAvailable = true;
        ObterexSdk.logUserLogin("u1");
        JSONObject sent = awaitEvent("bi", "offline_one");
        assertEquals("u1", sent.getString("user_id"));
        assertEquals("1700000000000", sent.getJSONObject("properties").getString("install_ts"));
        // Both rows leave the database, yet only offline_one is sent.
        await(() -> ObterexDBInstance.getInstance().getAllBiBeans().isEmpty());
        assertTrue(events("bi", "too_old").isEmpty());

        // Offline again, then the network comes back.
        SystemUtil.isNetWorkAvailable = false;
        ObterexBi.getInstance().traceEvent("offline_two", null);
        assertEquals(1, ObterexDBInstance.getInstance().getAllBiBeans().size());
        ObterexSdk.netWorkChange(true);
        assertEquals("u1", awaitEvent("bi", "offline_two").getString("user_id"));
    }

    /**
     * With cache_threshold 5, nothing reaches the threshold, and onPause writes the queued events
     * as two database rows. Login empties the database, and Bi.flush brings the received lines to
     * four with e3 only once, so events saved together are neither lost nor duplicated.
     */
    @Test
    public void eventsSavedTogetherOfflineAreAllResentAtTheNextLogin() throws Exception {
        stub.config().getJSONObject("bi").put("cache_threshold", 5);
        ObterexSdk.onCreate(activity, null);
        ObterexSdk.installOffLine(activity, GAME_ID, GAME_KEY, stub.sdkSettings(), listener(), stub.encryptedConfig());
        await(() -> !installResults.isEmpty());
        ObterexSdk.logNewUser("u1");
        ObterexBi.getInstance().traceEvent("e1", null);
        ObterexBi.getInstance().traceEvent("e2", null);
        ObterexBi.getInstance().traceEvent("e3", null);
        ObterexSdk.onPause(activity);
        assertEquals(2, ObterexDBInstance.getInstance().getAllBiBeans().size());

        ObterexSdk.logUserLogin("u1");
        await(() -> ObterexDBInstance.getInstance().getAllBiBeans().isEmpty());
        ObterexSdk.callApi("Bi.flush", null);
        await(() -> stub.received("bi").size() == 4);
        assertEquals(1, events("bi", "e3").size());
    }

    private static Object eventQueue() throws Exception {
        return getField(ObterexBi.getInstance(), "eventQueue");
    }

    /**
     * getDeclaredField looks only at the target's own class, so inherited fields cannot be read
     * this way.
     */
    private static Object getField(Object target, String name) throws Exception {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
