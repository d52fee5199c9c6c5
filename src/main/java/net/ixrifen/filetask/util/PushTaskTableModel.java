package net.ixrifen.filetask.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import net.ixrifen.filetask.FileTask_2;
import net.ixrifen.filetask.PushTaskEntry;

/**
 * Table model over the push entries of one FileTask_2, with thirteen fixed columns numbered as in
 * the list below; every column is editable.
 */
public class PushTaskTableModel implements TableModel {

    private FileTask_2 fileTask;
    private List<PushTaskEntry> pushTasks;

    private Set<TableModelListener> listeners = new HashSet<>();

    public PushTaskTableModel(FileTask_2 ft) {
        fileTask = ft;
        // Keeps its own list of only the PushTaskEntry items, so row indexes here differ from
        // positions in the full task list whenever other task kinds are mixed in.
        pushTasks = ft.getFileTasks().stream()
            .filter(te -> te instanceof PushTaskEntry)
            .map(te -> (PushTaskEntry)te)
            .collect(Collectors.toList());
    }

    public List<PushTaskEntry> getPushTasks() {
        return pushTasks;
    }

    public void addRow() {
        PushTaskEntry pte = new PushTaskEntry();
        pushTasks.add(pte);
        // The new entry goes into both this model's list and the owning FileTask_2, so it persists
        // with the other tasks.
        fileTask.addTask(pte);
        // Fires an insert for the one new last row; for example, with 3 rows before, the event
        // covers row 3 only.
        TableModelEvent tme = new TableModelEvent(this, pushTasks.size() - 1, pushTasks.size() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
        listeners.forEach(l -> l.tableChanged(tme));
    }

    /**
     * Removes rows from this model's list only; the entries stay in the FileTask_2 task list.
     */
    public void deleteRows(int[] rows) {
        if (rows != null) {
            // Walks the indexes from last to first so earlier removals don't shift later ones;
            // this holds only if the array is in ascending order, as a JTable selection gives it.
            // For rows {1, 3}, row 3 goes first, then row 1.
            for (int i = rows.length - 1; i >= 0; i--) {
                // rows[i] is an int, so this calls remove by index, not remove by object.
                pushTasks.remove(rows[i]);
                // One delete event per row, sent after that row is gone, so listeners see the row
                // count drop one step at a time.
                TableModelEvent tme = new TableModelEvent(this, rows[i], rows[i], TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
                listeners.forEach(l -> l.tableChanged(tme));
            }
        }
    }

    /**
     * Returns the entries in the order the indexes are given; a null array gives an empty list,
     * and an index out of range throws.
     */
    public List<PushTaskEntry> getRows(int[] rows) {
        List<PushTaskEntry> selectedRows = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                selectedRows.add(pushTasks.get(rows[i]));
            }
        }
        return selectedRows;
    }

    /*
        0 - protocol
        1 - description
        2 - server
        3 - user
        4 - password
        5 - localDir
        6 - dest
        7 - matchPattern
        8 - pushAll
        9 - deleteAfterPush
       10 - localArchiveDir
       11 - recursivePush
       12 - datestampLocalArchiveDir
     */

    /**
     * Returns the number of rows in the model. A
     * <code>JTable</code> uses this method to determine how many rows it
     * should display.  This method should be quick, as it
     * is called frequently during rendering.
     *
     * @return the number of rows in the model
     * @see #getColumnCount
     */
    @Override
    public int getRowCount() {
        return pushTasks.size();
    }

    /**
     * Returns the number of columns in the model. A
     * <code>JTable</code> uses this method to determine how many columns it
     * should create and display by default.
     *
     * @return the number of columns in the model
     * @see #getRowCount
     */
    @Override
    public int getColumnCount() {
        // Must match the number of cases in getColumnName, getColumnClass, getValueAt and
        // setValueAt.
        return 13;
    }

    /**
     * Returns the name of the column at <code>columnIndex</code>.  This is used
     * to initialize the table's column header name.  Note: this name does
     * not need to be unique; two columns in a table can have the same name.
     *
     * @param columnIndex the index of the column
     * @return the name of the column
     */
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0: return "FTP/SFTP";
            case 1: return "Description";
            case 2: return "Server IP or Name";
            case 3: return "User";
            case 4: return "Password";
            case 5: return "Local Source Folder";
            case 6: return "Remote Dest Folder";
            case 7: return "File Pattern";
            case 8: return "Send All";
            case 9: return "Delete After Send";
            case 10: return "Local Archive Folder";
            case 11: return "Send Recursively";
            case 12: return "Datestamp Local Archive";

            default: return "";
        }
    }

    /**
     * Returns the most specific superclass for all the cell values
     * in the column.  This is used by the <code>JTable</code> to set up a
     * default renderer and editor for the column.
     *
     * @param columnIndex the index of the column
     * @return the common ancestor class of the object values in the model.
     */
    public Class<?> getColumnClass(int columnIndex) {
        // Boolean columns get a checkbox renderer and editor from JTable; getValueAt must return
        // Boolean for these same four indexes.
        switch (columnIndex) {
            case 8:
            case 9:
            case 11:
            case 12:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    /**
     * Returns true if the cell at <code>rowIndex</code> and
     * <code>columnIndex</code>
     * is editable.  Otherwise, <code>setValueAt</code> on the cell will not
     * change the value of that cell.
     *
     * @param rowIndex    the row whose value to be queried
     * @param columnIndex the column whose value to be queried
     * @return true if the cell is editable
     * @see #setValueAt
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    /**
     * Returns the value for the cell at <code>columnIndex</code> and
     * <code>rowIndex</code>.
     *
     * @param rowIndex    the row whose value is to be queried
     * @param columnIndex the column whose value is to be queried
     * @return the value Object at the specified cell
     */
    public Object getValueAt(int rowIndex, int columnIndex) {
        PushTaskEntry pte = pushTasks.get(rowIndex);
        switch (columnIndex) {
            case 0: return pte.getProtocol();
            case 1: return pte.getDescription();
            case 2: return pte.getServer();
            case 3: return pte.getUser();
            case 4: return pte.getPassword();
            case 5: return pte.getLocalDir();
            case 6: return pte.getDest();
            case 7: return pte.getMatchPattern();
            case 8: return pte.isPushAll();
            case 9: return pte.isDeleteAfterPush();
            case 10: return pte.getLocalArchiveDir();
            case 11: return pte.isRecursivePush();
            case 12: return pte.isDatestampLocalArchiveDir();
            // Columns outside 0 to 12 read as null and are ignored on write.
            default: return null;
        }
    }

    /**
     * Sets the value in the cell at <code>columnIndex</code> and
     * <code>rowIndex</code> to <code>aValue</code>.
     *
     * @param aValue      the new value
     * @param rowIndex    the row whose value is to be changed
     * @param columnIndex the column whose value is to be changed
     * @see #getValueAt
     * @see #isCellEditable
     */
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        PushTaskEntry pte = pushTasks.get(rowIndex);

        switch (columnIndex) {
            // Text columns store null for a null value and otherwise the value's toString.
            case 0:  pte.setProtocol(aValue == null ? null : aValue.toString()); break;
            case 1:  pte.setDescription(aValue == null ? null : aValue.toString()); break;
            case 2:  pte.setServer(aValue == null ? null : aValue.toString()); break;
            case 3:  pte.setUser(aValue == null ? null : aValue.toString()); break;
            case 4:  pte.setPassword(aValue == null ? null : aValue.toString()); break;
            case 5:  pte.setLocalDir(aValue == null ? null : aValue.toString()); break;
            case 6:  pte.setDest(aValue == null ? null : aValue.toString()); break;
            case 7:  pte.setMatchPattern(aValue == null ? null : aValue.toString()); break;
            // Boolean columns are cast without a check, so a non-Boolean value throws
            // ClassCastException; null passes the cast.
            case 8:  pte.setPushAll((Boolean)aValue); break;
            case 9:  pte.setDeleteAfterPush((Boolean)aValue); break;
            case 10: pte.setLocalArchiveDirName(aValue == null ? null : aValue.toString()); break;
            case 11: pte.setRecursivePush((Boolean)aValue); break;
            case 12: pte.setDatestampLocalArchiveDir((Boolean)aValue); break;
        }
    }

    /**
     * Adds a listener to the list that is notified each time a change
     * to the data model occurs.
     *
     * @param l the TableModelListener
     */
    @Override
    public void addTableModelListener(TableModelListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    /**
     * Removes a listener from the list that is notified each time a
     * change to the data model occurs.
     *
     * @param l the TableModelListener
     */
    @Override
    public void removeTableModelListener(TableModelListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }
}
