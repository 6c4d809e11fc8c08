package com.zaldavio.nativesoundpool.bass;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public final class DevicePropertyCalculator {

    public static boolean bUseOpenSlSL = false;

    public static boolean supportUseOpenSL() {
        if (Build.VERSION.SDK_INT >= 14) {
            return true;
        }
        return false;
    }


    /**
     * Detects whether to low latency feature is supported by the device.
     *
     * @param context the calling context.
     * @return true if the device supports <code>FEATURE_AUDIO_LOW_LATENCY</code>
     */
    @TargetApi(9)
    public static boolean detectLowLatency(Context context) {

        final PackageManager pm = context.getPackageManager();

        return pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
    }


    public static boolean isAboveAndroid7Device() {
        if (Build.VERSION.SDK_INT >= 24) {
            return true;
        }
        return false;
    }

    /**
     * Calculates and returns the recommended audio sample rate for the device.
     *
     * @param context the calling context.
     * @return the recommended audio sample rate in Hertz for the device.
     */
    public static int getRecommendedSampleRate(Context context) {
        String sampleRate = null;
        // getProperty needs API 17. The native rate is used only when the low-latency feature is
        // reported; otherwise the result is 44100.
        if (Build.VERSION.SDK_INT >= 17) {
            if (detectLowLatency(context)) {
                AudioManager myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (myAudioMgr != null) {
                    sampleRate = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                }
            }
        }
        if (sampleRate != null) {
            // parseInt throws NumberFormatException if the property is not numeric.
            return Integer.parseInt(sampleRate);
        }
        return 44100;
    }

    /**
     * Calculates and returns the recommended audio buffer size for the device.
     *
     * @param context the calling context.
     * @return the recommended block size in samples for the device.
     */
    public static int getRecommendedBufferSize(Context context) {
        String bufferSize = null;
        // Unlike the sample rate, frames per buffer is read whether or not low latency is
        // reported.
        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager myAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (myAudioMgr != null) {
                bufferSize = myAudioMgr.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            }
        }
        if (bufferSize != null) {
            return Integer.parseInt(bufferSize);
        }
        return getMinimumBufferSize(context);
    }

    @SuppressWarnings("deprecation")
    private static int getMinimumBufferSize(Context context) {
        // Halving or doubling a positive size always ends in 96..256. For example, 3528 becomes
        // 1764, 882, 441 and then 220.
        int bufferSize = AudioTrack.getMinBufferSize(getRecommendedSampleRate(context),
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // keep the size between 96 and 256 by halving or doubling
        while (bufferSize > 256) {
            bufferSize /= 2;
        }

        while (bufferSize < 96) {
            bufferSize *= 2;
        }

        return bufferSize;
    }

    /**
     * Calculates and returns the maximum audio buffer size for the device.
     *
     * @param context the calling context.
     * @return the desired buffer size which is this amount of multiple the
     * minimum size.
     */
    public static int getMaximumBufferSize(Context context) {
        int bufferSize = getRecommendedBufferSize(context);

        // For example, 256 becomes 2048 and is kept, while 2048 becomes 16384 and is halved to
        // 8192.
        bufferSize *= 8;

        while (bufferSize > 10000) {
            bufferSize /= 2;
        }

        return bufferSize;
    }
}
