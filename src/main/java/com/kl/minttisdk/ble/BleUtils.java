/*
 * Connects to one BLE device, sets it up after connecting, and streams its audio through echo
 * cancellation, gain and heart-rate processing to a BleDataCallback. After a connection succeeds,
 * onConnectSuccess starts a chain of steps: read the config characteristic (retrying until its
 * first two bytes pass a check), subscribe to power notifications, subscribe to mode-switch
 * notifications, then report onUpdateParamsSuccess. Each GATT operation is posted to one
 * HandlerThread and blocks it until its callback or a 200 ms timeout message on the main looper
 * releases it, so operations run one at a time in the order they were posted. init must run before
 * anything else; mBleDevice, curEchoMode and isInit are shared between the work thread and the BLE
 * callbacks.
 */
package com.kl.minttisdk.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.kl.minttisdk.ble.callback.BleConnectStatusCallback;
import com.kl.minttisdk.ble.callback.BleDataCallback;
import com.kl.minttisdk.ble.callback.FirmInfoCallback;
import com.kl.minttisdk.ble.callback.IHeartRateListener;
import com.kl.minttisdk.ble.callback.ScanResultCallback;
import com.kl.minttisdk.ble.constant.BleConstant;
import com.kl.minttisdk.ble.constant.EchoMode;
import com.kl.minttisdk.ble.scan.BleScanner;
import com.kl.minttisdk.data.HandleHeartRate;
import com.kl.minttisdk.data.HandleRawData;
import com.kl.minttisdk.utils.ArrayUtils;
import com.kl.minttisdk.utils.DecodeAudioDataUtils;
import com.talnozo.minttialgolib.AlgoHelper;

/**
 * Serves as its own GATT connect callback, handed to every connect call below, and as the
 * main-looper Handler.Callback that receives the operation timeout.
 */
public class BleUtils extends BleGattCallback implements Handler.Callback{

    private static final String TAG = BleUtils.class.getSimpleName();

    public static final int DEFAULT_SCAN_TIME = 10000;
    /**
     * Milliseconds the work thread waits for one operation's callback before moving on;
     * BleManager's own operate timeout set in init is 10000 ms, so an answer can still arrive
     * after this wait has ended.
     */
    public static final int TIME_OUT = 200;

    private BleManager mBleManager;
    private Context mContext;

    private BleScanner mBleScanner = null;
    private BluetoothAdapter mAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    private BluetoothLeScanner mLeScanner = null;
    /**
     * Target of every queued operation; set on onConnectSuccess or through setBleDevice and not
     * cleared on disconnect, so it keeps naming the last connected device.
     */
    private BleDevice mBleDevice = null;
    /**
     * Mode handed to the gain stage for each audio packet; starts as bell and changes only when
     * the device sends a mode-switch notification.
     */
    private EchoMode curEchoMode = EchoMode.MODE_BELL_ECHO;
    /**
     * Assigned only from a non-null argument to connect, so once set it stays non-null.
     */
    private BleConnectStatusCallback mBleConnectStatusCallback;

    private BleDataCallback bleDataCallback;

    public void setBleDataCallback(BleDataCallback bleDataCallback) {
        this.bleDataCallback = bleDataCallback;
    }

    @Override
    public void onStartConnect() {
        if (mBleConnectStatusCallback != null) {
            mBleConnectStatusCallback.onStartConnect();
        }
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        if (mBleConnectStatusCallback != null) {
            mBleConnectStatusCallback.onConnectFail(bleDevice, exception.getDescription());
        }
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        if (mBleConnectStatusCallback != null) {
            mBleConnectStatusCallback.onConnectSuccess(bleDevice, gatt, status);
        }
        setBleDevice(bleDevice);
        readUpdateParam();
        if (isScanning()) {
            stopScan();
        }
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        if (mBleConnectStatusCallback != null) {
            mBleConnectStatusCallback.onDisConnected(isActiveDisConnected, device.getDevice(), gatt, status);
        }

    }

    /**
     * First step of the setup chain. With the check below, {0x6b, 0x00} and {0x00, 0x6f} both
     * pass, while {0x00, 0x00} or a one-byte answer queue another read, with no limit on retries;
     * a read failure ends the chain with onUpdateParamsFail.
     */
    private void readUpdateParam() {
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.read(mBleDevice, BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_CONFIG_UUID, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // Releases the waiting work thread first, so the retry or next step posted
                        // below can run once this task returns.
                        threadNotify();
                        //首字节不是0x6b且次字节不是0x6f时重新读取,否则开启电量通知
                        if (data == null || data.length < 2 || (data[0] != 0x6b && data[1] != 0x6f)) {
                            readUpdateParam();
                        } else {
                            if (mBleConnectStatusCallback != null) {
                                // This is the only caller of enablePowerNotify, so the later steps
                                // can rely on a status callback being present.
                                enablePowerNotify();
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        threadNotify();
                        if (bleDataCallback != null) {
                            bleDataCallback.onError(exception.getDescription());
                        }
                        if (mBleConnectStatusCallback != null) {
                            mBleConnectStatusCallback.onUpdateParamsFail();
                        }
                    }
                });
                // Arms the timeout and then parks the work thread until the read callback or the
                // timeout calls threadNotify; every other queued operation follows the same
                // pattern.
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    private static class BleHelperHolder {
        /**
         * Built on the first getInstance call; JVM class initialisation guarantees it is created
         * once even with concurrent callers.
         */
        private static BleUtils bleHelper = new BleUtils();
    }

    public static BleUtils getInstance() {
        return BleHelperHolder.bleHelper;
    }

    /**
     * Must run before any other method, since it creates the BleManager reference, the lock and
     * both handlers the rest relies on. At the library level a connection attempt gives up after
     * 15000 ms and a single GATT operation after 10000 ms.
     */
    public void init(Application app) {
        mContext = app;
        mBleManager = BleManager.getInstance();
        mBleManager.init(app);
        mBleManager
                .enableLog(false)
                .setConnectOverTime(15000)
                .setOperateTimeout(10000);
        mBluetoothManager = mBleManager.getBluetoothManager();
        mAdapter = mBleManager.getBluetoothAdapter();
        // May be null while Bluetooth is off; getLeScanner fetches it again in that case.
        mLeScanner = mAdapter.getBluetoothLeScanner();
        mBleScanner = BleScanner.getInstance(app);

        lock = new Object();
        // A dedicated thread runs the queued operations in order, and the main handler delivers
        // the timeout, so a blocked wait on the work thread can be ended from another thread.
        mWorkThread = new HandlerThread(TAG);
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper(), this);

    }

    // 工作线程逐个执行蓝牙操作,每次操作等待回调或超时后再继续
    private Handler mWorkHandler;
    /**
     * Delivers MSG_TIME_OUT to handleMessage on the main looper.
     */
    private Handler mMainHandler;
    private HandlerThread mWorkThread;
    /**
     * Guards notified and pairs threadWait with threadNotify; threadWait creates it again if it is
     * missing.
     */
    private Object lock;
    // Set by threadNotify and cleared when the next timeout is armed, so an answer that comes
    // before the work thread has started waiting is not lost.
    private boolean notified;

    /**
     * Blocks the single work thread until threadNotify has run since the timeout was armed, so
     * every later posted BLE operation waits. Only the operation's callback or the MSG_TIME_OUT
     * message, which fires after TIME_OUT ms on the main looper, releases it. The wait must never
     * run on the main thread, or the timeout message could not be delivered.
     */
    private void threadWait() {
        if (lock == null) {
            lock = new Object();
        }
        try {
            synchronized (lock) {
                // The flag is re-checked after each wakeup, so a spurious wakeup does not end the
                // wait early.
                while (!notified) {
                    lock.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait, and the operation is treated as finished.
            e.printStackTrace();
        }
    }

    /**
     * Called by every operation callback and by the timeout handler. Removing the pending timeout
     * keeps it from firing later and releasing the wait of the next operation.
     */
    private void threadNotify() {
        if (lock != null) {
            synchronized (lock) {
                mMainHandler.removeMessages(MSG_TIME_OUT);
                notified = true;
                lock.notify();
            }
        }
    }

    public static final int MSG_TIME_OUT = 1;

    /**
     * Clearing the flag and arming the message under the lock keeps a threadNotify on another
     * thread from landing between the two.
     */
    private void sendTimeOut() {
        synchronized (lock) {
            notified = false;
            mMainHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == MSG_TIME_OUT) {
            Log.d(TAG, "handleMessage: 蓝牙操作超时");
            threadNotify();
        }
        return true;
    }

    public BluetoothAdapter getBluetoothdapter() {
        return mAdapter;
    }

    public BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }
    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice){
        return mBleManager.getBluetoothGatt(bleDevice);
    }
    public BluetoothGatt getBluetoothGatt(){
        return mBleManager.getBluetoothGatt(mBleDevice);
    }
    public BluetoothLeScanner getLeScanner() {
        // BluetoothAdapter.getBluetoothLeScanner returns null while Bluetooth is off, so a null
        // cached value is fetched again.
        if (mLeScanner == null) {
            mLeScanner = mAdapter.getBluetoothLeScanner();
        }
        return mLeScanner;
    }

    //--------------------------检查设备状态--------------------------------------
    public boolean isSupportBle() {
        return mBleManager.isSupportBle();
    }

    //--------------------------蓝牙开启-----------------------------------------
    public boolean isBluetoothEnabled() {
        return mBleManager.isBlueEnable();
    }

    public void enableBluetooth() {
        mBleManager.enableBluetooth();
    }

    public void disableBluetooth() {
        mBleManager.disableBluetooth();
    }

    //--------------------------蓝牙扫描-----------------------------------------
    public void startScan(ScanResultCallback scanCallback) {
        mBleScanner.startScan(scanCallback);
    }

    public void stopScan() {
        // Does nothing when no scan is running or Bluetooth is off.
        if (mBleScanner.isScanning()) {
            if (isBluetoothEnabled()) {
                BleScanner.getInstance(mContext).stopScan();
            }
        }
    }

    public boolean isScanning() {
        return mBleScanner.isScanning();
    }

    //--------------------------设备连接-------------------------------------------------
    public BleDevice convertBleDevice(BluetoothDevice scanResult) {
        return mBleManager.convertBleDevice(scanResult);
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
    }

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public void connect(BleDevice bleDevice, BleConnectStatusCallback connectStatusCallback) {
        // A null callback keeps the previous one; a null device makes no attempt and no callback
        // fires. Results arrive in the overridden BleGattCallback methods above.
        if (connectStatusCallback != null) {
            this.mBleConnectStatusCallback = connectStatusCallback;
        }
        if (bleDevice != null) {
            mBleManager.connect(bleDevice, this);
        }

    }

    public void connect(String mac, BleConnectStatusCallback connectStatusCallback) {
        // A null or empty MAC makes no attempt, so no connect callback fires for it.
        if (connectStatusCallback != null) {
            this.mBleConnectStatusCallback = connectStatusCallback;
        }
        if (!TextUtils.isEmpty(mac)) {
            mBleManager.connect(mac, this);
        }
    }



    public void disconnect() {
        // Always targets the stored mBleDevice, not a device chosen by the caller.
        mBleManager.disconnect(mBleDevice);
    }


    public void destroy() {
        mBleManager.destroy();
        // init starts a new work thread, so this one ends here.
        mWorkThread.quit();
    }

    public boolean isConnected(String mac) {
        return mBleManager.isConnected(mac);
    }

    public boolean isConnected(BleDevice bleDevice) {
        return mBleManager.isConnected(bleDevice);
    }

    public boolean isConnected() {
        // Without a stored device the answer is false, with no call into BleManager.
        if (mBleDevice != null) {
            return mBleManager.isConnected(mBleDevice);
        }
        return false;
    }

//-------------------设备电量获取--------------------------------------------

    private void enablePowerNotify() {
        // Second setup step: subscribes to power notifications and, only on success, queues the
        // mode-switch subscription.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.notify(mBleDevice, BleConstant.SERVICE_POWER_UUID, BleConstant.CHAR_POWER_UUID, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        threadNotify();
                        enableModeSwitchNotify();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        threadNotify();
                        // mBleConnectStatusCallback is non-null here, since this step is queued
                        // only after readUpdateParam found it set and connect never sets it back
                        // to null.
                        mBleConnectStatusCallback.onUpdateParamsFail();
                        if (bleDataCallback != null) {
                            bleDataCallback.onError("enablePowerNotify failed : " + exception.toString());
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // The first byte of each notification is passed on as the power value;
                        // null or empty packets are dropped.
                        if (bleDataCallback != null && data != null && data.length > 0) {
                            bleDataCallback.onPowerNotify(data[0]);
                        }
                    }
                });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    public void readDevicePower() {
        // One-off read of the same power characteristic; its first byte goes to the same
        // onPowerNotify as the notifications.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.read(mBleDevice, BleConstant.SERVICE_POWER_UUID, BleConstant.CHAR_POWER_UUID, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        threadNotify();
                        if (bleDataCallback != null && data != null && data.length > 0) {
                            bleDataCallback.onPowerNotify(data[0]);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        threadNotify();
                        if (bleDataCallback != null) {
                            bleDataCallback.onError("readDevicePower failed : " + exception.toString());
                        }
                    }
                });
                sendTimeOut();
                threadWait();
            }
        }, 10);

    }

    //数据处理
    private boolean isInit = false;
    public void enableAudioDataNotify() {
        // The three algorithms are initialised on every call, even if they are already running;
        // the HandleHeartRate is created on the first call and reused afterwards.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The algorithm state and the heart-rate handler are set up before subscribing, so
                // the first notification can be processed.
                AlgoHelper.aec_process_init();
                AlgoHelper.init_agcProcess();
                AlgoHelper.init_clip_distortion();
                isInit = true;
                if (handleHeartRate == null) {
                    handleHeartRate = new HandleHeartRate(heartRateListener);
                }

                mBleManager.notify(mBleDevice, BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_DATA_UUID, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        threadNotify();
                        // Heart-rate handling starts only after the subscription succeeds.
                        handleHeartRate.startHandleHr();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        threadNotify();
                        if (bleDataCallback != null) {
                            bleDataCallback.onError("enableAudioDataNotify failed : " + exception.toString());
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // isInit gates processing so packets arriving after
                        // disableAudioDataNotify has released the algorithm state are not fed to
                        // it; the lock keeps that release from running while a packet is processed.
                        synchronized (BleUtils.this) {
                            if (bleDataCallback != null && isInit) {
                                // Packet layout: bytes 0 to 29 are encoded speaker audio and bytes
                                // 30 to 149 are microphone audio; packets under 150 bytes are
                                // dropped and bytes past 150 ignored.
                                byte[] spkAudioArr = new byte[30];
                                byte[] micAudioArr = new byte[120];
                                if (data == null || data.length < spkAudioArr.length + micAudioArr.length) {
                                    return;
                                }

                                System.arraycopy(data, 0, spkAudioArr, 0, spkAudioArr.length);
                                System.arraycopy(data, 30, micAudioArr , 0, micAudioArr.length);

                                short[] decodeSpkArr = DecodeAudioDataUtils.getInstance().decodeSpkData(spkAudioArr);
                                short[] decodeMicArr = ArrayUtils.byte2ShortArray(micAudioArr);

                                //回声消除上层传入的是解码扬声器与麦克风的解码数据,输出处理数据
                                short[] aecOut = HandleRawData.getInstance().aecProcessData(decodeMicArr , decodeSpkArr);
                                if (aecOut != null) {
                                    //AGC算法处理(加上限幅)传入处理数据和当前模式,经过AGC算法后的输出数据
                                    short[] gainResultData = HandleRawData.getInstance().clipDistortionAndAutoGain(aecOut , curEchoMode);
                                    // Heart-rate processing and onResultData run only when both
                                    // the echo and gain stages return data, while the decoded
                                    // speaker and microphone arrays below are delivered for every
                                    // accepted packet.
                                    if (gainResultData != null) {
                                        handleHeartRate.handleHeartRate(gainResultData);
                                        bleDataCallback.onResultData(gainResultData);
                                    }
                                }
                                bleDataCallback.onSpkData(decodeSpkArr);
                                bleDataCallback.onMicData(decodeMicArr);
                            }
                        }
                    }
                });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }


    public void disableAudioDataNotify() {
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This task does not wait for an answer or arm a timeout, so the next queued
                // operation starts right after stopNotify is issued. The algorithms are released
                // only if they were initialised, which keeps repeated disables harmless.
                mBleManager.stopNotify(mBleDevice, BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_DATA_UUID);
                synchronized (BleUtils.this) {
                    if (isInit) {
                        AlgoHelper.aec_process_release();
                        AlgoHelper.release_clip_distortion();
                        AlgoHelper.release_agcProcess();
                        isInit = false;
                    }
                }
                // Heart-rate handling is stopped outside the lock and whenever a handler exists,
                // even if the algorithms were already released.
                if (handleHeartRate != null) {
                    handleHeartRate.stopHandleHr();
                }
            }
        }, 10);
    }

    /**
     * Last setup step; with no stored device it queues nothing, so neither onUpdateParamsSuccess
     * nor onUpdateParamsFail is reported.
     */
    private void enableModeSwitchNotify(){
        if (mBleDevice == null ){
            return;
        }
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.notify(mBleDevice, BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_MODE_SWITCH_UUID, new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.d(TAG, "enableModeSwitchNotifySuccess " );
                        threadNotify();
                        // End of the setup chain started in onConnectSuccess.
                        mBleConnectStatusCallback.onUpdateParamsSuccess();
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        threadNotify();
                        mBleConnectStatusCallback.onUpdateParamsFail();
                        if (bleDataCallback != null) {
                            bleDataCallback.onError("enableModeSwitchNotify failed : " + exception.toString());
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        if (bleDataCallback != null && data != null && data.length > 0) {
                            // The first byte is matched against each mode's code and any other
                            // value is ignored; curEchoMode changes only while bleDataCallback is
                            // set, because the whole check sits inside that condition.
                            if (data[0] == EchoMode.MODE_BELL_ECHO.getMode()) {
                                bleDataCallback.onModeSwitch(EchoMode.MODE_BELL_ECHO);
                                curEchoMode =EchoMode.MODE_BELL_ECHO;
                            } else if (data[0] == EchoMode.MODE_DIAPHRAGM_ECHO.getMode()) {
                                bleDataCallback.onModeSwitch(EchoMode.MODE_DIAPHRAGM_ECHO);
                                curEchoMode = EchoMode.MODE_DIAPHRAGM_ECHO;
                            }
                        }
                    }
                });
                sendTimeOut();
                threadWait();
            }
        }, 10);
    }

    /*
     * 设置模式切换
     */
    public void setEchoModeSwitch(EchoMode echoMode) {
        // Writes the mode's code as a single byte. curEchoMode is not changed here; it follows the
        // device's mode-switch notification.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                byte[] mode = new byte[1];
                mode[0] = (byte) echoMode.getMode();
                mBleManager.write(mBleDevice,  BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_MODE_SWITCH_UUID,
                        mode, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                threadNotify();
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                threadNotify();
                                if (bleDataCallback != null) {
                                    bleDataCallback.onError("setEchoModeSwitch failed : " + exception.toString());
                                }
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);


    }

    /**
     * On success the bytes are decoded with the platform default charset; a failure is only logged
     * and the callback is not called.
     */
    public void readFirmInfo(FirmInfoCallback callback) {
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.read(mBleDevice, BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_FIRM_INFO_UUID,
                        new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                threadNotify();
                                callback.onFirmInfoRead(new String(data));
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                threadNotify();
                                Log.d(TAG, exception.getDescription());
                            }
                        });
                sendTimeOut();
                threadWait();
            }
        }, 10);

    }

    /**
     * Created by the first enableAudioDataNotify and kept for later enable and disable cycles.
     */
    private HandleHeartRate handleHeartRate;

    //心率回调
    private IHeartRateListener heartRateListener = new IHeartRateListener() {
        @Override
        public void onHeartRate(int heartRate) {
            if (bleDataCallback != null) {
                bleDataCallback.onHeartRate(heartRate);
            }
            // Each heart rate is also sent back to the device as hex bytes: 72 becomes "48", which
            // becomes {0x48}.
            writeHeartRate(stringToBytes(Integer.toHexString(heartRate)));
        }
    };

    //心率数据写入操作
    private void writeHeartRate(byte[] heartBytes) {
        // Queued behind any other pending operation; a failed write only releases the work thread
        // and is not reported.
        mWorkHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBleManager.write(mBleDevice,  BleConstant.SERVICE_DATA_UUID, BleConstant.CHAR_HERAT_RATE_UUID, heartBytes, new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        threadNotify();
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        threadNotify();
                    }
                });
                sendTimeOut();
                threadWait();
            }
        }, 10);


    }

    /**
     * 将十六进制字符串转为字节数组
     */
    private static byte[] stringToBytes(String s) {
        // Takes two hex digits per byte from the left. For 300, "12c" has length 3, so the array
        // holds (3 + 1) / 2 = 2 bytes: "12" gives 0x12 and the lone "c" gives 0x0c, yielding
        // {0x12, 0x0c}.
        int s_len = s.length();
        byte[] bytes = new byte[(s_len + 1) / 2];
        for (int i = 0; i < s_len; i += 2) {
            // Limits the last chunk to one character when the length is odd.
            int next = Math.min(2, s_len - i);
            String temp = s.substring(i, i + next);
            // Integer.parseInt throws NumberFormatException on any non-hex character.
            bytes[i / 2] = (byte) Integer.parseInt(temp, 16);
        }
        return bytes;
    }

}
