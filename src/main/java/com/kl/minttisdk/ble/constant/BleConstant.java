/*
 * Holds shared BLE constants: the service and characteristic UUIDs the SDK addresses, the two
 * echo-mode codes, and small integer codes for actions and GATT operation kinds. The UUIDs follow
 * the standard Bluetooth base-UUID pattern, and the power pair uses the standard Battery Service
 * (180f) and Battery Level (2a19) assigned numbers. MODE_BELL_ECHO = 0 and MODE_DIAPHRAGM_ECHO = 1
 * match the values carried by the EchoMode enum, so keep the two in step.
 */
package com.kl.minttisdk.ble.constant;

public class BleConstant {

    /**
     * Written as 20 * 1000, so the value is 20000.
     */
    public static final int SCAN_TIME_OUT = 20 * 1000;

    // 数据通道的 service UUID
    public static final String SERVICE_DATA_UUID = "00000001-0000-1000-8000-00805f9b34fb";
    // 设备返回的录音数据charUUID
    public static final String CHAR_DATA_UUID = "00000003-0000-1000-8000-00805f9b34fb";
    // 设备配置通道的charUUID
    public static final String CHAR_CONFIG_UUID = "00000004-0000-1000-8000-00805f9b34fb";
    // 心率的charUUID
    public static final String CHAR_HERAT_RATE_UUID = "00000005-0000-1000-8000-00805f9b34fb";
    // 通道(Bell 和 Diaphragm)开关通道的charUUID
    public static final String CHAR_MODE_SWITCH_UUID = "00000008-0000-1000-8000-00805f9b34fb";
    // 设备固件信息通道的charUUID
    public static final String CHAR_FIRM_INFO_UUID = "00000007-0000-1000-8000-00805f9b34fb";

    // 电量通道的service UUID
    public static final String SERVICE_POWER_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    // 电量通道的charUUID
    public static final String CHAR_POWER_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    // DFU通道的service UUID
    public static final String SERVICE_DFU_UUID = "0000fe59-0000-1000-8000-00805f9b34fb";
    // DFU通道的charUUID
    public static final String CHAR_DFU_UUID = "00000006-0000-1000-8000-00805f9b34fb";

    // 铃型通道
    public static final int MODE_BELL_ECHO = 0;
    // 膈肌通道
    public static final int MODE_DIAPHRAGM_ECHO = 1;

    /**
     * These two action codes only need to be distinct from each other.
     */
    public final static int ACTION_ENABLE_BLUETOOTH = 10;
    public final static int ACTION_ENABLE_GPS = 11;

    /*DFU服务*/
    public final static byte[] WRITE_DFU_BYTE_ARRAY = {0x78};

    /**
     * These three operation kinds take distinct values 101, 102 and 103, so they can be told apart
     * in one switch.
     */
    public final static int BLE_READ = 101;
    public final static int BLE_WRITE = 102;
    public final static int BLE_NOTIFY = 103;
}
