/*
 * Checks each SmarthoAlgo stage on synthetic blocks. Echo cancelling gets a delayed, halved copy
 * of Gaussian noise, and gain control gets repeated quiet sines. Soft clipping is checked above
 * and below the knee. Heart rate is read from a heartbeat, from silence and from noise, and noise
 * suppression from a quiet, loud, quiet sequence. setUp resets the shared static state before each
 * test, since the stages remember earlier blocks.
 */
package com.kl.minttisdk.algo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.Random;

import stubs.Stethoscope;

public class SmarthoAlgoTest {
    @Before
    public void setUp() {
        SmarthoAlgo.init_algo();
    }

    /**
     * RMS over [from, to).
     */
    private static double rms(short[] data, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) data[i] * data[i];
        }
        return Math.sqrt(sum / (to - from));
    }

    /**
     * 100 Hz at 8 kHz gives 80 samples per period, so 800 samples are exactly ten periods; the RMS
     * is amplitude/√2.
     */
    private static short[] sine(double amplitude, int length) {
        short[] data = new short[length];
        for (int i = 0; i < length; i++) {
            data[i] = (short) (amplitude * Math.sin(2 * Math.PI * 100 * i / 8000));
        }
        return data;
    }

    /**
     * A mic that hears only a delayed, scaled copy of the speaker is cancelled to a small rest.
     */
    @Test
    public void echoCancellerRemovesTheSpeaker() {
        // A fixed seed makes the signal, and so the result, the same on every run.
        Random random = new Random(1);
        int blocks = 40;
        // Ten spare samples cover the speaker's lead over the mic.
        short[] speaker = new short[256 * blocks + 10];
        for (int i = 0; i < speaker.length; i++) {
            speaker[i] = (short) (random.nextGaussian() * 4000);
        }
        double micEnergy = 0, outEnergy = 0;
        for (int b = 0; b < blocks; b++) {
            short[] spk = new short[256], mic = new short[256], out = new short[256];
            for (int i = 0; i < 256; i++) {
                spk[i] = speaker[10 + b * 256 + i];
                // At each time t the mic hears half of the speaker sample from 10 samples earlier:
                // an echo with a delay of 10, well within the 128 taps.
                mic[i] = (short) (speaker[b * 256 + i] / 2);
            }
            SmarthoAlgo.aec_process(mic, spk, out);
            // Only the last four blocks are measured, after the weights have converged.
            if (b >= blocks - 4) {
                micEnergy += rms(mic, 0, 256);
                outEnergy += rms(out, 0, 256);
            }
        }
        assertTrue("left " + outEnergy / micEnergy, outEnergy < 0.05 * micEnergy);
    }

    @Test
    public void gainRaisesAQuietDiaphragmBlockTowardItsTarget() {
        // An RMS of about 707 asks for gain 4.24, and after 16 blocks the gain is within 0.7^16 of
        // it, which puts the RMS near 3000.
        short[] block = sine(1000, 800);
        double before = rms(block, 0, 800);
        SmarthoAlgo.agc_process(block);
        double first = rms(block, 0, 800);
        assertTrue(first > before);
        for (int i = 0; i < 15; i++) {
            block = sine(1000, 800);
            SmarthoAlgo.agc_process(block);
        }
        assertEquals(3000, rms(block, 0, 800), 300);
    }

    @Test
    public void clipDistortionLimitsPeaksAndLeavesQuietSamples() {
        // Peaks of 20000 stay below the 26214 knee, so nothing changes.
        short[] quiet = sine(20000, 800);
        short[] kept = quiet.clone();
        SmarthoAlgo.clip_distortion(quiet);
        assertArrayEquals(kept, quiet);

        short[] clipped = {Short.MAX_VALUE, 30000, Short.MIN_VALUE, -27000};
        SmarthoAlgo.clip_distortion(clipped);
        // Peaks are limited but keep their order: 32767 falls to about 31205, and 30000 stays
        // above the knee.
        assertTrue(clipped[0] < Short.MAX_VALUE && clipped[0] > clipped[1] && clipped[1] > 26214);
        assertTrue(clipped[2] > Short.MIN_VALUE + 1000 && clipped[2] < clipped[3] && clipped[3] < -26214);
    }

    @Test
    public void heartRateFromTheRhythmOfTheSound() {
        assertEquals(72, SmarthoAlgo.getHeartRate(Stethoscope.heartbeat(72, 24000)), 3);
        // Silence has zero correlation at lag 0, so it reads 0.
        assertEquals(0, SmarthoAlgo.getHeartRate(new short[24000]));
        Random random = new Random(2);
        short[] noise = new short[24000];
        for (int i = 0; i < noise.length; i++) {
            noise[i] = (short) (random.nextGaussian() * 3000);
        }
        // In the seeded noise no lag reaches 30% of lag 0.
        assertEquals(0, SmarthoAlgo.getHeartRate(noise));
    }

    @Test
    public void noiseSuppressionAttenuatesTheNoiseFloorOnly() {
        // The first block sets the floor to about 354.
        short[] noise = sine(500, 800);
        SmarthoAlgo.ns_process(noise);
        short[] louder = sine(5000, 800);
        short[] kept = louder.clone();
        // An RMS of about 3536 is above twice the floor, so it passes untouched, and the floor
        // only creeps up 2%.
        SmarthoAlgo.ns_process(louder);
        assertArrayEquals(kept, louder);
        noise = sine(500, 800);
        SmarthoAlgo.ns_process(noise);
        // Back at 354, the block is within twice the floor and is scaled to 30%.
        assertTrue(rms(noise, 0, 800) < 0.5 * rms(sine(500, 800), 0, 800));
    }
}
