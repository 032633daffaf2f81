/*
 * Gives callers one shared instance that sends microphone and speaker byte buffers to two
 * different DecodeAudioData objects, so the two streams never share a decoder.
 */
package com.kl.minttisdk.utils;

import com.kl.minttisdk.data.DecodeAudioData;

/**
 *
 * <b>类描述 ：</b> 解码接收到的音频数据，
 * 耳放音频数据和 Mic 音频数据各自使用独立的解码器
 */
public class DecodeAudioDataUtils {

    private DecodeAudioData decodeMicData = new DecodeAudioData();
    private DecodeAudioData decodeSpkData = new DecodeAudioData();

    private DecodeAudioDataUtils() {
    }

    /**
     * The JVM initializes this holder only when getInstance first reads it, so the instance is
     * built once and lazily, without locking.
     */
    private static class HandleAudioDataHolder {
        private static final DecodeAudioDataUtils INSTANCE = new DecodeAudioDataUtils();
    }

    public static DecodeAudioDataUtils getInstance() {
        return HandleAudioDataHolder.INSTANCE;
    }

    public short[] decodeMicData(byte[] _micData) {
        return decodeMicData.decodeData(_micData);
    }

    public short[] decodeSpkData(byte[] _spkData) {
        return decodeSpkData.decodeData(_spkData);
    }
}
