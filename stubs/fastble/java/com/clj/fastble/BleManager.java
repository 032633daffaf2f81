// Replacement for the outside BLE library that BleUtils was written against (stubs/fastble): only
// the members the project calls, doing the work on Android's BluetoothAdapter and BluetoothGatt.
// Every callback reaches the caller on the main looper, as a phone's Bluetooth callbacks do.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class BleManager {

    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mMainHandler;
    private boolean mLogEnabled = true;
    private long mConnectOverTime = 10000;
    private int mOperateTimeout = 5000;
    // 每个设备(按MAC)一个连接
    private final Map<String, Connection> mConnections = new ConcurrentHashMap<>();

    private static class Holder {
        private static final BleManager INSTANCE = new BleManager();
    }

    public static BleManager getInstance() {
        return Holder.INSTANCE;
    }

    public void init(Application app) {
        mContext = app;
        mBluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mMainHandler = new Handler(Looper.getMainLooper());
        mConnections.clear();
    }

    public BleManager enableLog(boolean enable) {
        mLogEnabled = enable;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        mConnectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int time) {
        mOperateTimeout = time;
        return this;
    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isSupportBle() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void enableBluetooth() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.enable();
        }
    }

    public void disableBluetooth() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.disable();
        }
    }

    public BleDevice convertBleDevice(BluetoothDevice device) {
        return new BleDevice(device);
    }

    public void connect(String mac, BleGattCallback callback) {
        // In this stub an address that is not valid yields onStartConnect and then onConnectFail;
        // FastBle hands the address straight to BluetoothAdapter.getRemoteDevice, which throws
        // IllegalArgumentException.
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            post(callback::onStartConnect);
            post(() -> callback.onConnectFail(null, new BleException("invalid MAC address: " + mac)));
            return;
        }
        connect(new BleDevice(mBluetoothAdapter.getRemoteDevice(mac)), callback);
    }

    /**
     * This stub returns nothing and posts onStartConnect before checking the adapter, even when
     * Bluetooth is off; FastBle's connect returns the BluetoothGatt, or null when Bluetooth is
     * off, and then calls onConnectFail at once without onStartConnect.
     */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        post(callback::onStartConnect);
        if (!isBlueEnable()) {
            post(() -> callback.onConnectFail(bleDevice, new BleException("Bluetooth is not enabled")));
            return;
        }
        Connection connection = new Connection(bleDevice, callback);
        Connection old = mConnections.put(bleDevice.getDevice().getAddress(), connection);
        if (old != null) {
            old.close();
        }
        connection.mGatt = bleDevice.getDevice().connectGatt(mContext, false, connection, BluetoothDevice.TRANSPORT_LE);
        mMainHandler.postDelayed(() -> connection.fail("connect timeout"), mConnectOverTime);
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        if (connection != null && connection.mGatt != null) {
            connection.mActiveDisconnect = true;
            connection.mGatt.disconnect();
        }
    }

    public void destroy() {
        for (Connection connection : mConnections.values()) {
            mConnections.remove(connection.mDevice.getDevice().getAddress());
            connection.close();
            if (connection.mConnected) {
                post(() -> connection.mCallback.onDisConnected(true, connection.mDevice, connection.mGatt, BluetoothGatt.GATT_SUCCESS));
            }
        }
    }

    public boolean isConnected(String mac) {
        Connection connection = mConnections.get(mac);
        return connection != null && connection.mConnected;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getDevice().getAddress());
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        return connection == null ? null : connection.mGatt;
    }

    public void read(BleDevice bleDevice, String serviceUuid, String charUuid, BleReadCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic c = characteristic(connection, serviceUuid, charUuid, callback::onReadFailure);
        if (c != null) {
            request(connection.mReads, c.getUuid(), callback, () -> connection.mGatt.readCharacteristic(c), callback::onReadFailure);
        }
    }

    /**
     * This stub sends data as a single write and reports onWriteSuccess(1, 1, data); FastBle's
     * write by default splits data longer than 20 bytes into 20-byte packets and reports each
     * packet's number out of the total.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String charUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic c = characteristic(connection, serviceUuid, charUuid, callback::onWriteFailure);
        if (c != null) {
            request(connection.mWrites, c.getUuid(), callback, () -> c.setValue(data) && connection.mGatt.writeCharacteristic(c), callback::onWriteFailure);
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String charUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic c = characteristic(connection, serviceUuid, charUuid, callback::onNotifyFailure);
        if (c != null) {
            request(connection.mNotifying, c.getUuid(), callback, () -> setNotification(connection.mGatt, c, true), callback::onNotifyFailure);
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String charUuid) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic c = characteristic(connection, serviceUuid, charUuid, null);
        if (c == null) {
            return false;
        }
        connection.mNotifies.remove(c.getUuid());
        return setNotification(connection.mGatt, c, false);
    }

    private Connection connection(BleDevice bleDevice) {
        return bleDevice == null ? null : mConnections.get(bleDevice.getDevice().getAddress());
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = connection(bleDevice);
        return connection != null && connection.mConnected ? connection : null;
    }

    /**
     * Finds the characteristic on a connected device; otherwise reports why to failure, if given.
     */
    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String charUuid, Consumer<BleException> failure) {
        BluetoothGattService service = connection == null ? null : connection.mGatt.getService(UUID.fromString(serviceUuid));
        BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
        if (c == null && failure != null) {
            String why = connection == null ? "device is not connected" : "characteristic " + charUuid + " not found";
            post(() -> failure.accept(new BleException(why)));
        }
        return c;
    }

    /**
     * Keeps the callback as pending for the characteristic, then issues the GATT call; a refused
     * call or an answer that has not come in the operate timeout ends in the failure callback.
     */
    private <T> void request(Map<UUID, T> pending, UUID uuid, T callback, BooleanSupplier issue, Consumer<BleException> failure) {
        pending.put(uuid, callback);
        if (!issue.getAsBoolean()) {
            if (pending.remove(uuid, callback)) {
                post(() -> failure.accept(new BleException("GATT request refused for " + uuid)));
            }
            return;
        }
        mMainHandler.postDelayed(() -> {
            if (pending.remove(uuid, callback)) {
                failure.accept(new BleException("GATT request timed out for " + uuid));
            }
        }, mOperateTimeout);
    }

    private static boolean setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic c, boolean enable) {
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        if (!gatt.setCharacteristicNotification(c, enable) || descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    /**
     * One link: the platform's GATT callbacks come here, on whatever thread the stack uses, and
     * are handed to the caller's callbacks on the main looper.
     */
    private class Connection extends BluetoothGattCallback {
        final BleDevice mDevice;
        final BleGattCallback mCallback;
        volatile BluetoothGatt mGatt;
        volatile boolean mConnected;
        volatile boolean mActiveDisconnect;
        final Map<UUID, BleReadCallback> mReads = new ConcurrentHashMap<>();
        final Map<UUID, BleWriteCallback> mWrites = new ConcurrentHashMap<>();
        final Map<UUID, BleNotifyCallback> mNotifying = new ConcurrentHashMap<>();
        final Map<UUID, BleNotifyCallback> mNotifies = new ConcurrentHashMap<>();

        Connection(BleDevice device, BleGattCallback callback) {
            mDevice = device;
            mCallback = callback;
        }

        private boolean isCurrent() {
            return mConnections.get(mDevice.getDevice().getAddress()) == this;
        }

        void close() {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
            }
        }

        /** Ends a link that has not connected yet; does nothing once it has. */
        void fail(String why) {
            if (!mConnected && mConnections.remove(mDevice.getDevice().getAddress(), this)) {
                close();
                post(() -> mCallback.onConnectFail(mDevice, new BleException(why)));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (mLogEnabled) {
                Log.d(TAG, mDevice.getDevice().getAddress() + " status " + status + " state " + newState);
            }
            mGatt = gatt;
            if (!isCurrent()) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    fail("service discovery refused");
                }
            } else if (!mConnected) {
                fail("connect failed, status " + status);
            } else {
                mConnections.remove(mDevice.getDevice().getAddress(), this);
                gatt.close();
                post(() -> mCallback.onDisConnected(mActiveDisconnect, mDevice, gatt, status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mConnected || !isCurrent()) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("service discovery failed, status " + status);
                return;
            }
            mConnected = true;
            post(() -> mCallback.onConnectSuccess(mDevice, gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(gatt, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            BleReadCallback callback = mReads.remove(c.getUuid());
            if (callback != null) {
                byte[] data = value == null ? null : value.clone();
                post(status == BluetoothGatt.GATT_SUCCESS ? () -> callback.onReadSuccess(data)
                        : () -> callback.onReadFailure(new BleException("read failed, status " + status)));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            BleWriteCallback callback = mWrites.remove(c.getUuid());
            if (callback != null) {
                byte[] data = c.getValue() == null ? null : c.getValue().clone();
                post(status == BluetoothGatt.GATT_SUCCESS ? () -> callback.onWriteSuccess(1, 1, data)
                        : () -> callback.onWriteFailure(new BleException("write failed, status " + status)));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback callback = mNotifying.remove(uuid);
            if (callback == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mNotifies.put(uuid, callback);
                post(callback::onNotifySuccess);
            } else {
                post(() -> callback.onNotifyFailure(new BleException("notify failed, status " + status)));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(gatt, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            BleNotifyCallback callback = mNotifies.getOrDefault(c.getUuid(), mNotifying.get(c.getUuid()));
            if (callback != null && value != null) {
                byte[] data = value.clone();
                post(() -> callback.onCharacteristicChanged(data));
            }
        }
    }
}
