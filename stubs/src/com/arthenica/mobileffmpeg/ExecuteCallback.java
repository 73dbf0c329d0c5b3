// Stand-in for mobile-ffmpeg's ExecuteCallback (not served by Maven Central): told when an async run ends.
package com.arthenica.mobileffmpeg;

public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
