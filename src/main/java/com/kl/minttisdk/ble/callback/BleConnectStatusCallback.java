/*
 * Receives each stage of one connection attempt in turn: start, failure or success with the GATT
 * handle and status, the result of the parameter update, and the disconnect.
 */
package com.kl.minttisdk.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;

/**
 * 蓝牙连接状态回调接口
 */
public interface BleConnectStatusCallback {

    void onStartConnect();

    void onConnectFail(BleDevice bleDevice, String errorMsg);

    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onUpdateParamsSuccess();

    void onUpdateParamsFail();

    void onDisConnected(boolean isActiveDisConnected, BluetoothDevice device, BluetoothGatt gatt, int status);
}
