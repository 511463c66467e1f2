/*
 * Example launcher, run by `mvn -q test -Pexample` (its name doesn't end in Test, so `mvn test`
 * skips it). Under Robolectric it starts the stand-in server, runs GameActivity through create,
 * start and resume, taps the guest button of the login window (the user's part), waits for the
 * session_start event, pauses and stops the Activity, and prints what the SDK did and what the
 * BI and RUM log stand-ins received. INTERNET stays ungranted, so Adjust sends nothing.
 */
package com.obterex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.obterex.sdk.ObterexSdk;
import com.obterex.stubs.StubServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExampleDemo {

    @Test
    public void run() throws Exception {
        StubServer stub = StubServer.start(GameActivity.gameId, GameActivity.gameKey);
        try {
            // The device id that the guest sign-in's guid is made from.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
            GameActivity.settings = stub.sdkSettings();
            ActivityController<GameActivity> game =
                    Robolectric.buildActivity(GameActivity.class).create().start().resume();

            await("install and the login window", () -> GameActivity.installResult != null
                    && (!"success".equals(GameActivity.installResult) || ShadowDialog.getLatestDialog() != null));
            Dialog dialog = ShadowDialog.getLatestDialog();
            int guestId = game.get().getResources().getIdentifier(
                    "fp__account_express_login_button", "id", game.get().getPackageName());
            View guest = dialog == null ? null : dialog.findViewById(guestId);
            String window = dialog == null ? "none" : guest != null ? "main login window" : "another dialog";
            if (guest != null) {
                guest.performClick();   // the user taps "guest"; the stand-in passport signs the device in
                await("sign-in and session_start", () -> GameActivity.loginResult != null
                        && (GameActivity.fpid == null || has(stub.received("bi"), "session_start")));
            }
            game.pause().stop();
            await("the lines sent on stop", () -> has(stub.received("bi"), "session_end")
                    && has(stub.received("rum"), "app_background"));

            System.out.println("\n=== Obterex SDK example ===");
            System.out.println("install result : " + GameActivity.installResult);
            System.out.println("enabled modules: bi=" + ObterexSdk.isModuleEnabled("bi")
                    + " rum=" + ObterexSdk.isModuleEnabled("rum")
                    + " account=" + ObterexSdk.isModuleEnabled("account")
                    + " marketing=" + ObterexSdk.isModuleEnabled("marketing"));
            System.out.println("window shown   : " + window);
            System.out.println("login          : " + GameActivity.loginResult + ", fpid=" + GameActivity.fpid);
            print("BI", stub.received("bi"));
            print("RUM", stub.received("rum"));
        } finally {
            stub.stop();
        }
    }

    private static boolean has(List<String> lines, String event) throws Exception {
        for (String line : lines) {
            if (event.equals(new JSONObject(line).optString("event"))) return true;
        }
        return false;
    }

    /** Each line as its event name and a few fields. */
    private static void print(String log, List<String> lines) throws Exception {
        System.out.println(log + " log stand-in received " + lines.size() + " line(s):");
        for (String line : lines) {
            JSONObject e = new JSONObject(line);
            JSONObject p = e.optJSONObject("properties");
            StringBuilder sb = new StringBuilder(String.format("  %-18s", e.optString("event")));
            for (String k : new String[] {"app_id", "user_id", "session_id"}) {
                if (e.has(k)) sb.append(' ').append(k).append('=').append(e.get(k));
            }
            for (String k : new String[] {"service_name", "http_status", "session_length"}) {
                if (p != null && p.has(k)) sb.append(' ').append(k).append('=').append(p.get(k));
            }
            System.out.println(sb);
        }
    }

    /** Lets the main looper deliver (idle, short sleep) until the condition holds or 15 s pass. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        boolean met;
        while (!(met = condition.call()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!met) System.out.println("(gave up waiting for " + what + ")");
    }
}
