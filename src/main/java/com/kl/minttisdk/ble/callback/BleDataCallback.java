/*
 * Delivers mic, speaker and result sample arrays, plus battery, heart rate, echo mode and errors.
 */
package com.kl.minttisdk.ble.callback;

import com.kl.minttisdk.ble.constant.EchoMode;

public interface BleDataCallback {

    void onMicData(short[] data);

    void onResultData(short[] data);

    void onPowerNotify(int power);

    void onModeSwitch(EchoMode echoMode);

    void onError(String errorMsg);

    void onHeartRate(int heartRate);

    void onSpkData(short[] data);
}
