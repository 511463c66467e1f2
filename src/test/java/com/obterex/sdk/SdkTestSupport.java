/*
 * Base class for the SDK tests under Robolectric. Before each test it resets the SDK's statics
 * through reflection, starts a stub server, builds an activity and injects a Volley queue whose
 * request events are counted. Helpers install against the stub, poll the main looper until a
 * condition holds, and read the events the stub received. After each test it waits for the counted
 * requests to drain before stopping the queue and the server.
 */
package com.obterex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.internal.EnabledModules;
import com.obterex.sdk.internal.JobQueue;
import com.obterex.sdk.rum.NetworkChangeReceiver;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;
import com.obterex.stubs.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Shared set-up: a game Activity, the stand-in server, and the SDK's static state put back to a
 * fresh launch before each test (the SDK keeps its state in statics, which outlive a test).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {

    protected static final String GAME_ID = "game";
    protected static final String GAME_KEY = "key";

    protected StubServer stub;
    protected Activity activity;
    /** What the install listener was told: "success" or an ObterexError. */
    protected final List<Object> installResults = new ArrayList<>();
    private RequestQueue requestQueue;
    /**
     * Incremented when a request is queued and decremented when it finishes, so zero means nothing
     * is pending. Only requests on this queue are counted, which is why it replaces the SDK's own
     * queue.
     */
    private final AtomicInteger requestsInFlight = new AtomicInteger();

    @Before
    public void setUpSdk() throws Exception {
        // Statics left by the previous test are cleared before anything in this test installs.
        relaunch();
        stub = StubServer.start(GAME_ID, GAME_KEY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID makes anything the SDK derives from it the same on every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60789");
        requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requestsInFlight.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                requestsInFlight.decrementAndGet();
            }
        });
        // NetworkUtils builds a queue only when its field is null, so after this injection every
        // SDK request goes through the counted queue.
        setStatic(NetworkUtils.class, "requestQueue", requestQueue);
    }

    /** This test's requests are answered here, so that none lands in the next test. */
    @After
    public void finishRequestsAndStopStub() {
        awaitRequests();
        // The queue is stopped only after awaitRequests(), so no late response reaches the next
        // test's state.
        requestQueue.stop();
        stub.stop();
    }

    /** Waits until every request sent so far has been answered and its answer delivered. */
    protected void awaitRequests() {
        await(() -> requestsInFlight.get() == 0);
    }

    /** Puts the SDK's static state back to that of a new process; local storage stays. */
    protected static void relaunch() throws Exception {
        // These fields are private, which is why reflection is used. Each name must match a
        // declared field exactly, or getDeclaredField throws and set-up fails.
        setStatic(ObterexSdk.class, "sdkInstalled", false);
        setStatic(ObterexSdk.class, "sdkProInstalled", false);
        setStatic(ObterexSdk.class, "preConfig", null);
        setStatic(ObterexSdk.class, "extraPermission", null);
        setStatic(ObterexSdk.class, "createdActivities", 0);
        setStatic(ObterexSdk.class, "SocialTypeList", new ArrayList<String>());
        ObterexSdk.gameLanguageCode = null;
        ObterexSdk.marketingListener = null;
        // The queue instance is reused, so pending jobs are drained one by one rather than
        // replaced.
        JobQueue jobQueue = (JobQueue) getStatic(ObterexSdk.class, "jobQueue");
        while (jobQueue.poll() != null) {
            // drained
        }
        ((EnabledModules) getStatic(ObterexSdk.class, "enabledModules")).clear();
        ((Map<?, ?>) getStatic(ObterexSdk.class, "pendingModules")).clear();
        ContextUtils.setIsOffLineMode(false);
        ContextUtils.clearSessionId();
        ObterexBi.setIsSessionStarted(false);
        // The flag is declared on BaseModule, so the field is looked up on that class and not on
        // ObterexRum's own class.
        setField(ObterexRum.getInstance(), BaseModule.class, "moduleInitialized", false);
        setStatic(NetworkChangeReceiver.class, "receiver", null);
        setStatic(ObterexDBInstance.class, "INSTANCE", null);
        RuntimeConstantsUtils.setConfigEndpointBackup(null);
        RuntimeConstantsUtils.setUseBackup(false);
        SystemUtil.isNetWorkAvailable = true;
        // Only in-memory statics are reset; SharedPreferences are not cleared, so a relaunch still
        // sees stored timestamps and cached data.
        LogUtil.clearLogSet();
    }

    protected void install(Map<String, String> settings) {
        // onCreate() precedes install(), the order the lifecycle tests also follow.
        ObterexSdk.onCreate(activity, null);
        ObterexSdk.install(activity, GAME_ID, GAME_KEY, settings, listener());
    }

    protected ObterexSdk.OnInstallSdkListener listener() {
        return new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                installResults.add("success");
            }

            @Override
            public void onError(ObterexError error) {
                installResults.add(error);
            }
        };
    }

    /** Installs against the stand-in and waits for the listener. */
    protected Object installAndWait() {
        install(stub.sdkSettings());
        await(() -> !installResults.isEmpty());
        // Returns the first result only, so callers clear installResults between installs to avoid
        // reading a stale one.
        return installResults.get(0);
    }

    /** Lets the main looper deliver until the condition holds, or fails after ten seconds. */
    protected static void await(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            // Each pass idles the main looper so posted callbacks such as Volley's response
            // deliveries run, then sleeps 20 ms so worker threads can make progress.
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("condition not met in time");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The lines of one log stand-in ("bi" or "rum") whose event is the given name. */
    protected List<JSONObject> events(String log, String eventName) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String line : stub.received(log)) {
            JSONObject event = new JSONObject(line);
            // optString gives "" when a line has no event, so such lines never match a name.
            if (eventName.equals(event.optString("event"))) {
                found.add(event);
            }
        }
        return found;
    }

    protected JSONObject awaitEvent(String log, String eventName) throws Exception {
        await(() -> !events(log, eventName).isEmpty());
        // The earliest matching event is returned, in the order the stub received them.
        return events(log, eventName).get(0);
    }

    protected static Object getStatic(Class<?> clazz, String name) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        setField(null, clazz, name, value);
    }

    protected static void setField(Object target, Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
