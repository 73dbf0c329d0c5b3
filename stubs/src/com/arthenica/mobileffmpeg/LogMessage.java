// Stand-in for mobile-ffmpeg's LogMessage (not served by Maven Central): one line ffmpeg wrote to stderr.
package com.arthenica.mobileffmpeg;

public class LogMessage {
    private final String text;

    LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
