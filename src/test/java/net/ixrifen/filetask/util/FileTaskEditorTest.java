/*
 * Opens the real editor window on a small config and drives it through its labelled text fields
 * and its Save button. Every change to Swing components runs on the event thread through
 * invokeAndWait or invokeLater. After each save the test reads the config file back from disk. The
 * tests are skipped, not failed, when there is no display. Each opened window is disposed after
 * its test.
 */
package net.ixrifen.filetask.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ixrifen.filetask.IdentityCache;
import net.ixrifen.filetask.TestServers;

/** The editor window, driven as a user would: it needs a display (.ci/run starts Xvfb). */
class FileTaskEditorTest {

    @TempDir
    Path dir;
    private Frame window;

    @AfterEach
    void close() {
        if (window != null) {
            window.dispose();
        }
    }

    /**
     * Depth first, with each parent listed before its children, so field can look for the first
     * text field that follows a label.
     */
    static List<Component> all(Container c) {
        List<Component> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            found.add(child);
            if (child instanceof Container) {
                found.addAll(all((Container) child));
            }
        }
        return found;
    }

    /** The first text field after the label. */
    JTextField field(String label) {
        List<Component> parts = all(window);
        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i) instanceof JLabel && label.equals(((JLabel) parts.get(i)).getText())) {
                // Finds the first text field anywhere after the label in the walk, so it depends
                // on each field following its label in the layout.
                return (JTextField) parts.subList(i, parts.size()).stream()
                        .filter(p -> p instanceof JTextField).findFirst().get();
            }
        }
        throw new AssertionError(label);
    }

    void save() {
        // doClick runs the save on the calling thread, so callers invoke this on the event thread.
        all(window).stream().filter(p -> p instanceof AbstractButton && "Save".equals(((AbstractButton) p).getText()))
                .map(p -> (AbstractButton) p).findFirst().get().doClick();
    }

    /** Opens the editor on a config holding one schedule line, as the last config used. */
    Path openEditor(Path folder) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the editor needs a display");
        Path config = Files.createDirectories(folder).resolve("edit.cfg");
        Files.writeString(config, "schedule;daily;1;0;old\n");
        // Setting the last used config is how the editor finds which file to open.
        IdentityCache.getInstance().setLastConfig(config.toString());
        SwingUtilities.invokeAndWait(() -> {
            new FileTaskEditor().open();
            for (Frame f : Frame.getFrames()) {
                // The window is found by its title among all visible frames, and the last match
                // wins.
                if (f.isVisible() && "FileTask Editor".equals(f.getTitle())) {
                    window = f;
                }
            }
        });
        return config;
    }

    @Test
    void saveWritesTheJobNameField() throws Exception {
        Path config = openEditor(dir);
        SwingUtilities.invokeAndWait(() -> {
            field("Hours, 0-23,comma separated").setText("6,18");
            field("Minutes, 0-59, comma separated").setText("30");
            field("Job Name").setText("nightly");
            save();
        });
        // The saved schedule keyword is upper case, unlike the line the file started with.
        assertTrue(Files.readAllLines(config).contains("SCHEDULE;daily;6,18;30;nightly"));

        SwingUtilities.invokeAndWait(() -> {
            field("Job Name").setText("");
            save();
        });
        // An empty job name is saved as the default name shown here.
        assertTrue(Files.readAllLines(config).contains("SCHEDULE;daily;6,18;30;daily xfer"));
    }

    @Test
    void aSaveThatCannotWriteTellsTheUser() throws Exception {
        Path folder = dir.resolve("removed");
        openEditor(folder);
        // The folder is removed after opening, so the save has nowhere to write.
        TestServers.delete(folder);
        // invokeLater leaves this thread free to look for the dialog while the save runs on the
        // event thread.
        SwingUtilities.invokeLater(this::save);
        JDialog told = null;
        // Polls up to 50 times at 100 ms each, which is about five seconds, for a visible dialog
        // with that title.
        for (int wait = 0; wait < 50 && told == null; wait++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w.isVisible() && w instanceof JDialog && "Save failed".equals(((JDialog) w).getTitle())) {
                    told = (JDialog) w;
                }
            }
        }
        assertNotNull(told, "a dialog says the save failed");
        SwingUtilities.invokeAndWait(told::dispose);
    }
}
