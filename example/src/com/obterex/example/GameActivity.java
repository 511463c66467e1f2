/*
 * Example game Activity: the host's part of using the SDK. It installs the SDK, forwards its
 * lifecycle, opens the login window once installed, and reports the signed-in user to the SDK.
 * The launcher (ExampleDemo) sets SETTINGS to point the SDK at the stand-in server and reads the
 * public fields to print what happened.
 */
package com.obterex.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obterex.sdk.ObterexCallback;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdk;

import java.util.Map;

public class GameActivity extends Activity {
    public static String gameId = "game";
    public static String gameKey = "key";
    /** Endpoint overrides for install(); null keeps the SDK's defaults. */
    public static Map<String, String> settings;

    /** What happened, for the launcher: "success" or an error name; the signed-in fpid. */
    public static volatile String installResult;
    public static volatile String loginResult;
    public static volatile String fpid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ObterexSdk.onCreate(this, savedInstanceState);
        ObterexSdk.install(this, gameId, gameKey, settings, new ObterexSdk.OnInstallSdkListener() {
            @Override
            public void onSuccess() {
                installResult = "success";
                ObterexSdk.callApi("Account.login", new Bundle(), new ObterexCallback() {
                    @Override
                    public void onSuccess(Bundle result) {
                        fpid = result.getString("fpid");
                        loginResult = "success";
                        ObterexSdk.logUserLogin(fpid);
                        ObterexSdk.startGameServer();
                    }

                    @Override
                    public void onError(ObterexError error) {
                        loginResult = String.valueOf(error);
                    }
                });
            }

            @Override
            public void onError(ObterexError error) {
                installResult = String.valueOf(error);
            }
        });
    }

    @Override protected void onStart() { super.onStart(); ObterexSdk.onStart(this); }
    @Override protected void onResume() { super.onResume(); ObterexSdk.onResume(this); }
    @Override protected void onPause() { ObterexSdk.onPause(this); super.onPause(); }
    @Override protected void onStop() { ObterexSdk.onStop(this); super.onStop(); }
    @Override protected void onDestroy() { ObterexSdk.onDestroy(this); super.onDestroy(); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ObterexSdk.onActivityResult(this, requestCode, resultCode, data);
    }
}
