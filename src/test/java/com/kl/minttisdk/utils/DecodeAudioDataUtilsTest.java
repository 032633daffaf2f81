package com.kl.minttisdk.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DecodeAudioDataUtilsTest {

    @Test
    public void eachStreamDecodesImaAdpcmWithItsOwnState() {
        byte[] coded = {0x07, 0x77};
        // Nibble 7 at step 7 adds 11, then nibble 0 at step 16 adds 2, giving 11 and then 13.
        short[] expected = {11, 13, 38, 94};
        assertArrayEquals(expected, DecodeAudioDataUtils.getInstance().decodeSpkData(coded));
        // The microphone decoder starts from its own fresh state, so the same bytes give the same
        // samples.
        assertArrayEquals(expected, DecodeAudioDataUtils.getInstance().decodeMicData(coded));
        // The speaker stream goes on from predictor 94 and step 66; a negative nibble steps down.
        assertArrayEquals(new short[]{102, 95}, DecodeAudioDataUtils.getInstance().decodeSpkData(new byte[]{(byte) 0x80}));
    }
}
