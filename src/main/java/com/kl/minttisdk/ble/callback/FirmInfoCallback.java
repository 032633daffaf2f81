/*
 * Reports a firmware version name once read, or that the read failed.
 */
package com.kl.minttisdk.ble.callback;

public interface FirmInfoCallback {

    void onFirmInfoRead(String versionName);

    void onFirmInfoFailed();
}
