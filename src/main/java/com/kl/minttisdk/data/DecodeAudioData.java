package com.kl.minttisdk.data;

/**
 * 4-bit IMA ADPCM 解码器: each byte holds two samples, low nibble first. The predictor and the
 * step index stay in the instance from call to call, so one instance decodes one stream.
 */
public class DecodeAudioData {

    // The codec's tables; an encoder of the same stream uses them too.
    public static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};

    /**
     * The table has 89 entries, so a step index is always 0 to 88.
     */
    public static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    /**
     * Both decoders start at predictor 0 and step index 0.
     */
    private int mPredictor = 0;
    private int mStepIndex = 0;

    public short[] decodeData(byte[] data) {
        // One input byte gives two samples.
        short[] out = new short[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = decodeNibble(data[i] & 0x0f);
            // The mask drops the sign bits that >> brings in for bytes of 0x80 and above.
            out[2 * i + 1] = decodeNibble((data[i] >> 4) & 0x0f);
        }
        return out;
    }

    private short decodeNibble(int nibble) {
        int step = STEP_TABLE[mStepIndex];
        // Worked example from a fresh state: nibble 7 at step 7 gives a diff of 0+7+3+1 = 11. The
        // predictor becomes 11 and the index becomes 8.
        int diff = step >> 3;
        if ((nibble & 4) != 0) diff += step;
        if ((nibble & 2) != 0) diff += step >> 1;
        if ((nibble & 1) != 0) diff += step >> 2;
        mPredictor += (nibble & 8) != 0 ? -diff : diff;
        // Clamps the predictor to the 16-bit sample range before the cast.
        mPredictor = Math.max(-32768, Math.min(32767, mPredictor));
        mStepIndex = Math.max(0, Math.min(88, mStepIndex + INDEX_TABLE[nibble & 7]));
        return (short) mPredictor;
    }
}
