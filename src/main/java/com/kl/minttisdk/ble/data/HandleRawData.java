/*
 * Regroups arbitrary-length audio frames into fixed blocks for processing and returns at most one
 * processed block per call, or null. aecProcessData pairs mic and speaker samples into 256-sample
 * blocks; clipDistortionAndAutoGain buffers single-stream samples into 800-sample blocks. In each,
 * samples left over after a block fills are saved and replayed at the start of the next call.
 * getInstance returns one shared instance, so all callers share these partial blocks until reset.
 */
package com.kl.minttisdk.ble.data;

import com.kl.minttisdk.algo.SmarthoAlgo;
import com.kl.minttisdk.bean.EchoMode;

public class HandleRawData {
    private static class holder {
        private static final HandleRawData handleRawData = new HandleRawData();
    }

    public static HandleRawData getInstance() {
        return holder.handleRawData;
    }

    private short []mAecRemainPkgMic = new short[256];
    private short []mAecRemainPkgSpk = new short[256];
    private short []aecMicIn = new short[256];
    private short []aecSpkIn = new short[256];
    private int aecWritedCount = 0;
    private int aecRemainCount = 0;
    private boolean canProcessAec = false;

    private short []mGainRemainPkg = new short[800];
    private short []mInputData = new short[800];
    private int gainWritedCount = 0;
    private int gainRemainCount = 0;
    private boolean canProcessGain = false;
    private boolean isOpenAes = true;

    public void setOpenAes(boolean openAes) {
        isOpenAes = openAes;
    }

    /**
     * Example with 100-sample frames: calls 1 and 2 write 200 samples and return null. Call 3
     * writes 56, finds the block full, saves 44 samples and returns the block. Call 4 restores
     * those 44 before writing its own samples. spkData must be at least as long as micData.
     */
    public short[] aecProcessData(short[] micData, short[] spkData) {
        short []aecOut = new short[256];
        /**
         * 写入上一包余留的数据micData
         */
        if (aecWritedCount == 0 && aecRemainCount != 0) {//上一包有余留数据
            for (int index = 0; index < aecRemainCount; index++) {
                aecMicIn[aecWritedCount] = mAecRemainPkgMic[index];//上次剩余的数据写入
                aecSpkIn[aecWritedCount] = mAecRemainPkgSpk[index];//上次剩余的数据写入
                aecWritedCount++;//更新写入次数
            }
            aecRemainCount = 0;
        }
        /**
         * 写入当前未全部写入的数据micData
         */
        for (int index = 0; index < micData.length;) {//数据未处理完
            // If the last input sample exactly fills the block, the loop ends without emitting it.
            // The next call then saves all its input as remainder and returns that full block one
            // call late.
            if (aecWritedCount != 256) {//数据填不满一包
                aecMicIn[aecWritedCount] = micData[index];
                aecSpkIn[aecWritedCount] = spkData[index];
                index++;
                aecWritedCount++;
            } else {
                aecRemainCount = micData.length - index;//本次未写入完的数据micData
                aecWritedCount = 0;
                for (int i = 0; i < aecRemainCount; i++) {//保存未写入完的数据micData，供下一次使用
                    mAecRemainPkgMic[i] = micData[index + i];//记录剩余的数据mic，留到下次继续填充一包数据
                    mAecRemainPkgSpk[i] = spkData[index + i];//记录剩余的数据spk，留到下次继续填充一包数据
                }
                canProcessAec = true;//可执行aec处理的标志位置true
                break;
            }
        }
        if (canProcessAec) {//达到一包数据
            // With AEC off, only the mic block is passed through and the speaker samples are
            // ignored.
            if (isOpenAes) {
                SmarthoAlgo.aec_process(aecMicIn, aecSpkIn, aecOut);
            } else {
                System.arraycopy(aecMicIn, 0, aecOut, 0, aecOut.length);
            }
            canProcessAec = false;
            return aecOut;
        }

        return null;
    }

    /**
     * @param inputData 音频数据
     * @param echoMode 音频模式
     * @return 处理后的音频数据
     */
    public short[] clipDistortionAndAutoGain(short[] inputData, EchoMode echoMode) {
        short []resultData = new short[800];
        /**
         * 1. 写入上一包余留的数据inputData
         */
        if (gainWritedCount == 0 && gainRemainCount != 0) {//上一包有余留数据
            for (int index = 0; index < gainRemainCount; index++) {
                mInputData[gainWritedCount] = mGainRemainPkg[index];//上次剩余的数据写入
                gainWritedCount++;//更新写入次数
            }
            gainRemainCount = 0;
        }
        /**
         * 2. 写入当前未全部写入的数据inputData
         */
        for (int index = 0; index < inputData.length;) {//数据未处理完
            if (gainWritedCount != 800) {//数据填不满一包
                mInputData[gainWritedCount] = inputData[index];
                index++;
                gainWritedCount++;
            } else {
                gainRemainCount = inputData.length - index;//本次未写入完的数据inputData
                gainWritedCount = 0;
                for (int i = 0; i < gainRemainCount; i++) {//保存未写入完的数据inputData，供下一次使用
                    mGainRemainPkg[i] = inputData[index + i];//记录剩余的数据inputData，留到下次继续填充一包数据
                }
                canProcessGain = true;//可执行增益处理的标志位置true
                break;
            }
        }
        if (canProcessGain) {//达到一包数据
            // Processing runs on a copy, so the in-place algorithms never alter the internal
            // buffer.
            System.arraycopy(mInputData, 0, resultData, 0, mInputData.length);
            // Diaphragm mode gets automatic gain only; every other mode gets clipping followed by
            // filtering.
            if (echoMode == EchoMode.MODE_DIAPHRAGM_ECHO) {
                SmarthoAlgo.agc_process(resultData);
            } else {
                SmarthoAlgo.clip_distortion(resultData);
                SmarthoAlgo.filter_process(resultData);
            }
            canProcessGain = false;
            return resultData;
        }
        return null;
    }

    /**
     * Drops all partial blocks and remainders by reallocating them. The AEC on/off setting is
     * kept.
     */
    public void reset() {
        canProcessAec = false;
        canProcessGain = false;
        mAecRemainPkgMic = new short[256];
        mAecRemainPkgSpk = new short[256];
        aecMicIn = new short[256];
        aecSpkIn = new short[256];
        aecWritedCount = 0;
        aecRemainCount = 0;
        mGainRemainPkg = new short[800];
        mInputData = new short[800];
        gainWritedCount = 0;
        gainRemainCount = 0;
    }
}
