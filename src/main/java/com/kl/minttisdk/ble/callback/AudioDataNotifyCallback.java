package com.kl.minttisdk.ble.callback;

/**
 * Mic和Spk 数据notify特征的监听
 */
public interface AudioDataNotifyCallback {

    /**
     * notify数据回调
     */
    void onDataNotify(byte[] data);

    /**
     * 开启notify成功
     */
    void onDataNotifySuccess();

    /**
     * 开启notify失败
     */
    void onDataNotifyFailure(String errorMsg);

}
