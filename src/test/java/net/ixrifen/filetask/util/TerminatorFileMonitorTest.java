/*
 * Starts a second JVM that runs this class's main, which watches a file in the temp directory and
 * is given exit code 7. The test then creates that file and expects the child to exit with 7 and
 * the file to be gone.
 */
package net.ixrifen.filetask.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The terminator file ends the process with its exit code. */
class TerminatorFileMonitorTest {

    @TempDir
    Path dir;

    /** The child JVM: watches args[0] and exits with args[1]. */
    public static void main(String[] args) {
        new TerminatorFileMonitor(new File(args[0]), Integer.parseInt(args[1])).run();
    }

    @Test
    void processExitsWithCodeWhenFileAppears() throws Exception {
        Path stop = dir.resolve("stop.now");
        // The child uses this JVM's java binary and classpath, so it can load this test class and
        // the monitor.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TerminatorFileMonitorTest.class.getName(), stop.toString(), "7").inheritIO().start();
        // Gives the child time to start before the file appears.
        Thread.sleep(1000);
        Files.writeString(stop, "");
        // waitFor returns false on timeout, so a child that never exits fails here.
        assertTrue(child.waitFor(30, TimeUnit.SECONDS));
        assertEquals(7, child.exitValue());
        assertFalse(Files.exists(stop));
    }
}
