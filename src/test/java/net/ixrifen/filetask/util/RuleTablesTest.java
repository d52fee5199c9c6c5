/*
 * Edits a loaded config through the pull and push table models as the editor would. Each model
 * gets a row added and filled cell by cell through setValueAt. The config's original row is then
 * deleted, and the test checks the one entry left.
 */
package net.ixrifen.filetask.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ixrifen.filetask.FileTask_2;
import net.ixrifen.filetask.PullTaskEntry;
import net.ixrifen.filetask.PushTaskEntry;
import net.ixrifen.filetask.TestServers;

/** The editor's rule tables add, edit and delete the rules of a config. */
class RuleTablesTest {

    @TempDir
    Path dir;

    @Test
    void tablesAddEditAndDeleteRules() throws Exception {
        FileTask_2 task = TestServers.config(dir,
                "Pull;FTP;old pull;h;u;p;/r;" + dir.resolve("in") + ";*.txt;T;T;;F;;log;F;F",
                "Push;FTP;old push;h;u;p;" + dir + ";/r;*.txt;T;F;;F;log;F;F");

        PullTaskTableModel pulls = new PullTaskTableModel(task);
        // The new row comes after the config's one pull, at index 1.
        pulls.addRow();
        pulls.setValueAt("SFTP", 1, 0);
        pulls.setValueAt("new pull", 1, 1);
        pulls.setValueAt("/remote", 1, 5);
        // Column 11 is a Boolean column that sets the recursive pull flag.
        pulls.setValueAt(Boolean.TRUE, 1, 11);
        // Deleting the old row 0 leaves the new rule as the only one, at index 0.
        pulls.deleteRows(new int[] { 0 });
        assertEquals(1, pulls.getPullTasks().size());
        PullTaskEntry pull = pulls.getPullTasks().get(0);
        assertEquals("SFTP", pull.getProtocol());
        assertEquals("new pull", pull.getDescription());
        assertEquals("/remote", pull.getRemoteDir());
        assertTrue(pull.isPullRecursively());

        PushTaskTableModel pushes = new PushTaskTableModel(task);
        pushes.addRow();
        pushes.setValueAt("FTP", 1, 0);
        pushes.setValueAt("new push", 1, 1);
        pushes.setValueAt("/dest", 1, 6);
        // Column 12 sets the flag for the dated local archive folder.
        pushes.setValueAt(Boolean.TRUE, 1, 12);
        pushes.deleteRows(new int[] { 0 });
        assertEquals(1, pushes.getPushTasks().size());
        PushTaskEntry push = pushes.getPushTasks().get(0);
        assertEquals("new push", push.getDescription());
        assertEquals("/dest", push.getDest());
        assertTrue(push.isDatestampLocalArchiveDir());
    }
}
