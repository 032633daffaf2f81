/*
 * Receives battery level as an int, or an error message on failure.
 */
package com.kl.minttisdk.ble.callback;

/**
 * 电量notify特征监听
 */
public interface PowerNotifyCallback {

    void onPowerNotifySuccess(int power);

    void onPowerNotifyFailure(String errorMsg);
}
