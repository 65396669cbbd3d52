/*
 * Receiver for three streams of short sample arrays plus an integer heart rate.
 */
package com.kl.minttisdk.ble.callback;

public interface IAudioDataCallback {
    void onSpkData(short []spkData);
    void onMicData(short []micData);
    void onProcessData(short []processData);
    void onHeartRate(int heartRate);
}
