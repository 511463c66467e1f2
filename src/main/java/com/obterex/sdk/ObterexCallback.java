package com.obterex.sdk;

import android.os.Bundle;

/**
 * Result of an API called through ObterexSdk.callApi(name, bundle, callback).
 */
public interface ObterexCallback {
    void onSuccess(Bundle result);

    void onError(ObterexError error);
}
