// Stand-in for mobile-ffmpeg's StatisticsCallback (not served by Maven Central): receives ffmpeg's progress.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
