package com.kl.minttisdk.ble.constant;

/**
 * Reasons passed to ConnectCallback.onConnectFailed.
 */
public enum ConnectFailed {
    CONNECT_FAILED,  // 连接失败
    DISCONNECTED,     // 蓝牙断开
    UPDATE_FAILED    // 更新参数失败
}
