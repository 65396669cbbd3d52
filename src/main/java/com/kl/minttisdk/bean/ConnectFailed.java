package com.kl.minttisdk.bean;

/**
 * The failure handed to ConnectCallback.onConnectFailed.
 */
public class ConnectFailed {
}
