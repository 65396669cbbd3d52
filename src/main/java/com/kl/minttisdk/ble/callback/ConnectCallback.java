/*
 * Callback contract reporting a connection outcome: success, or failure with ConnectFailed
 * details.
 */
package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.bean.ConnectFailed;

public interface ConnectCallback {
    void onConnectSuccess();
    void onConnectFailed(ConnectFailed failed);
}
