/*
 * Keeps one static copy of each stage's state, so every caller in the process feeds the same echo
 * canceller, low-pass filter, gain control and noise floor. The synchronized stages all share the
 * class lock. Every stage works in place on its block except aec_process, which reads a mic block
 * and a speaker block and writes the difference into a third array. clip_distortion and
 * getHeartRate keep nothing between calls. The static block fixes the filter coefficients once and
 * then calls init_algo, so the echo canceller's arrays exist before the first block arrives.
 */
package com.kl.minttisdk.algo;

/**
 * The stethoscope's signal processing on 16-bit PCM at 8 kHz. Each stage keeps its state from
 * block to block; init_algo resets all of it for a new stream.
 */
public class SmarthoAlgo {
    private static final int SAMPLE_RATE = 8000;

    //回声消除: NLMS自适应滤波
    private static final int AEC_TAPS = 128;
    /**
     * NLMS step size; because the update is divided by the speaker energy, how fast it adapts does
     * not depend on loudness.
     */
    private static final double AEC_STEP = 0.5;
    /**
     * Weight k multiplies the speaker sample from k samples ago.
     */
    private static double[] aecWeights;
    /**
     * Ring buffer of the last 128 speaker samples; aecPos marks the newest one.
     */
    private static double[] aecHistory;
    private static int aecPos;

    //削波修复: 超过拐点的采样平滑限幅
    private static final double CLIP_KNEE = 0.8 * Short.MAX_VALUE;

    //钟模式低通滤波(二阶Butterworth)
    private static final double LOW_PASS_HZ = 500;
    private static final double LP_B0, LP_B1, LP_B2, LP_A1, LP_A2;
    private static double lpX1, lpX2, lpY1, lpY2;

    //膜模式自动增益
    private static final double AGC_TARGET_RMS = 3000;
    private static final double AGC_MIN_GAIN = 0.5;
    private static final double AGC_MAX_GAIN = 8;
    private static final double AGC_SMOOTHING = 0.3;
    /**
     * The gain in force at the end of the last block; the next block's ramp starts from it.
     */
    private static double agcGain;

    //降噪: 跟踪噪声底，接近噪声底的块衰减
    private static final double NS_MARGIN = 2;
    private static final double NS_ATTENUATION = 0.3;
    private static final double NS_FLOOR_RISE = 1.02;
    /**
     * The learnt noise level as an RMS; 0 means no block has been seen since init_algo.
     */
    private static double noiseFloor;

    //心率: 包络自相关
    private static final int ENVELOPE_RATE = 100;
    private static final int MIN_BPM = 40;
    private static final int MAX_BPM = 200;
    private static final double MIN_RHYTHM = 0.3;

    static {
        // Corner at 500 Hz: w0 = 2π·500/8000 = π/8, about 0.393 rad.
        double w0 = 2 * Math.PI * LOW_PASS_HZ / SAMPLE_RATE;
        // Dividing by √2 sets Q to 1/√2, which gives the flat Butterworth passband.
        double alpha = Math.sin(w0) / Math.sqrt(2);
        double a0 = 1 + alpha;
        LP_B0 = (1 - Math.cos(w0)) / 2 / a0;
        LP_B1 = (1 - Math.cos(w0)) / a0;
        LP_B2 = LP_B0;
        LP_A1 = -2 * Math.cos(w0) / a0;
        LP_A2 = (1 - alpha) / a0;
        // Runs after the coefficients are set, so the state arrays exist before any caller uses
        // them.
        init_algo();
    }

    public static synchronized void init_algo() {
        aecWeights = new double[AEC_TAPS];
        aecHistory = new double[AEC_TAPS];
        aecPos = 0;
        lpX1 = lpX2 = lpY1 = lpY2 = 0;
        agcGain = 1;
        noiseFloor = 0;
    }

    /**
     * Learns how the speaker signal reaches the mic and writes the mic less that estimate to out.
     */
    public static synchronized void aec_process(short[] mic, short[] spk, short[] out) {
        // For each sample: store the speaker sample, predict the echo from the last 128, subtract
        // it, and nudge the weights along the error.
        for (int n = 0; n < mic.length; n++) {
            // Advancing before the write keeps aecPos on the newest sample, so delay k is read
            // from slot aecPos−k, plus 128 to stay non-negative.
            aecPos = (aecPos + 1) % AEC_TAPS;
            aecHistory[aecPos] = spk[n];
            double estimate = 0;
            double energy = 0;
            for (int k = 0; k < AEC_TAPS; k++) {
                double x = aecHistory[(aecPos - k + AEC_TAPS) % AEC_TAPS];
                estimate += aecWeights[k] * x;
                energy += x * x;
            }
            double error = mic[n] - estimate;
            // With an all-zero speaker history the estimate is 0 and the weights stay put, so the
            // mic passes through unchanged.
            if (energy > 0) {
                // The +1 keeps mu finite when the history's energy is tiny.
                double mu = AEC_STEP * error / (energy + 1);
                for (int k = 0; k < AEC_TAPS; k++) {
                    aecWeights[k] += mu * aecHistory[(aecPos - k + AEC_TAPS) % AEC_TAPS];
                }
            }
            out[n] = clamp(error);
        }
    }

    public static void clip_distortion(short[] data) {
        // Headroom above the knee: 32767 − 26213.6 = 6553.4.
        double room = Short.MAX_VALUE - CLIP_KNEE;
        for (int i = 0; i < data.length; i++) {
            double level = Math.abs((double) data[i]);
            if (level > CLIP_KNEE) {
                // tanh keeps the excess under one room, so output stays below full scale; for
                // example 32767 gives 26213.6 + 6553.4·tanh(1) ≈ 31205, and samples at or below
                // the knee are not touched.
                double limited = CLIP_KNEE + room * Math.tanh((level - CLIP_KNEE) / room);
                data[i] = (short) Math.round(Math.signum(data[i]) * limited);
            }
        }
    }

    public static synchronized void filter_process(short[] data) {
        for (int i = 0; i < data.length; i++) {
            double x = data[i];
            double y = LP_B0 * x + LP_B1 * lpX1 + LP_B2 * lpX2 - LP_A1 * lpY1 - LP_A2 * lpY2;
            lpX2 = lpX1;
            lpX1 = x;
            lpY2 = lpY1;
            lpY1 = y;
            data[i] = clamp(y);
        }
    }

    /**
     * Moves the gain a step toward the one that brings the block to the target level, ramping
     * across the block so that it does not jump.
     */
    public static synchronized void agc_process(short[] data) {
        double rms = rms(data);
        double wanted = rms > 0 ? AGC_TARGET_RMS / rms : AGC_MAX_GAIN;
        // Limited to 0.5..8; a sine of amplitude 1000 has RMS ≈ 707 and asks for 3000/707 ≈ 4.24.
        wanted = Math.max(AGC_MIN_GAIN, Math.min(AGC_MAX_GAIN, wanted));
        double from = agcGain;
        // Moves only 30% of the way per block: starting at 1 toward 4.24, the first block ends at
        // 1.97, and after n blocks the gap left is 0.7^n of the first one.
        agcGain += AGC_SMOOTHING * (wanted - agcGain);
        for (int i = 0; i < data.length; i++) {
            // Sample i gets (i+1)/n of the gain change, so the last sample has the full new gain
            // and the next block starts from it.
            double gain = from + (agcGain - from) * (i + 1) / data.length;
            data[i] = clamp(data[i] * gain);
        }
    }

    /**
     * The floor starts at the first block, follows quieter blocks at once and rises slowly, so
     * steady noise is learnt.
     */
    public static synchronized void ns_process(short[] data) {
        double rms = rms(data);
        // A quieter block resets the floor to its own level, while a louder one lifts it by only
        // 2% however loud it is, so a burst of sound barely moves the floor.
        noiseFloor = noiseFloor <= 0 || rms < noiseFloor ? rms : noiseFloor * NS_FLOOR_RISE;
        // A block within twice the floor counts as noise and is scaled to 30%; the first block
        // after init always counts, since its RMS equals the floor.
        if (rms <= NS_MARGIN * noiseFloor) {
            for (int i = 0; i < data.length; i++) {
                data[i] = (short) Math.round(data[i] * NS_ATTENUATION);
            }
        }
    }

    /**
     * @return beats per minute from the autocorrelation of the sound's envelope, or 0 where no
     * rhythm between MIN_BPM and MAX_BPM stands out
     */
    public static int getHeartRate(short[] data) {
        int window = SAMPLE_RATE / ENVELOPE_RATE;
        // Trailing samples that fill no 80-sample window are ignored; input shorter than one
        // window gives an empty envelope and a result of 0.
        double[] envelope = new double[data.length / window];
        double mean = 0;
        for (int i = 0; i < envelope.length; i++) {
            for (int j = 0; j < window; j++) {
                envelope[i] += Math.abs(data[i * window + j]);
            }
            // Subtracting the mean next makes the correlation follow swings in loudness rather
            // than the overall level.
            mean += envelope[i] / envelope.length;
        }
        for (int i = 0; i < envelope.length; i++) {
            envelope[i] -= mean;
        }
        // Lags are in envelope points: 6000/200 = 30 for 200 bpm, up to 6000/40 = 150 for 40 bpm.
        int minLag = 60 * ENVELOPE_RATE / MAX_BPM;
        int maxLag = 60 * ENVELOPE_RATE / MIN_BPM;
        // Two spare slots keep best+1 in range at lag 150; lags past the envelope's end stay 0.
        double[] correlation = new double[maxLag + 2];
        for (int lag = 0; lag < correlation.length && lag < envelope.length; lag++) {
            for (int i = 0; i + lag < envelope.length; i++) {
                correlation[lag] += envelope[i] * envelope[i + lag];
            }
        }
        int best = minLag;
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (correlation[lag] > correlation[best]) {
                best = lag;
            }
        }
        // Silence or a constant level gives correlation[0] ≤ 0, and a peak below 30% of it means
        // no steady rhythm.
        if (correlation[0] <= 0 || correlation[best] < MIN_RHYTHM * correlation[0]) {
            return 0;
        }
        double before = correlation[best - 1], after = correlation[best + 1];
        double curve = before - 2 * correlation[best] + after;
        // A parabola through the three points places the peak between lags; curve < 0 only at a
        // true peak, and otherwise no shift is applied.
        double shift = curve < 0 ? 0.5 * (before - after) / curve : 0;
        // For example, at 72 bpm beats fall every 83.3 points: a peak at 83 with a shift of about
        // 0.33 gives 6000/83.33 = 72, where lag 83 alone would give 72.3.
        return (int) Math.round(60.0 * ENVELOPE_RATE / (best + shift));
    }

    private static double rms(short[] data) {
        double sum = 0;
        for (short sample : data) {
            sum += (double) sample * sample;
        }
        return Math.sqrt(sum / data.length);
    }

    private static short clamp(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
