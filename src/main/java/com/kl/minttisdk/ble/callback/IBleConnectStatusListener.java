package com.kl.minttisdk.ble.callback;

/**
 * Reports connection lifecycle events, keyed by the device string passed in.
 */
public interface IBleConnectStatusListener {
    /**
     * onConnectSuccess
     * @param device device
     */
    void onConnectSuccess(String device);

    /**
     * onConnectFail
     * @param device device
     * @param errorCode error code
     */
    void onConnectFail(String device, int errorCode);

    /**
     * onDisConnected
     * @param device device
     * @param isActive true disConnect actively ; false otherwise
     * @param errorCode error code
     */
    void onDisConnected(String device, boolean isActive, int errorCode);

    /**
     * onUpdateParamsSuccess
     */
    void onUpdateParamsSuccess();

    /**
     * onUpdateParamsFail
     */
    void onUpdateParamsFail();
}
