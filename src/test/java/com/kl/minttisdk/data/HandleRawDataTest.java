/*
 * Checks the frame buffering of HandleRawData: the echo canceller takes chunks of any length and
 * hands out 256-sample frames, the gain stage 800-sample frames, each keeping the rest for the
 * next call. AlgoHelper is initialised before each stage is used.
 */
package com.kl.minttisdk.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.kl.minttisdk.ble.constant.EchoMode;
import com.talnozo.minttialgolib.AlgoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HandleRawDataTest {

    /**
     * A 100 Hz sine at 8000 samples a second, 80 samples a period.
     */
    private static short[] tone(int amplitude, int length) {
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            out[i] = (short) (amplitude * Math.sin(2 * Math.PI * 100 * i / 8000));
        }
        return out;
    }

    private static double rms(short[] data) {
        double sum = 0;
        for (short s : data) {
            // s * s stays in int range: at most 32768 squared, 1,073,741,824.
            sum += s * s;
        }
        return Math.sqrt(sum / data.length);
    }

    @Test
    public void aecFramesOf256CarryOverTheRest() {
        AlgoHelper.aec_process_init();
        HandleRawData raw = new HandleRawData();
        short[] mic = tone(3000, 513);
        short[] spk = new short[513];
        // With a silent speaker the echo canceller passes the microphone through unchanged.
        assertNull(raw.aecProcessData(Arrays.copyOfRange(mic, 0, 200), Arrays.copyOfRange(spk, 0, 200)));
        assertArrayEquals(Arrays.copyOfRange(mic, 0, 256), raw.aecProcessData(Arrays.copyOfRange(mic, 200, 300), Arrays.copyOfRange(spk, 200, 300)));
        // Trace: 200 held gives null; 300 gives samples 0 to 255 and keeps 44; 44 + 212 = 256
        // still gives null; one more sample releases 256 to 511, so a frame comes out only once
        // more than 256 are held.
        assertNull(raw.aecProcessData(Arrays.copyOfRange(mic, 300, 512), Arrays.copyOfRange(spk, 300, 512)));
        assertArrayEquals(Arrays.copyOfRange(mic, 256, 512), raw.aecProcessData(Arrays.copyOfRange(mic, 512, 513), Arrays.copyOfRange(spk, 512, 513)));
    }

    @Test
    public void gainFramesOf800CarryOverAndFollowTheEchoMode() {
        AlgoHelper.init_agcProcess();
        AlgoHelper.init_clip_distortion();
        HandleRawData raw = new HandleRawData();
        short[] quiet = tone(1000, 1601);
        assertNull(raw.clipDistortionAndAutoGain(Arrays.copyOfRange(quiet, 0, 700), EchoMode.MODE_BELL_ECHO));
        short[] bell = raw.clipDistortionAndAutoGain(Arrays.copyOfRange(quiet, 700, 860), EchoMode.MODE_BELL_ECHO);
        assertEquals(800, bell.length);
        // Same pattern at 800: 700 gives null, 860 gives a frame and keeps 60, 60 + 740 = 800
        // gives null, one more releases the next frame; samples 800 to 859 came with a bell-mode
        // call, yet this frame, released in diaphragm mode, is expected to be lifted.
        assertNull(raw.clipDistortionAndAutoGain(Arrays.copyOfRange(quiet, 860, 1600), EchoMode.MODE_DIAPHRAGM_ECHO));
        short[] diaphragm = raw.clipDistortionAndAutoGain(Arrays.copyOfRange(quiet, 1600, 1601), EchoMode.MODE_DIAPHRAGM_ECHO);
        // Bell mode only filters the quiet tone; diaphragm mode's automatic gain lifts it.
        assertEquals(rms(Arrays.copyOfRange(quiet, 0, 800)), rms(bell), 100);
        assertTrue(rms(diaphragm) > 1.5 * rms(bell));
    }
}
