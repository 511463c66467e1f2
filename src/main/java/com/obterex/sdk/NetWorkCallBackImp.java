package com.obterex.sdk;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Network callback registered by ObterexSdk.onCreate(): reports each change through
 * ObterexSdk.netWorkChange().
 */
public class NetWorkCallBackImp extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        ObterexSdk.netWorkChange(true);
    }

    @Override
    public void onLost(Network network) {
        ObterexSdk.netWorkChange(false);
    }
}
