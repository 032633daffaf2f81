/*
 * Packs each little-endian byte pair into one 16-bit sample; an odd last byte is dropped, so 5
 * bytes give 2 samples.
 */
package com.kl.minttisdk.utils;

public class ArrayUtils {

    /**
     * 字节数组转为16位PCM采样,小端,每两个字节一个采样
     */
    public static short[] byte2ShortArray(byte[] data) {
        short[] result = new short[data.length / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
        }
        return result;
    }
}
