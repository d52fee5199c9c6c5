package net.ixrifen.filetask.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * Copy and paste of rule table rows as text: cells split by tabs and rows by line breaks. A paste
 * writes from the selected cell on through the model's setValueAt; what falls past the last row or
 * column is dropped. The models fire no change event, so the table is repainted afterwards.
 */
public class TableTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        // Copy only, so a drag out of the table never asks for rows to be removed from the model
        // afterwards.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        JTable table = (JTable) c;
        StringBuilder sb = new StringBuilder();
        for (int row : table.getSelectedRows()) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                Object value = table.getValueAt(row, col);
                // A tab goes before every cell but the first, and a null cell becomes empty text,
                // so a row of n columns always yields n-1 tabs and pastes back column for column.
                sb.append(col > 0 ? "\t" : "").append(value == null ? "" : value.toString());
            }
            sb.append("\n");
        }
        return new StringSelection(sb.toString());
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        if (!canImport(support)) {
            return false;
        }
        JTable table = (JTable) support.getComponent();
        String text;
        try {
            text = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return false;
        }
        // With no selection getSelectedRow and getSelectedColumn return -1, so the paste then
        // starts at the first row and column.
        int startRow = Math.max(table.getSelectedRow(), 0);
        int startCol = Math.max(table.getSelectedColumn(), 0);
        // Takes both \n and \r\n. split drops trailing empty strings, so the line break after the
        // last copied row adds no empty row.
        String[] lines = text.split("\\r?\\n");
        for (int r = 0; r < lines.length && startRow + r < table.getRowCount(); r++) {
            // The -1 limit keeps trailing empty cells: "a\t\t" gives three cells, so the two cells
            // after "a" are blanked.
            String[] cells = lines[r].split("\t", -1);
            for (int c = 0; c < cells.length && startCol + c < table.getColumnCount(); c++) {
                int col = startCol + c;
                // Boolean.valueOf is true only for "true" in any case, so "T", "yes" or "1" paste
                // as false.
                Object value = table.getColumnClass(col) == Boolean.class
                        ? Boolean.valueOf(cells[c].trim()) : cells[c];
                table.setValueAt(value, startRow + r, col);
            }
        }
        table.repaint();
        return true;
    }
}
