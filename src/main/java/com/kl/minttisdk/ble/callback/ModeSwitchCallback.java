package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.ble.constant.EchoMode;

/**
 * 通道模式更改的监听
 */
public interface ModeSwitchCallback {

    /**
     * 通道模式更改的回调
     */
    void onModeSwitchChange(EchoMode mode);

    /**
     * 读取通道模式失败
     */
    void onModeSwitchFailure(String errorMsg);
}
