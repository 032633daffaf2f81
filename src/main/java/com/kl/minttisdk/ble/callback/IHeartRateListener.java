package com.kl.minttisdk.ble.callback;

/**
 * 心率计算结果的监听
 */
public interface IHeartRateListener {

    /**
     * Called with the beats per minute computed from one 24000-sample window; 0 when no beat is found.
     */
    void onHeartRate(int heartRate);
}
