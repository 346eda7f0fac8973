/*
 * Starts a program from stubs/ with the java launcher of the JVM running the tests, and reads the
 * port from its first output line. A daemon thread then queues every later line. awaitLine takes
 * the next matching line off that queue, waitFor spins the main looper while a condition is
 * polled, and close ends the process.
 */
package in.co.lanleto.snutility;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs a stand-in from stubs/ in a process of its own and keeps the lines that it prints. */
final class Stub implements AutoCloseable {
    /**
     * Tests call destroy on it to take a server down in the middle of a test.
     */
    final Process process;
    final int port;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    Stub(String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        command.addAll(Arrays.asList(args));
        // Merging stderr means a stub that fails to start prints its error as the first line.
        // parseInt then fails on it, unless the error happens to contain digits.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // This blocks until the child prints. It is null if the child exits silently, which gives
        // a NullPointerException on the next line.
        String first = reader.readLine();
        // All non-digits are dropped: "Listening on port 41523" gives 41523.
        port = Integer.parseInt(first.replaceAll("\\D", ""));
        // Draining the output keeps the pipe from filling and stalling the child.
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        // As a daemon thread, it does not keep the test JVM alive.
        pump.setDaemon(true);
        pump.start();
    }

    /** The first group of the next printed line that matches. */
    String awaitLine(String regex) throws InterruptedException {
        // Lines that do not match are discarded. The 20-second limit applies to each poll, so a
        // stream of other lines can make the total wait longer.
        for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; ) {
            // The regex needs a group; group(1) throws otherwise.
            Matcher m = Pattern.compile(regex).matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no line matches " + regex);
    }

    /** Runs the main looper until the condition holds, while the app's tasks run in the background. */
    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling runs the tasks posted to the main looper, such as results of background work
            // and toasts.
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    @Override
    public void close() {
        // destroy does not wait for the process to end; callers that need that call
        // process.waitFor.
        process.destroy();
    }
}
