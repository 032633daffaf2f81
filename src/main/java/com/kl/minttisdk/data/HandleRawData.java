/*
 * Regroups streaming audio into the fixed frame sizes that the AlgoHelper routines take, keeping
 * partial frames between calls. aecProcessData pairs mic and speaker samples into 256-sample
 * frames for AlgoHelper.aec_process. clipDistortionAndAutoGain gathers 800-sample frames and
 * processes them by echo mode. Each path has its own write count and leftover buffer. The single
 * instance is created lazily through the holder class, and it has no locking, so its state carries
 * across all callers.
 */
package com.kl.minttisdk.data;

import com.kl.minttisdk.ble.constant.EchoMode;
import com.talnozo.minttialgolib.AlgoHelper;

public class HandleRawData {

    private short[] mAecRemainPkgMic = new short[256];      // 单次AEC处理剩余的mic pkg
    private short[] mAecRemainPkgSpk = new short[256];      // 单次AEC处理剩余的spk pkg
    private short aecMicIn[] = new short[256];
    private short aecSpkIn[] = new short[256];
    private int aecWritedCount = 0;                         // AEC写入的pkg的数量
    private int aecRemainCount = 0;                         // AEC剩余的pkg的数量
    private boolean canProcessAec = false;

    private short[] mGainRemainPkg = new short[800];
    private short[] mInputData = new short[800];
    private int gainWritedCount = 0;
    private int gainRemainCount = 0;
    private boolean canProcessGain = false;

    private static class holder {
        private static HandleRawData handleRawData = new HandleRawData();
    }

    public static HandleRawData getInstance() {
        return holder.handleRawData;
    }

    /**
     * Returns a processed 256-sample frame once one is complete, otherwise null. spk_data must be
     * at least as long as mic_data, and each input should be at most 256 samples so that the
     * leftover fits mAecRemainPkg. Example with 100-sample inputs: calls 1 and 2 return null
     * (count 200); call 3 writes 56 samples, saves the other 44 as leftover, and returns a frame.
     * Call 4 starts by copying those 44 samples.
     */
    public short[] aecProcessData(short[] mic_data, short[] spk_data) {
        int i, j;
        short aec_out[] = new short[256];

        if (aecWritedCount == 0 && aecRemainCount != 0) {
            for(i = 0; i < aecRemainCount; i++) {
                aecMicIn[aecWritedCount] = mAecRemainPkgMic[i];
                aecSpkIn[aecWritedCount] = mAecRemainPkgSpk[i];
                ++aecWritedCount;
            }
            aecRemainCount = 0;
        }

        for(i = 0; i < mic_data.length; ) {
            // If a call fills the frame exactly at its end, the loop exits without processing. The
            // next call then hits this else branch at i = 0, saves that whole input as leftover,
            // and processes the full frame.
            if (aecWritedCount != 256) {
                aecMicIn[aecWritedCount] = mic_data[i];
                aecSpkIn[aecWritedCount] = spk_data[i];
                ++i;
                ++aecWritedCount;
            } else {
                aecRemainCount = mic_data.length - i;
                aecWritedCount = 0;
                for(j = 0; j < aecRemainCount; j++) {
                    mAecRemainPkgMic[j] = mic_data[i + j];
                    mAecRemainPkgSpk[j] = spk_data[i + j];
                }
                canProcessAec = true;
                break;
            }
        }

        if (canProcessAec) {
            AlgoHelper.aec_process(aecMicIn, aecSpkIn, aec_out);
            canProcessAec = false;
            return aec_out;
        }

        return null;
    }

    /**
     * Uses the same buffering as the AEC path, with 800-sample frames. It returns a new array, or
     * null until a frame completes.
     */
    public short[] clipDistortionAndAutoGain(short[] inputData, EchoMode echoMode) {

        int i;
        short[] resultData = new short[800];

        if (gainWritedCount == 0 && gainRemainCount != 0) {
            int j;
            for(j = 0; j < gainRemainCount; ++j) {
                mInputData[gainWritedCount] = mGainRemainPkg[j];
                ++gainWritedCount;
            }
            gainRemainCount = 0;
        }

        for(i = 0; i < inputData.length;){
            if (gainWritedCount != 800) {
                mInputData[gainWritedCount] = inputData[i];
                ++i;
                ++gainWritedCount;
            } else {
                gainRemainCount = inputData.length - i;
                gainWritedCount = 0;
                int j;
                for(j = 0; j < gainRemainCount; ++j) {
                    mGainRemainPkg[j] = inputData[i + j];
                }
                canProcessGain = true;
                break;
            }
        }

        if (canProcessGain) {

            // The frame is copied into a fresh array, so the processing below never alters
            // mInputData.
            System.arraycopy(mInputData, 0, resultData, 0,mInputData.length);
            // Diaphragm mode only gets gain control. Every other mode gets clipping followed by
            // filtering.
            if (echoMode == EchoMode.MODE_DIAPHRAGM_ECHO) {
                //处理膈肌
                AlgoHelper.agc_process(resultData);
            } else {
                //处理铃型
                AlgoHelper.clip_distortion(resultData);
                // 滤波
                AlgoHelper.filter_process(resultData);
            }

            canProcessGain = false;
            return resultData;
        }

        return null;
    }

}
