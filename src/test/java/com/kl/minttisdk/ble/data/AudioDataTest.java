/*
 * Checks the SDK's audio path piece by piece: ADPCM decoding and the state it keeps between calls,
 * separate decoder state for mic and speaker, little-endian PCM packing, regrouping of 60-sample
 * packets into 256- and 800-sample blocks, and the heart-rate worker's queue under load.
 */
package com.kl.minttisdk.ble.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kl.minttisdk.algo.SmarthoAlgo;
import com.kl.minttisdk.bean.EchoMode;
import com.kl.minttisdk.utils.ArrayUtils;
import com.kl.minttisdk.utils.DecodeAudioDataUtils;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioDataTest {
    /**
     * Worked by hand: 4 then 7 from predictor 0 and step index 0, then 15 and 0 carrying on.
     */
    @Test
    public void adpcmDecodesAndCarriesItsState() {
        DecodeAudioData decoder = new DecodeAudioData();
        // The second call starts from the predictor and step index the first call left, so its
        // expected samples hold only when both calls run on one decoder in this order.
        assertArrayEquals(new short[]{7, 23}, decoder.decodeData(new byte[]{0x74}));
        assertArrayEquals(new short[]{-11, -6}, decoder.decodeData(new byte[]{0x0f}));
    }

    @Test
    public void micAndSpeakerKeepTheirOwnDecoders() {
        DecodeAudioDataUtils utils = DecodeAudioDataUtils.getInstance();
        // The speaker call gets the same 7, 23 as the mic call just before it, so it did not pick
        // up the state the mic decoder was left in.
        assertArrayEquals(new short[]{7, 23}, utils.decodeMicData(new byte[]{0x74}));
        assertArrayEquals(new short[]{7, 23}, utils.decodeSpkData(new byte[]{0x74}));
    }

    @Test
    public void pcmBytesAreLittleEndian() {
        short[] samples = {0x1234, -2, Short.MIN_VALUE};
        byte[] bytes = ArrayUtils.short2ByteArray(samples);
        // 0x1234 packs as 34 12, -2 as fe ff and Short.MIN_VALUE as 00 80, low byte first; the
        // next assert checks the round trip back to the same samples.
        assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xfe, (byte) 0xff, 0x00, (byte) 0x80}, bytes);
        assertArrayEquals(samples, ArrayUtils.byte2ShortArray(bytes));
    }

    /**
     * 60-sample packets are regrouped into 256-sample blocks for the echo canceller (passed
     * through with it off) and into 800-sample blocks for the gain, in order across calls.
     */
    @Test
    public void rawDataIsRegroupedAcrossCalls() {
        HandleRawData handle = HandleRawData.getInstance();
        // The handler is a shared instance, so its buffers and the algorithm state are reset
        // first; with the canceller off, its 256-sample output is the input unchanged.
        handle.reset();
        handle.setOpenAes(false);
        SmarthoAlgo.init_algo();
        short[] mic = new short[1200];
        for (int i = 0; i < mic.length; i++) {
            mic[i] = (short) (i * 13);
        }
        short[] aecStream = new short[0];
        short[] gainBlock = null;
        // 20 packets make 1200 samples. The first packet alone is short of 256, so it gives null.
        // 1200 samples yield four full 256 blocks (1024 samples, 176 left over), and those 1024
        // give exactly one 800 block, on the fourth, since 3 * 256 = 768 is still short.
        for (int packet = 0; packet < 20; packet++) {
            short[] micPacket = Arrays.copyOfRange(mic, packet * 60, packet * 60 + 60);
            short[] aecOut = handle.aecProcessData(micPacket, new short[60]);
            if (packet == 0) {
                assertNull(aecOut);
            }
            if (aecOut != null) {
                assertEquals(256, aecOut.length);
                aecStream = Arrays.copyOf(aecStream, aecStream.length + 256);
                System.arraycopy(aecOut, 0, aecStream, aecStream.length - 256, 256);
                short[] out = handle.clipDistortionAndAutoGain(aecOut, EchoMode.MODE_BELL_ECHO);
                if (out != null) {
                    assertNull(gainBlock);
                    gainBlock = out;
                }
            }
        }
        assertArrayEquals(Arrays.copyOf(mic, aecStream.length), aecStream);
        short[] expected = Arrays.copyOf(mic, 800);
        // The expected block repeats the gain path from a fresh algorithm state: clipping, then
        // filtering the first 800 samples.
        SmarthoAlgo.init_algo();
        SmarthoAlgo.clip_distortion(expected);
        SmarthoAlgo.filter_process(expected);
        assertArrayEquals(expected, gainBlock);
        // Turned back on for later users of the shared handler.
        handle.setOpenAes(true);
    }

    /**
     * Blocks completed while the worker takes the head off the queue are all kept, and each gets
     * its reading.
     */
    @Test
    public void heartRateKeepsEveryBlockWhileTheWorkerRuns() throws InterruptedException {
        AtomicInteger readings = new AtomicInteger();
        HandleHeartRate heartRate = new HandleHeartRate(bpm -> readings.incrementAndGet());
        heartRate.startHandleHr();
        short[] frame = new short[800];
        long end = System.currentTimeMillis() + 60000;
        // The producer stays at most four blocks ahead of the readings, so new blocks keep
        // arriving while the worker is taking the head. The 60 s deadline ends a stalled run
        // instead of hanging it, and the final assert then fails.
        for (int block = 0; block < 20000 && System.currentTimeMillis() < end; block++) {
            while (readings.get() < block - 4 && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            for (int i = 0; i < 30; i++) {
                heartRate.handleHeartRate(frame);
            }
        }
        while (readings.get() < 20000 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        heartRate.stopHandleHr();
        assertEquals(20000, readings.get());
    }
}
