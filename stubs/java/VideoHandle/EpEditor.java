// Stand-in for EpMedia's EpEditor (not served): written from this app's callers; runs the command with the system `ffmpeg` on PATH (blocking the calling thread, like the original), reports progress from ffmpeg's "time=" lines, then onSuccess on exit code 0 and onFailure otherwise (also when ffmpeg is missing or the thread is interrupted).
package VideoHandle;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpEditor {
    private static final String TAG = "EpEditor";
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /**
     * cmd holds ffmpeg's arguments without the program name, separated by spaces (so no argument
     * may contain one). duration is the input's length in milliseconds, used for progress only.
     */
    public static void execCmd(String cmd, final long duration, final OnEditorListener listener) {
        List<String> command = new ArrayList<String>();
        command.add("ffmpeg");
        command.add("-nostdin");
        for (String part : cmd.trim().split(" +")) {
            if (part.length() > 0) {
                command.add(part);
            }
        }
        final Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException e) {
            Log.w(TAG, "cannot start ffmpeg", e);
            listener.onFailure();
            return;
        }
        // ffmpeg's output must be read or it blocks; the lines also carry its progress
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        Matcher m = TIME.matcher(line);
                        if (m.find() && duration > 0) {
                            double ms = (Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                                    + Double.parseDouble(m.group(3))) * 1000;
                            listener.onProgress((float) Math.min(1.0, ms / duration));
                        }
                    }
                    in.close();
                } catch (IOException ignored) {
                    // the process went away
                }
            }
        }, "EpEditor-output");
        reader.setDaemon(true);
        reader.start();
        int exit;
        try {
            exit = process.waitFor();
            reader.join(1000);
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            listener.onFailure();
            return;
        }
        if (exit == 0) {
            listener.onSuccess();
        } else {
            Log.w(TAG, "ffmpeg exited with " + exit);
            listener.onFailure();
        }
    }
}
