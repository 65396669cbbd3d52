/*
 * Outcome of a write, reported as success or failure with no payload.
 */
package com.kl.minttisdk.ble.callback;

public interface IBleWriteResponse {
    void onWriteSuccess();
    void onWriteFailed();
}
