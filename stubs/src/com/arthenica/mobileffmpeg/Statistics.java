// Stand-in for mobile-ffmpeg's Statistics (not served by Maven Central): one ffmpeg progress line
// ("frame=  25 fps=... time=00:00:01.00 bitrate=... speed=..."), parsed.
package com.arthenica.mobileffmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statistics {
    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final int videoFrameNumber;
    private final int time;

    Statistics(int videoFrameNumber, int time) {
        this.videoFrameNumber = videoFrameNumber;
        this.time = time;
    }

    /** Parses an ffmpeg progress line; null when the line is not one. */
    static Statistics parse(String line) {
        if (line == null || !line.contains("time=") || !line.contains("speed=")) return null;
        Matcher t = TIME.matcher(line);
        if (!t.find()) return null;
        double seconds = Integer.parseInt(t.group(2)) * 3600.0 + Integer.parseInt(t.group(3)) * 60.0
                + Double.parseDouble(t.group(4));
        int ms = (int) Math.round(seconds * 1000) * (t.group(1).isEmpty() ? 1 : -1);
        Matcher f = FRAME.matcher(line);
        int frame = f.find() ? Integer.parseInt(f.group(1)) : 0;
        return new Statistics(frame, ms);
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    /** Position reached in the output, in milliseconds. */
    public int getTime() {
        return time;
    }
}
