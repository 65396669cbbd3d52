/*
 * Groups microphone frames into 30-frame blocks and turns each block into a heart rate on a
 * background thread. handleHeartRate copies frames into one 24000-sample buffer and, on the 30th
 * frame, queues a copy in a list guarded by its own lock. startHandleHr clears the queue, resets
 * the count and submits a loop to a single-thread executor. That loop runs
 * SmarthoAlgo.getHeartRate on the oldest block and reports the result to the listener until
 * stopHandleHr clears the flag.
 */
package com.kl.minttisdk.ble.data;

import com.kl.minttisdk.algo.SmarthoAlgo;
import com.kl.minttisdk.ble.callback.IHeartRateListener;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HandleHeartRate {
    private int heartRateCount = 0;//开启心率，收到的数据包计数，满30帧处理一次
    private short []mHeartRateData = new short[24000];//开启心率后，收集心率数据
    private LinkedList<short[]> mHeartRateList = new LinkedList<>();
    private volatile boolean isHandle = false;
    private final ExecutorService mHeartRateExecutorService = Executors.newSingleThreadExecutor();
    private IHeartRateListener heartRateListener;

    public HandleHeartRate(IHeartRateListener listener) {
        this.heartRateListener = listener;
    }

    /**
     * 开启心率后，处理音频数据
     */
    public void handleHeartRate(short[] micData) {
        // Frame n lands at offset length*n, so 30 frames must fit in 24000 samples; for example,
        // 800-sample frames fill it exactly.
        System.arraycopy(micData, 0, mHeartRateData, micData.length * heartRateCount, micData.length);
        heartRateCount++;
        if (heartRateCount == 30) {
            synchronized (mHeartRateList) {
                // The clone lets the next 30 frames overwrite the buffer without changing the
                // queued block.
                mHeartRateList.add(mHeartRateData.clone());
            }
            heartRateCount = 0;
        }
    }

    public void startHandleHr() {
        isHandle = true;
        if (mHeartRateList == null) {
            mHeartRateList = new LinkedList<>();
        }
        synchronized (mHeartRateList) {
            mHeartRateList.clear();
        }
        heartRateCount = 0;
        mHeartRateExecutorService.submit(heartRateRunnable);
    }

    public void stopHandleHr() {
        isHandle = false;
    }

    private final Runnable heartRateRunnable = new Runnable() {
        @Override
        public void run() {
            // The lock is held while the algorithm and listener run, so an enqueue waits for them.
            // An empty queue spins with yield rather than blocking.
            while (isHandle) {
                synchronized (mHeartRateList) {
                    if (mHeartRateList != null && mHeartRateList.size() > 0) {
                        short[] resData = mHeartRateList.getFirst();
                        if (resData != null) {
                            int heartRate = SmarthoAlgo.getHeartRate(resData);
                            if (heartRateListener != null) {
                                heartRateListener.onHeartRate(heartRate);
                            }
                        }
                        mHeartRateList.removeFirst();
                    } else {
                        Thread.yield();
                    }
                }
            }
        }
    };
}
