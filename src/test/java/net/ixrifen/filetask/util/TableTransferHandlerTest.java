/*
 * Copies one rule row of a table and pastes it onto a blank row through TableTransferHandler. It
 * uses a private Clipboard and calls importData directly, so no system clipboard or display is
 * involved. The pasted entry must then match the source field by field.
 */
package net.ixrifen.filetask.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ixrifen.filetask.FileTask_2;
import net.ixrifen.filetask.PullTaskEntry;

class TableTransferHandlerTest {

    @TempDir
    Path dir;

    @Test
    void copiedRuleRowPastesOverNewRow() throws Exception {
        File config = dir.resolve("copy.cfg").toFile();
        Files.writeString(config.toPath(), "Pull;SFTP;nightly;example.org;bob;pw;in;" + dir.resolve("local")
                + ";*.csv;F;T;done;T;.x;log;F;F;\n");
        PullTaskTableModel model = new PullTaskTableModel(new FileTask_2(config.getPath()));
        JTable table = new JTable(model);
        TableTransferHandler handler = new TableTransferHandler();
        table.setTransferHandler(handler);
        // A blank second row is added for the paste to land on.
        model.addRow();

        Clipboard clipboard = new Clipboard("test");
        table.changeSelection(0, 0, false, false);
        // Only row 0 is selected, so the copied text is that one row with its cells joined by
        // tabs.
        handler.exportToClipboard(table, clipboard, TransferHandler.COPY);
        // Selecting row 1 at column 0 makes the paste start at its first cell.
        table.changeSelection(1, 0, false, false);
        assertTrue(handler.importData(new TransferHandler.TransferSupport(table, clipboard.getContents(null))));

        PullTaskEntry from = model.getPullTasks().get(0);
        PullTaskEntry to = model.getPullTasks().get(1);
        assertEquals("SFTP", to.getProtocol());
        assertEquals(from.getServer(), to.getServer());
        assertEquals(from.getRemoteDir(), to.getRemoteDir());
        assertEquals(from.getLocalDestinationDir(null), to.getLocalDestinationDir(null));
        assertEquals("*.csv", to.getMatchPattern());
        assertEquals("done", to.getRemoteArchiveDir());
        // Boolean cells are copied as "true" or "false" text and parsed back with Boolean.valueOf,
        // because the handler checks each column's class.
        assertEquals(false, to.isPullAll());
        assertEquals(true, to.isDeleteAfterPull());
        assertEquals(true, to.isPullRecursively());
    }
}
