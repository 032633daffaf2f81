/*
 * Exposes native routines from the library algorithm, which the static block loads when the class
 * is first initialized. Most routines come in init, process and release sets named for
 * cardiopulmonary, aec, ima, clip distortion and agc. getHeartRate and filter_process stand alone.
 */
package com.talnozo.minttialgolib;

public class AlgoHelper {
    static {
        // System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found or loaded.
        // The class then fails to initialize, so every native call here becomes unusable.
        System.loadLibrary("algorithm");
    }

    public static native int getHeartRate(short data[]);

    public static native void cardiopulmonary_jni_init();

    public static native int cardiopulmonary_jni_process(short input[], short output[], short adjust_rate[]);

    public static native void cardiopulmonary_jni_release();

    public static native void aec_process_init();

    public static native void aec_process_release();

    public static native void aec_process(short processing_input[], short err[], short processing_output[]);

    public static native void ima_process_init();

    public static native void ima_process_encode(short input_data[], byte[] encoded_data);

    public static native void ima_process_decode(byte input_data[], short output_data[]);

    public static native void ima_process_release();

    public static native void init_clip_distortion();

    public static native void clip_distortion(short buf[]);

    public static native void release_clip_distortion();

    public static native void init_agcProcess();

    public static native void agc_process(short buf[]);

    public static native void release_agcProcess();

    public static native void filter_process(short buf[]);

}
