package com.obterex.sdk.account;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.views.WindowId;
import com.obterex.sdk.account.views.WindowManager;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account module: shows the login and bind windows, signs in, registers and binds through the
 * passport, and keeps the resulting session. The game reaches it through
 * ObterexSdk.callApi("Account.login" / "Account.bind", bundle, callback).
 */
public class ObterexAccount extends BaseModule {
    private static final ObterexAccount instance;

    public boolean showGuest = true, showEmail = true;

    private ObterexSession session;
    private ObterexCallback callback;

    static {
        // Created eagerly when the class loads; getInstance never returns null.
        instance = new ObterexAccount();
    }

    public static ObterexAccount getInstance() {
        return instance;
    }

    @Override
    public void initialize(JSONObject cfg) {
        showGuest = cfg.optBoolean("show_guest", true);
        showEmail = cfg.optBoolean("show_email", true);
        moduleConfig = cfg;
        moduleInitialized = true;
    }

    /**
     * Opens the main login window; the callback gets the session once a sign-in succeeds.
     */
    public void login(Bundle params, ObterexCallback callback) {
        this.callback = callback;
        showWindow(WindowId.MainLogin);
    }

    /**
     * Opens the bind window for the current session; without a session the callback gets
     * AccountInvalidSession.
     */
    public void bind(Bundle params, ObterexCallback callback) {
        this.callback = callback;
        if (session == null) {
            if (callback != null) {
                callback.onError(ObterexError.AccountInvalidSession);
            }
            return;
        }
        showWindow(WindowId.BindAccount);
    }

    /**
     * Express (guest) or social sign-in.
     */
    public void login(ObterexAccountType type) {
        Map<String, String> params = new LinkedHashMap<>();
        if (type == ObterexAccountType.Express) {
            params.put("method", "express_signin");
        } else {
            params.put("method", "social_signin");
            params.put("social_type", type.getName());
            params.put("social_id", socialId(type));
        }
        request(params, type, true);
    }

    /**
     * Email sign-in with the "email" and "password" of data.
     */
    public void login(ObterexAccountType type, Map<String, String> data) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("method", "signin");
        params.put("email", data.get("email"));
        params.put("password", data.get("password"));
        request(params, type, true);
    }

    /**
     * Registers an email account with the "email" and "password" of data, and signs in to it.
     */
    public void register(Map<String, String> data) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("method", "register");
        params.put("email", data.get("email"));
        params.put("password", data.get("password"));
        request(params, ObterexAccountType.Email, true);
    }

    /**
     * Binds the current session to a social account of this device.
     */
    public void bind(ObterexAccountType type) {
        Map<String, String> typeParams = new LinkedHashMap<>();
        typeParams.put("social_id", socialId(type));
        sendBind(type, typeParams);
    }

    /**
     * Binds the current session to the "email" and "password" of data.
     */
    public void bind(ObterexAccountType type, Map<String, String> data) {
        Map<String, String> typeParams = new LinkedHashMap<>();
        typeParams.put("email", data.get("email"));
        typeParams.put("password", data.get("password"));
        sendBind(type, typeParams);
    }

    public ObterexSession getSession() {
        return session;
    }

    public void logout() {
        session = null;
    }

    private void sendBind(ObterexAccountType type, Map<String, String> typeParams) {
        if (session == null) {
            fail(ObterexError.AccountInvalidSession);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("method", "bind");
        params.put("fpid", session.getFpid());
        params.put("session_key", session.getSessionKey());
        params.put("bind_type", type.getName());
        params.putAll(typeParams);
        request(params, type, false);
    }

    /**
     * Sends a passport request whose answer is a session of the given type. A sign-in also stores
     * the account's creation time.
     */
    private void request(
            Map<String, String> params, final ObterexAccountType type, final boolean signIn) {
        RequestHelper.request(
                params,
                new RequestHelper.OnRequestListener() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        ObterexSession newSession;
                        try {
                            newSession =
                                    new ObterexSession(
                                            data.getString("fpid"),
                                            data.getString("session_key"),
                                            type);
                            if (signIn) {
                                saveCreatedTs(newSession.getFpid(), data.getString("created_ts"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            fail(ObterexError.FailedToParseAccountResponse);
                            return;
                        }
                        session = newSession;
                        WindowManager.getInstance().closeAll();
                        if (callback != null) {
                            Bundle result = new Bundle();
                            result.putString("fpid", session.getFpid());
                            result.putString("session_key", session.getSessionKey());
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(ObterexError error) {
                        fail(error);
                    }
                });
    }

    /**
     * Stores {"fpid", "created_ts"} under the key that BiBaseEvent and ObterexBi read, and gives
     * the current user its creation time.
     */
    private void saveCreatedTs(String fpid, String createdTs) {
        Map<String, String> createdInfo = new LinkedHashMap<>();
        createdInfo.put("fpid", fpid);
        createdInfo.put("created_ts", createdTs);
        LocalStorageUtils.save("created_ts", new JSONObject(createdInfo).toString());

        UserInfo user = ContextUtils.getCurrentUser();
        if (user != null) {
            user.setUidCreateTs(createdTs);
        }
    }

    private void fail(ObterexError error) {
        Toast.makeText(ContextUtils.getCurrentActivity(), error.getErrorMsg(), Toast.LENGTH_SHORT)
                .show();
        if (callback != null) {
            callback.onError(error);
        }
    }

    private void showWindow(final WindowId id) {
        Activity activity = ContextUtils.getCurrentActivity();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        WindowManager.getInstance().showWindow(id);
                    }
                });
    }

    /**
     * No social SDK is part of this library, so a social account is identified by a stable id of
     * this device for that account type.
     */
    private String socialId(ObterexAccountType type) {
        return DeviceUtils.md5(
                DeviceUtils.getAndroidId(ContextUtils.getCurrentActivity()) + ":" + type.getName());
    }
}
