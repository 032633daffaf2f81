/*
 * Wraps platform BLE scanning behind one shared instance that tracks whether a scan is running.
 * Its single ScanCallback is built once in the constructor and forwards every event to whichever
 * ScanResultCallback was handed to the latest startScan. startScan and stopScan both use the
 * scanner from BleUtils with that same callback object, so a stop always matches the earlier
 * start.
 */
package com.kl.minttisdk.ble.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.kl.minttisdk.ble.BleUtils;
import com.kl.minttisdk.ble.callback.ScanResultCallback;

import java.util.List;

public class BleScanner {

    public static BleScanner bleScanner = null;
    private static Context mContext;

    private boolean isScanning;
    private ScanCallback mScanCallBack;
    private ScanResultCallback mScanResultCallback;

    private BleScanner(){
        setIsScanning(false);

        // Fields are read when an event arrives, so results always go to the current
        // mScanResultCallback.
        mScanCallBack = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                mScanResultCallback.onScanResult(callbackType, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                mScanResultCallback.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                mScanResultCallback.onScanFailed(errorCode);
                // A failed scan clears the flag, so the next startScan goes straight to starting
                // instead of stopping first.
                isScanning = false;
            }
        };
    }

    /**
     * Creates the instance on the first call; mContext is replaced on every call, even when the
     * instance already exists.
     */
    public static BleScanner getInstance(Context context) {
        mContext  =context;
        if(bleScanner == null) {
            synchronized (BleScanner.class) {
                bleScanner = new BleScanner();
            }
        }
        return bleScanner;
    }

    /**
     * 扫描蓝牙设备
     */
    public synchronized void startScan(ScanResultCallback scanResultCallback) {

        // Stopping a running scan first keeps the shared callback from being started twice.
        if(isScanning) {
            stopScan();
        }

        // The target is set before the scan starts, so the first result already reaches the new
        // caller.
        mScanResultCallback = scanResultCallback;
        BleUtils.getInstance().getLeScanner().startScan(mScanCallBack);
        setIsScanning(true);
    }

    /**
     * 停止扫描设备
     */
    public synchronized void  stopScan() {
        BleUtils.getInstance().getLeScanner().stopScan(mScanCallBack);
        isScanning = false;
    }

    /**
     * 是否正在扫描
     */
    public boolean isScanning() {
        return isScanning;
    }

    public void setIsScanning(boolean isScanning) {
        this.isScanning = isScanning;
    }
}
