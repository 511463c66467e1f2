/*
 * Sends signed account requests and turns their JSON replies into listener callbacks, recording a
 * monitoring trace for each request. request first adds device and game fields to the caller's map
 * through buildBaseParameters. It then picks the server or client endpoint and builds an
 * ObterexJsonRequest whose two callbacks map the reply onto OnRequestListener. Finally it signs
 * the finished map with makeSignatureV3 and queues the request through NetworkUtils. Signing comes
 * after the base fields are added, so those fields are part of the signed text.
 */
package com.obterex.sdk.account;

import android.app.Activity;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.ObterexError;
import com.obterex.sdk.internal.ObterexJsonRequest;
import com.obterex.sdk.rum.ObterexRum;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestHelper {
  private static final String LOG_TAG = RequestHelper.class.getSimpleName();

  /**
   * Callbacks for one request. onSuccess receives the "data" object of a reply whose status is 1.
   * onError receives an ObterexError for any other status, for an unparseable reply or for a
   * connection failure.
   */
  public interface OnRequestListener {
    void onSuccess(JSONObject response);

    void onError(ObterexError error);
  }

  /**
   * Same as the three-argument form with isServer false, so the client endpoint is used.
   */
  public static void request(Map<String, String> parameters, OnRequestListener listener) {
    request(parameters, false, listener);
  }

  public static void request(
      Map<String, String> parameters, boolean isServer, final OnRequestListener listener) {
    // Changes the caller's map in place, so the map must be writable; the added keys go into both
    // the request body and the signature.
    buildBaseParameters(parameters);

    String requestUrl;

    if (isServer) {
      requestUrl = RuntimeConstantsUtils.getPassportServerEndpoint();
    } else {
      requestUrl = RuntimeConstantsUtils.getPassportClientEndpoint();
    }

    final String rumRequestEndpoint = requestUrl;

    Log.i(LOG_TAG, "Request URL: " + requestUrl);
    // Only the keys are logged, values may contain passwords
    Log.i(LOG_TAG, "Request parameters: " + parameters.keySet());

    // The trace service name is the "method" parameter when present, such as "express_signin", and
    // otherwise the fixed "passport-request".
    final String rumServiceName;
    if (parameters.containsKey("method")) {
      rumServiceName = parameters.get("method");
    } else {
      rumServiceName = "passport-request";
    }
    // The trace user field is the whole parameter map minus "password", in Map.toString form such
    // as "{method=x, game_id=7}".
    final String rumTargetUserId = withoutPassword(parameters).toString();
    final String rumRequestId = UUID.randomUUID().toString();
    // Start time for the duration, which both callbacks compute as the millisecond difference cast
    // to int.
    final long rumRequestTs = System.currentTimeMillis();

    ObterexJsonRequest jsonObjRequest =
        new ObterexJsonRequest(
            requestUrl,
            parameters,
            new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                try {
                  int status = response.getInt("status");

                  if (status == 1) {
                    // Only the status is logged: the answer carries the session key.
                    Log.i(LOG_TAG, "json request callback status = " + status);
                    // A reply without a "data" object throws JSONException here, which leads to
                    // FailedToParseAccountResponse.
                    listener.onSuccess(response.getJSONObject("data"));
                  } else {
                    int error = response.getInt("error");
                    listener.onError(ObterexError.fromCode(error));
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                  listener.onError(ObterexError.FailedToParseAccountResponse);
                } finally {
                  // Because this runs in finally, the trace says "success" even when status is not
                  // 1 or parsing threw; only a Volley error is traced as "failure".
                  long now = System.currentTimeMillis();
                  int duration = (int) (now - rumRequestTs);
                  // The size is the byte count of the reply's JSON text in the default charset.
                  int responseSize = response.toString().getBytes().length;

                  ObterexRum.getInstance()
                      .traceServiceMonitoring(
                          rumServiceName,
                          rumRequestEndpoint,
                          "success",
                          duration,
                          0,
                          responseSize,
                          rumTargetUserId,
                          rumRequestId,
                          "sdk",
                          rumRequestTs,
                          now);
                }
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // Every transport error, whatever its cause, maps to
                // FailedToConnectToAccountServer, and the trace records a response size of 0.
                listener.onError(ObterexError.FailedToConnectToAccountServer);

                long now = System.currentTimeMillis();
                int duration = (int) (now - rumRequestTs);

                ObterexRum.getInstance()
                    .traceServiceMonitoring(
                        rumServiceName,
                        rumRequestEndpoint,
                        "failure",
                        duration,
                        0,
                        0,
                        rumTargetUserId,
                        rumRequestId,
                        "sdk",
                        rumRequestTs,
                        now);
              }
            });

    // The map must have its final content by this point, because the signature covers every entry
    // present now.
    jsonObjRequest.setAuth(makeSignatureV3(parameters));

    NetworkUtils.add(jsonObjRequest);
  }

  /**
   * Copies into a LinkedHashMap so the caller's map keeps its password while the copy keeps the
   * source's iteration order.
   */
  private static Map<String, String> withoutPassword(Map<String, String> params) {
    Map<String, String> copy = new LinkedHashMap<String, String>(params);
    copy.remove("password");
    return copy;
  }

  /**
   * "l" is set only when the caller left it out, while game_id is always written. android_id,
   * origin_guid and guid are added only when an Android id is available. The origin_guid input is
   * the Android id followed by the MAC when both exist, and the Android id alone otherwise.
   */
  private static void buildBaseParameters(Map<String, String> params) {
    Activity activity = ContextUtils.getCurrentActivity();

    if (!params.containsKey("l")) {
      params.put("l", DeviceUtils.getLanguage(Locale.getDefault()));
    }

    String androidId = DeviceUtils.getAndroidId(activity);
    String mac = DeviceUtils.getMacAddress(activity);
    String guidBase;

    if (androidId != null) {
      if (mac != null) {
        guidBase = androidId + mac;
      } else {
        guidBase = androidId;
      }

      params.put("android_id", androidId);

      if (guidBase != null) {
        params.put("origin_guid", DeviceUtils.md5(guidBase));
      }

      String method = params.get("method");
      if ("express_signin".equals(method)) {
        // Only an express_signin request gets a guid, read from storage or created from the same
        // base text.
        params.put("guid", LocalStorageUtils.retrieveOrCreateGuid(guidBase));
      }
    }

    params.put("game_id", ContextUtils.getGameId());
  }

  /**
   * Joins the entries as key=value pairs separated by "&", in map iteration order and without
   * encoding; for example {method=login, game_id=7} gives "method=login&game_id=7". The HMAC of
   * that text under the game key becomes "FP 7:<signature>". If the algorithm or key is rejected,
   * the method returns null, and setAuth receives that null.
   */
  private static String makeSignatureV3(final Map<String, String> parameters) {
    StringBuilder keyVal = new StringBuilder();

    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      if (keyVal.length() > 0) {
        keyVal.append("&");
      }

      keyVal.append(entry.getKey());
      keyVal.append("=");
      keyVal.append(entry.getValue());
    }

    try {
      String signature =
          DeviceUtils.encryptHmacSha256(keyVal.toString(), ContextUtils.getGameKey());
      return String.format("%s%s:%s", "FP ", ContextUtils.getGameId(), signature);
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      e.printStackTrace();
      return null;
    }
  }
}
