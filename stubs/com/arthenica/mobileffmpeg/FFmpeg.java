/*
 * Stand-in for mobile-ffmpeg's FFmpeg, which no registry serves: it runs this machine's ffmpeg
 * program (Debian's ffmpeg package) with exactly the given arguments.
 */
package com.arthenica.mobileffmpeg;

import java.io.IOException;

public class FFmpeg {
    private static volatile Process running;

    /** Runs ffmpeg with these arguments and returns its exit code. */
    public static int execute(String[] arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            running = process;
            process.getOutputStream().close();
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            return 1;
        } finally {
            running = null;
        }
    }

    /** Ends a run that is still going. */
    public static void cancel() {
        Process process = running;
        if (process != null) process.destroy();
    }
}
