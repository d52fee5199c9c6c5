/*
 * Ends the JVM with a set exit code once a marker file appears. run() exits at once if the file
 * already exists; otherwise it watches the file's parent directory for creation events and checks
 * for the file after each wake-up. The file is deleted before each exit. The file must be set
 * before run(), or run() just returns.
 */
package net.ixrifen.filetask.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class TerminatorFileMonitor implements Runnable {

    /**
     * Used when the no-argument constructor is chosen and no setter changes it.
     */
    private int exitCode = 1;
    private File terminatorFile = null;

    public TerminatorFileMonitor(File f, int exit) {
        exitCode = exit;
        terminatorFile = f;
    }

    public TerminatorFileMonitor() { }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public File getTerminatorFile() {
        return terminatorFile;
    }

    public void setTerminatorFile(File terminatorFile) {
        this.terminatorFile = terminatorFile;
    }

    public void run() {
        if (terminatorFile == null) {
            System.err.println("Terminator file is not defined");
            return;
        }

        if (terminatorFile.exists()) {
            terminatorFile.delete();
            System.err.println("Terminator file " + terminatorFile.getAbsolutePath() + " already exists");
            System.exit(exitCode);
        }

        FileSystem fs = FileSystems.getDefault();
        try (WatchService watcher = fs.newWatchService()) {
            WatchKey key;

            // A WatchService registers directories, not single files; getAbsoluteFile lets a bare
            // relative name still have a parent.
            Path dir = terminatorFile.getAbsoluteFile().getParentFile().toPath();
            dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE);

            boolean valid;
            do {
                try {
                    key = watcher.take();
                } catch (InterruptedException x) {
                    System.out.println("Interrupted");
                    return;
                }

                // Any creation in the directory wakes the loop, so the file's existence is checked
                // directly rather than reading the events.
                if (terminatorFile.exists()) {
                    terminatorFile.delete();
                    System.out.println("Saw terminator file " + terminatorFile.getAbsolutePath());
                    System.exit(exitCode);
                }

                // Returns false once the directory can no longer be watched, which ends the loop.
                valid = key.reset();

            } while (valid);

            System.out.println("not valid");
        } catch (IOException io) {
            System.err.println(io.toString());
        }
    }

}
