/*
 * Reports the overall connect outcome; a failure carries a ConnectFailed reason.
 */
package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.ble.constant.ConnectFailed;

public interface ConnectCallback {

    void onConnectSuccess();

    void onConnectFailed(ConnectFailed failed);
}
