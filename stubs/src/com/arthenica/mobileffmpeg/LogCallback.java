// Stand-in for mobile-ffmpeg's LogCallback (not served by Maven Central): receives ffmpeg's log lines.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
