package com.kl.minttisdk.algo;

import com.kl.minttisdk.ble.data.HandleRawData;

/**
 * Entry to the audio algorithms: echo cancelling and noise suppression, with the flag that says
 * whether they are set up for a stream.
 */
public class AlgoManager {
    /**
     * Volatile so a flag set on one thread is seen by others.
     */
    private volatile boolean isAlgoInit = false;

    private AlgoManager() {
    }

    /**
     * The holder class creates the instance on the first getInstance, and class loading makes that
     * thread safe.
     */
    private static class AlgoManagerHolder {
        private static final AlgoManager INSTANCE = new AlgoManager();
    }

    public static AlgoManager getInstance() {
        return AlgoManagerHolder.INSTANCE;
    }

    public void initAlgo() {
        SmarthoAlgo.init_algo();
        isAlgoInit = true;
    }

    /**
     * Clears the flag only; the algorithm state stays until the next init_algo.
     */
    public void releaseAlgo() {
        isAlgoInit = false;
    }

    public boolean getIsAlgoInit() {
        return isAlgoInit;
    }

    /**
     * @return the next 256-sample echo-cancelled block, or null until one fills
     */
    public short[] aecProcessData(short[] micData, short[] spkData) {
        return HandleRawData.getInstance().aecProcessData(micData, spkData);
    }

    public void noiseSuppressionProcess(short[] data) {
        SmarthoAlgo.ns_process(data);
    }
}
