/*
 * Presents the pull rules of a FileTask_2 as an editable 12-column Swing table. The constructor
 * copies the task's PullTaskEntry items into its own list, which backs every row. addRow appends a
 * new entry to both that list and the task, while deleteRows removes only from the list, so the
 * list from getPullTasks is what the editor writes back on save. Each column maps to one getter
 * and one setter of the entry, and inserts and deletes are reported to registered listeners.
 */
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
import net.ixrifen.filetask.PullTaskEntry;

public class PullTaskTableModel implements TableModel {
    private FileTask_2 fileTask;
    /**
     * Row i shows entry i: the task's pull entries in their original order, followed by any rows
     * added later.
     */
    private List<PullTaskEntry> pullTasks;
    /**
     * A set, so the same listener is stored once; notification order is unspecified.
     */
    private Set<TableModelListener> listeners = new HashSet<TableModelListener>();
    
    public PullTaskTableModel(FileTask_2 ft) {
        fileTask = ft;
        pullTasks = ft.getFileTasks().stream()
                .filter(te -> te instanceof PullTaskEntry)
                .map(te -> (PullTaskEntry)te)
                .collect(Collectors.toList());
    }
    
    public List<PullTaskEntry> getPullTasks() {
        return pullTasks;
    }
    
    /**
     * The new entry is always the last row: with 3 rows it gets index 3, and an INSERT event for
     * rows 3 to 3 lets the table add that single row.
     */
    public void addRow() {
        PullTaskEntry pte = new PullTaskEntry();
        pullTasks.add(pte);
        fileTask.addTask(pte);
        TableModelEvent tme = new TableModelEvent(this, pullTasks.size() - 1, pullTasks.size() - 1, 
                TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT);
        listeners.forEach(l -> l.tableChanged(tme));
    }
    
    /**
     * Removes rows from the highest index down so the remaining indices stay valid, assuming
     * ascending order as JTable.getSelectedRows gives: [1, 3] removes row 3, then row 1. rows[i]
     * is an int, so remove works by index; each removal sends its own DELETE event, and a null
     * array does nothing.
     */
    public void deleteRows(int[] rows) {
        if (rows != null) {
            for (int i = rows.length - 1; i >= 0; i--) {
                pullTasks.remove(rows[i]);
                TableModelEvent tme = new TableModelEvent(this, rows[i], rows[i], 
                        TableModelEvent.ALL_COLUMNS, TableModelEvent.DELETE);
                listeners.forEach(l -> l.tableChanged(tme));
            }
        }
    }
    
    /**
     * Returns the entries in the order of the given indices; null gives an empty list and an index
     * out of range throws from List.get.
     */
    public List<PullTaskEntry> getRows(int[] rows) {
        List<PullTaskEntry> selectedRows = new ArrayList<PullTaskEntry>();
        if (rows != null) {
            for (int i=0; i<rows.length; i++) {
                selectedRows.add(pullTasks.get(rows[i]));
            }
        }
        return selectedRows;
    }

    @Override
    public int getRowCount() {
        return pullTasks.size();
    }

    @Override
    public int getColumnCount() {
        // Must match the cases 0 to 11 handled by the name, value and setter switches.
        return 12;
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return "FTP/SFTP";
            case 1:
                return "Description";
            case 2:
                return "Server IP or Name";
            case 3:
                return "User";
            case 4: 
                return "Password";
            case 5:
                return "Remote Folder";
            case 6:
                return "Local Dest Folder";
            case 7:
                return "File Pattern";
            case 8:
                return "Pull All";
            case 9: 
                return "Delete After Pull";
            case 10: 
                return "Remote Archive Folder";
            case 11:
                return "Pull Recursively";
        }
        return null;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Boolean for columns 8, 9 and 11 makes JTable show and edit those cells as checkboxes;
        // every other column is treated as text.
        switch (columnIndex) {
            case 8:
            case 9:
            case 11:
                return Boolean.class;
            default:
                return String.class;
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // every cell is editable
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Columns 8, 9 and 11 return the entry's boolean flags, matching getColumnClass.
        PullTaskEntry pte = pullTasks.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return pte.getProtocol();
            case 1:
                return pte.getDescription();
            case 2:
                return pte.getServer();
            case 3:
                return pte.getUser();
            case 4: 
                return pte.getPassword();
            case 5:
                return pte.getRemoteDir();
            case 6:
                return pte.getLocalDestinationDir(null);
            case 7:
                return pte.getMatchPattern();
            case 8:
                return pte.isPullAll();
            case 9: 
                return pte.isDeleteAfterPull();
            case 10: 
                return pte.getRemoteArchiveDir();
            case 11:
                return pte.isPullRecursively();
        }
        return null;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Text columns store the value's toString, or null for null; the boolean columns cast, so
        // a non-Boolean value there throws ClassCastException. An unknown column index changes
        // nothing.
        PullTaskEntry pte = pullTasks.get(rowIndex);
        switch (columnIndex) {
            case 0:
                pte.setProtocol(aValue == null ? null : aValue.toString());
                break;
            case 1:
                pte.setDescription(aValue == null ? null : aValue.toString());
                break;
            case 2:
                pte.setServer(aValue == null ? null : aValue.toString());
                break;
            case 3:
                pte.setUser(aValue == null ? null : aValue.toString());
                break;
            case 4: 
                pte.setPassword(aValue == null ? null : aValue.toString());
                break;
            case 5:
                pte.setRemoteDir(aValue == null ? null : aValue.toString());
                break;
            case 6:
                pte.setLocalDest(aValue == null ? null : aValue.toString());
                break;
            case 7:
                pte.setMatchPattern(aValue == null ? null : aValue.toString());
                break;
            case 8:
                pte.setPullAll((Boolean)aValue);
                break;
            case 9: 
                pte.setDeleteAfterPull((Boolean)aValue);
                break;
            case 10: 
                pte.setRemoteArchiveDir(aValue == null ? null : aValue.toString());
                break;
            case 11:
                pte.setPullRecursively((Boolean)aValue);
                break;
        }
        
    }

    @Override
    public void addTableModelListener(TableModelListener l) {
        // Null listeners are ignored.
        if (l != null) {
            listeners.add(l);
        }
    }

    @Override
    public void removeTableModelListener(TableModelListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

}
