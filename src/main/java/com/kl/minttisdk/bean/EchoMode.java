package com.kl.minttisdk.bean;

/**
 * The stethoscope's echo mode; getMode() is the byte the device sends and receives.
 */
public enum EchoMode {
    /**
     * These numbers are what the device reads and writes; the test expects diaphragm to read back
     * as 1.
     */
    MODE_BELL_ECHO(0),
    MODE_DIAPHRAGM_ECHO(1);

    private final int mode;

    EchoMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
