package com.obterex.sdk;

import android.net.ConnectivityManager;
import android.net.Network;

import com.obterex.sdk.utils.SystemUtil;

/**
 * Network callback registered by ObterexSdk.onCreate(): keeps SystemUtil.isNetWorkAvailable
 * current and tells the enabled modules.
 */
public class NetWorkCallBackImp extends ConnectivityManager.NetworkCallback {

    @Override
    public void onAvailable(Network network) {
        SystemUtil.isNetWorkAvailable = true;
        ObterexSdk.netWorkChange(true);
    }

    @Override
    public void onLost(Network network) {
        SystemUtil.isNetWorkAvailable = false;
        ObterexSdk.netWorkChange(false);
    }
}
