// Part of the replacement for the outside BLE library (stubs/fastble): a remote device.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * Unlike FastBle's BleDevice, this stub keeps no RSSI, scan record or scan time.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
