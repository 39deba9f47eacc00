/*
 * Starts an external program with ProcessBuilder and drains its merged output on a daemon thread,
 * so the program can never stall on a full pipe. The caller either blocks until both the program
 * and the reader end, or keeps the instance and ends the program later with destroy().
 */
package org.evvolio.drony.process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs one helper program from an argument list. Empty arguments (a flag left off) are dropped.
 * Its output, stdout and stderr joined, goes to the app log when logOutput is set. With
 * background set the constructor returns at once and destroy() stops the program; otherwise it
 * waits for the program to end.
 */
public class ProcessRunner {

    private static Logger LOGGER = Logger.getLogger(ProcessRunner.class.getName());

    private final Process process;

    public ProcessRunner(String[] args, File directory, boolean background, boolean logOutput) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        for (String arg : args) {
            // Null entries are dropped as well as empty ones.
            if (arg != null && !arg.isEmpty()) {
                command.add(arg);
            }
        }
        // The executable's file name prefixes each log line and the thread name; if every argument
        // was dropped, get(0) throws IndexOutOfBoundsException before anything starts.
        final String name = new File(command.get(0)).getName();
        process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    // Lines are read even when logOutput is false, because an undrained pipe would
                    // block the program once it fills.
                    while ((line = in.readLine()) != null) {
                        if (logOutput) {
                            LOGGER.info(name + ": " + line);
                        }
                    }
                } catch (IOException e) {
                    // the stream closes when the program is destroyed
                }
            }
        }, "ProcessRunner." + name);
        reader.setDaemon(true);
        reader.start();
        if (!background) {
            process.waitFor();
            // Joined after waitFor so the last lines are logged before the constructor returns.
            reader.join();
        }
    }

    public void destroy() {
        // Once the program ends, its output stream reaches end or fails, which ends the reader
        // thread.
        process.destroy();
    }
}
