/*
 * Single no-argument notification that implementers receive when packet loss is signalled.
 */
package com.kl.minttisdk.ble.callback;

public interface IAudioPacketLossListener {
    void onPacketLoss();
}
