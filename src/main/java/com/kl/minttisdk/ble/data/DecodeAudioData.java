/*
 * Turns each byte into two 16-bit samples with IMA ADPCM. A 4-bit code scales the current step
 * into a difference that is added to the predictor, then moves the step index along INDEX_TABLE.
 * The output is twice as long as the input, and a new instance starts at predictor 0 and step
 * index 0.
 */
package com.kl.minttisdk.ble.data;

/**
 * Decodes 4-bit IMA ADPCM, two samples per byte, low nibble first. The predictor and step index
 * carry over from call to call, so one instance serves one stream.
 */
public class DecodeAudioData {
    /**
     * Indexed by the code's three magnitude bits: small codes shrink the step by one index, and
     * larger ones grow it by 2 to 8.
     */
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8};
    /**
     * 89 steps from 7 to 32767; stepIndex is kept within 0..88.
     */
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private int predictor = 0;
    private int stepIndex = 0;

    public short[] decodeData(byte[] data) {
        short[] out = new short[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // For example, byte 0x12 from a fresh state decodes nibble 2 to 3, then nibble 1 to 4.
            out[2 * i] = decodeNibble(data[i] & 0x0f);
            out[2 * i + 1] = decodeNibble((data[i] >> 4) & 0x0f);
        }
        return out;
    }

    private short decodeNibble(int code) {
        int step = STEP_TABLE[stepIndex];
        // diff is step/8, plus step, step/2 and step/4 for magnitude bits 4, 2 and 1; from step 7,
        // code 2 gives 0 + 3 = 3.
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        // Bit 8 is the sign.
        predictor += (code & 8) != 0 ? -diff : diff;
        // The predictor saturates at 16 bits, so the cast cannot wrap.
        predictor = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, predictor));
        stepIndex = Math.max(0, Math.min(STEP_TABLE.length - 1, stepIndex + INDEX_TABLE[code & 7]));
        return (short) predictor;
    }
}
