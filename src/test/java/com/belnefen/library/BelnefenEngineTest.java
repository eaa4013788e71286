/*
 * Checks BelnefenEngine's graphic EQ through its singleton, which is released after each test. The
 * first test reads the frequency grid at x scale 1, sets band 5 to +6 dB and the preamp to -2 dB,
 * and expects a peak near 1000 Hz of 6 - 2 = 4 dB, with the first grid point showing only the
 * preamp. The second test expects presets up to 3 to leave all ten levels at zero, and preset 16
 * to copy its levels into the bands.
 */
package com.belnefen.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelnefenEngineTest {

    private final BelnefenEngine engine = BelnefenEngine.getInstance();

    @After
    public void release() {
        engine.release();
    }

    @Test
    public void bandGainPeaksTheCurveAtItsFrequencyAndPreampShiftsIt() {
        engine.setFreqRspXScale(1);
        int n = engine.getFreqZGridCount();
        float[] freqs = new float[n];
        engine.getFreqZGrid(freqs);
        engine.setGeqBandGain(5, 6f);
        engine.setGeqPreampGain(-2f);
        float[] curve = engine.getEqFreqZ(new float[n], n);
        int peak = 0;
        for (int i = 1; i < n; i++)
            if (curve[i] > curve[peak])
                peak = i;
        // The search keeps the first highest point, and the 20 Hz tolerance allows for the grid's
        // spacing.
        assertEquals(1000f, freqs[peak], 20f);
        assertEquals(4f, curve[peak], 0.05f);
        assertEquals(-2f, curve[0], 0.05f);
    }

    @Test
    public void onlyPresetsAboveThreeAreLoadedIntoTheBands() {
        engine.setGeqPreset(3);
        assertArrayEquals(new float[10], engine.getGeqLevels(), 0f);
        engine.setGeqPreset(16);
        assertArrayEquals(engine.getGeqPresetLevels(16), engine.getGeqLevels(), 0f);
    }
}
