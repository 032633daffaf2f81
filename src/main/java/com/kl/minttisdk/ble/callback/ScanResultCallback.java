/*
 * Mirrors the three platform ScanCallback methods so BleScanner can forward results, batches and
 * error codes unchanged.
 */
package com.kl.minttisdk.ble.callback;

import android.bluetooth.le.ScanResult;

import java.util.List;

public interface ScanResultCallback {

    void onScanResult(int callbackType, ScanResult result);

    void onBatchScanResults(List<ScanResult> results);

    void onScanFailed(int errorCode);

}
