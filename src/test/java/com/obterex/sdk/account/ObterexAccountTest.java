/*
 * Drives the account login and bind windows under Robolectric: each test installs the SDK against
 * the test server, opens a window through ObterexSdk.callApi, taps its views by resource name and
 * reads what the game callback received. The callback appends the returned fpid or the
 * ObterexError to results, and tapAndWait blocks until that list grows, then returns the first new
 * entry. The WindowManager singleton keeps built windows, so setup closes them and logs out, and
 * rebuildWindows empties that cache when a test needs a window built from new config or type
 * lists.
 */
package com.obterex.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.SdkTestSupport;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.ResourceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ObterexAccountTest extends SdkTestSupport {

    /**
     * Resource entry names of the login window's buttons; view() turns them into ids with
     * ResourceUtils.getId only when a test runs, so a renamed layout entry shows up as a test
     * failure, not a compile error.
     */
    private static final String GUEST = "fp__account_express_login_button";
    private static final String FB_LARGE = "fp__account_fb_large_login_button";
    private static final String FB_SMALL = "fp__account_fb_small_login_button";
    private static final String GP_SMALL = "fp__account_gp_small_login_button";
    private static final String GP_LARGE = "fp__account_gp_large_login_button";
    private static final String PLAY_WITH = "fp__account_social_play_with";

    /** What the game's callback got: the fpid of each success, or the error. */
    private final List<Object> results = new ArrayList<>();
    /**
     * Passed to each callApi in this class; onSuccess keeps only the fpid string from the result
     * Bundle, so tests compare fpids and ObterexError constants with assertEquals.
     */
    private final ObterexCallback callback = new ObterexCallback() {
        @Override
        public void onSuccess(Bundle result) {
            results.add(result.getString("fpid"));
        }

        @Override
        public void onError(ObterexError error) {
            results.add(error);
        }
    };

    /**
     * Runs before each test so it starts signed out with no window open, whatever the previous
     * test left behind.
     */
    @Before
    public void closeWindowsAndLogOut() {
        WindowManager.getInstance().closeAll();
        ObterexAccount.getInstance().logout();
    }

    @After // the dialog must go before Robolectric resets the looper it was shown on
    public void closeWindows() {
        WindowManager.getInstance().closeAll();
    }

    /**
     * Guest login shows only the express button and the email area while no social type is set.
     * The fpid it gives is stored under created_ts, the session key never appears in the log, and
     * the passport request is traced as a rum service_monitorin event. After relaunch the same tap
     * gives the same fpid.
     */
    @Test
    public void guestLoginGivesAnFpidAndTheSameOneOnTheNextLaunch() throws Exception {
        startGame();
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        assertTrue(dialog().isShowing());
        assertTrue(visible(GUEST));
        assertTrue(visible("email_layout"));
        for (String social : Arrays.asList(FB_LARGE, GP_LARGE, FB_SMALL, GP_SMALL, PLAY_WITH)) {
            assertFalse(social, visible(social)); // no social type set
        }
        String fpid = (String) tapAndWait(GUEST);
        assertFalse(dialog().isShowing());
        // Read after login, so the log scan below looks for the key the current session actually
        // holds.
        String sessionKey = ObterexAccount.getInstance().getSession().getSessionKey();
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.contains(sessionKey));
        }
        // The stored created_ts value is a JSON object whose fpid field must equal the one the
        // callback got.
        assertEquals(fpid, new JSONObject(LocalStorageUtils.retrieve("created_ts", null)).getString("fpid"));
        JSONObject trace = awaitEvent("rum", "service_monitorin").getJSONObject("properties");
        assertEquals("express_signin", trace.getString("service_name"));
        assertEquals(stub.baseUrl() + "/passport", trace.getString("http_url"));

        // relaunch keeps local storage, so the second guest login must give back the stored fpid;
        // installResults is emptied so the next startGame's result is not mixed with the first
        // install's.
        relaunch();
        installResults.clear();
        startGame();
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        assertEquals(fpid, tapAndWait(GUEST));
    }

    /**
     * Registers by email, signs in with the right password (same fpid) and a wrong one, which
     * gives AccountWrongPassword, shows that error's message as a toast and leaves the dialog
     * open. Three passport requests are made in all: one register and two signins.
     */
    @Test
    public void registerThenSignInByEmailAndAWrongPasswordFails() throws Exception {
        startGame();
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        tap("fp__account_register_clickable");
        fill("ann@example.com", "secret1", "secret1");
        String fpid = (String) tapAndWait("fp__account_register_button");

        assertEquals(fpid, emailSignIn("secret1"));
        assertEquals(ObterexError.AccountWrongPassword, emailSignIn("wrong-pass"));
        assertEquals(ObterexError.AccountWrongPassword.getErrorMsg(), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());

        // Each passport request is traced under its method, without the password.
        await(() -> events("rum", "service_monitorin").size() == 3);
        // Events can arrive in any order, so service names are sorted before comparing with
        // ["register", "signin", "signin"].
        List<String> services = new ArrayList<>();
        for (JSONObject event : events("rum", "service_monitorin")) {
            services.add(event.getJSONObject("properties").getString("service_name"));
        }
        Collections.sort(services);
        assertEquals(Arrays.asList("register", "signin", "signin"), services);
        // Every raw line the stub got on the rum path is scanned, so neither password may appear
        // in any field, not only service_name.
        for (String line : stub.received("rum")) {
            assertFalse(line, line.contains("secret1") || line.contains("wrong-pass"));
        }
    }

    /**
     * Config hides guest and email; with the type list ["facebook"] only the large Facebook button
     * shows. With two types the layout switches to the small buttons plus the play-with label, and
     * the small Facebook button reaches the same account.
     */
    @Test
    public void configFlagsAndTypeListDecideTheButtonsAndFacebookSignsIn() throws Exception {
        // The stub's config is edited before startGame so that install sees it.
        stub.config().getJSONObject("account").put("show_guest", false).put("show_email", false);
        ObterexSdk.setTypeList(Collections.singletonList("facebook"));
        startGame();
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        assertFalse(visible(GUEST));
        assertFalse(visible("email_layout"));
        assertTrue(visible(FB_LARGE));
        for (String hidden : Arrays.asList(GP_LARGE, FB_SMALL, GP_SMALL, PLAY_WITH)) {
            assertFalse(hidden, visible(hidden));
        }
        String fpid = (String) tapAndWait(FB_LARGE);

        // The window reads the list when built: build it again, as on the next launch.
        ObterexSdk.setTypeList(Arrays.asList("facebook", "googleplus"));
        rebuildWindows();
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        for (String shown : Arrays.asList(FB_SMALL, GP_SMALL, PLAY_WITH)) {
            assertTrue(shown, visible(shown));
        }
        assertFalse(visible(FB_LARGE));
        assertFalse(visible(GP_LARGE));
        assertEquals(fpid, tapAndWait(FB_SMALL));
    }

    /**
     * Binds a guest account: the fpid label fills the {} in fp__account_obterex_id, Google stays
     * hidden as only facebook is listed, and binding Facebook returns the same fpid. Then the
     * email form rejects each bad entry with its own toast, and only the valid submission makes a
     * passport request.
     */
    @Test
    public void bindWindowBindsFacebookThenEmailOnceTheFormIsValid() throws Exception {
        ObterexSdk.setTypeList(Collections.singletonList("facebook"));
        startGame();
        String fpid = guestLogin();
        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        String label = activity.getString(ResourceUtils.getStringId(activity, "fp__account_obterex_id"));
        assertEquals(label.replace("{}", fpid), ((TextView) view("fp__account_fpid")).getText().toString());
        assertFalse(visible("fp__account_bind_gp_large_button"));
        assertEquals(fpid, tapAndWait("fp__account_bind_fb_large_button"));
        // Bound: Facebook sign-in now reaches the guest account.
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        assertEquals(fpid, tapAndWait(FB_LARGE));

        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        tap("fp__account_bind_email_clickable");
        // Each row holds email, password, confirmation and the string resource expected as the
        // toast: an empty email, one with no domain, a five-character password below the minimum
        // length (six-character secret1 passes), and a confirmation that differs.
        String[][] badForms = {
            {"", "secret1", "secret1", "fp__account_error_invalid_email"},
            {"bob@", "secret1", "secret1", "fp__account_error_invalid_email"},
            {"bob@example.com", "abcde", "abcde", "fp__account_error_min_password_len"},
            {"bob@example.com", "secret1", "secret2", "fp__account_error_password_not_match"},
        };
        // Passport requests so far; the count after the loop proves the four bad forms sent
        // nothing and the good one sent exactly one.
        int passportCalls = Collections.frequency(stub.paths(), "/passport");
        for (String[] form : badForms) {
            fill(form[0], form[1], form[2]);
            // Reset before each tap so getTextOfLatestToast reads this row's toast, not the
            // previous row's.
            ShadowToast.reset();
            tap("fp__account_bind_with_email_button");
            assertEquals(activity.getString(ResourceUtils.getStringId(activity, form[3])),
                    ShadowToast.getTextOfLatestToast());
        }
        fill("bob@example.com", "secret1", "secret1");
        assertEquals(fpid, tapAndWait("fp__account_bind_with_email_button"));
        assertEquals(passportCalls + 1, Collections.frequency(stub.paths(), "/passport"));

        // Now an email account: no "bind with email" link any more.
        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        assertFalse(visible("fp__account_bind_email_clickable"));
    }

    /**
     * Switch account from the bind window logs out and returns to the main login window, after
     * which bind answers AccountInvalidSession. Once a new email user signs in, the bind window
     * shows that user's fpid, also when rebuilt for a new activity with a new label view.
     */
    @Test
    public void switchAccountLogsOutToTheMainLoginWindow() throws Exception {
        startGame();
        guestLogin();
        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        tap("fp__account_switch_account_button");
        tap("fp__account_confirm_switch_button");
        assertTrue(dialog().isShowing());
        assertTrue(visible(GUEST));
        assertNull(ObterexAccount.getInstance().getSession());
        // Emptied so the single entry expected below is the bind error alone.
        results.clear();
        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        assertEquals(Collections.singletonList(ObterexError.AccountInvalidSession), results);

        // Signed in as another user, the bind window shown again carries that user's fpid.
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        tap("fp__account_register_clickable");
        fill("cy@example.com", "secret1", "secret1");
        String other = (String) tapAndWait("fp__account_register_button");
        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        // Kept so the window built for the new activity can be shown to hold a different label
        // view.
        View label = view("fp__account_fpid");
        assertTrue(((TextView) label).getText().toString().contains(other));

        // In another activity (as after a rotation) the window is made anew from it.
        WindowManager.getInstance().closeAll();
        // A new activity; onResume passes it to the SDK so the next window is built on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ObterexSdk.onResume(activity);
        ObterexSdk.callApi("Account.bind", new Bundle(), callback);
        assertNotSame(label, view("fp__account_fpid"));
        assertTrue(((TextView) view("fp__account_fpid")).getText().toString().contains(other));
    }

    /**
     * Fails the test unless install succeeds, then drops cached windows so they are built from
     * this install's config and type list.
     */
    private void startGame() throws Exception {
        assertEquals("success", installAndWait());
        rebuildWindows();
    }

    /** Windows are kept by the singleton: drop them, as in a new process. */
    private void rebuildWindows() throws Exception {
        // Reaches the private windows map by reflection; if the field is renamed, getDeclaredField
        // throws NoSuchFieldException and every test that calls startGame fails.
        Field windows = WindowManager.class.getDeclaredField("windows");
        windows.setAccessible(true);
        ((Map<?, ?>) windows.get(WindowManager.getInstance())).clear();
    }

    private String guestLogin() {
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        return (String) tapAndWait(GUEST);
    }

    /**
     * Opens the login window, switches to the email sign-in form and submits the registered
     * address with the given password; returns the fpid or the ObterexError.
     */
    private Object emailSignIn(String password) {
        ObterexSdk.callApi("Account.login", new Bundle(), callback);
        tap("fp__account_email_login_clickable");
        fill("ann@example.com", password);
        return tapAndWait("fp__account_email_login_button");
    }

    /** Types the email, the password and, when given, the confirmation into the shown form. */
    private void fill(String... texts) {
        // Field ids in form order; at most three texts fit, and passing two leaves the
        // confirmation untouched, which suits forms with no confirmation field.
        String[] ids = {
            "fp__account_email_field", "fp__account_password_field", "fp__account_confirm_password_field"};
        for (int i = 0; i < texts.length; i++) {
            ((EditText) view(ids[i])).setText(texts[i]);
        }
    }

    /**
     * The most recently shown dialog; every view lookup in these tests goes through it.
     */
    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private View view(String id) {
        // If the named view is not in the dialog, findViewById returns null and the caller fails
        // with a NullPointerException.
        return dialog().findViewById(ResourceUtils.getId(activity, id));
    }

    private boolean visible(String id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void tap(String id) {
        // performClick returns false when the view has no click listener, so this catches taps on
        // views that do nothing; the id is the failure message.
        assertTrue(id, view(id).performClick());
    }

    /** Taps and returns what the callback gets next: the fpid, or the error. */
    private Object tapAndWait(String id) {
        // Index where the next callback's result will land; returning that entry rather than the
        // last one keeps a later callback from replacing it.
        int before = results.size();
        tap(id);
        await(() -> results.size() > before);
        return results.get(before);
    }
}
