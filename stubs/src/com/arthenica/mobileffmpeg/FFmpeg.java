// Stand-in for mobile-ffmpeg's FFmpeg (not served by Maven Central): runs Debian's ffmpeg with the same arguments.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong NEXT_ID = new AtomicLong(3000);

    private FFmpeg() {
    }

    /**
     * Starts "ffmpeg" + arguments on a background thread and returns its execution id. Each output line goes to
     * the log callback, progress lines also to the statistics callback, and at the end callback.apply(id, exit code);
     * all delivered on the main thread.
     */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long id = NEXT_ID.getAndIncrement();
        Thread t = new Thread(() -> {
            int rc = run(arguments);
            if (callback != null) Config.onMainThread(() -> callback.apply(id, rc));
        }, "ffmpeg-" + id);
        t.setDaemon(true);
        t.start();
        return id;
    }

    private static int run(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        try {
            Process p = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            // readLine also splits at '\r', which ffmpeg puts between progress lines.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.isEmpty()) continue;
                    Config.log(new LogMessage(line));
                    Statistics s = Statistics.parse(line);
                    if (s != null) Config.statistics(s);
                }
            }
            return p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Config.RETURN_CODE_CANCEL;
        } catch (Exception e) {
            Config.log(new LogMessage("ffmpeg could not run: " + e));
            return 1;
        }
    }
}
