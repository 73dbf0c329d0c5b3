// Stand-in for mobile-ffmpeg's Config (not served by Maven Central): return codes and the log/statistics
// callbacks that FFmpeg's runs of Debian's ffmpeg report to.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

public class Config {
    public static final String TAG = "mobile-ffmpeg";
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile LogCallback logCallback;
    private static volatile StatisticsCallback statisticsCallback;

    private Config() {
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    static void log(LogMessage message) {
        LogCallback cb = logCallback;
        if (cb != null) onMainThread(() -> cb.apply(message));
    }

    static void statistics(Statistics statistics) {
        StatisticsCallback cb = statisticsCallback;
        if (cb != null) onMainThread(() -> cb.apply(statistics));
    }

    /** Runs r on the Android main thread; without a main looper (plain JVM) runs it right away. */
    static void onMainThread(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main != null) new Handler(main).post(r);
        else r.run();
    }
}
