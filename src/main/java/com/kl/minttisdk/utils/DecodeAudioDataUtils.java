/*
 * Lazily created singleton, built on first getInstance, that routes mic and speaker byte data to
 * two separate DecodeAudioData instances. This ensures the two streams never share one decoder
 * object.
 */
package com.kl.minttisdk.utils;

import com.kl.minttisdk.ble.data.DecodeAudioData;

public class DecodeAudioDataUtils {
    private DecodeAudioData decodeMicData = new DecodeAudioData();
    private DecodeAudioData decodeSpkData = new DecodeAudioData();

    private DecodeAudioDataUtils() {
    }

    private static class HandleAudioDataHolder {
        private static final DecodeAudioDataUtils INSTANCE = new DecodeAudioDataUtils();
    }

    public static DecodeAudioDataUtils getInstance() {
        return HandleAudioDataHolder.INSTANCE;
    }

    public short[] decodeMicData(byte[] data) {
        return decodeMicData.decodeData(data);
    }

    public short[] decodeSpkData(byte[] data) {
        return decodeSpkData.decodeData(data);
    }
}
