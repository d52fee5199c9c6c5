/*
 * Swing editor for a FileTask_2 configuration. It builds one frame whose rows show the task's log
 * folder, terminator file, error-mail settings, daily schedule and two tables of pull and push
 * rules, and it can save the edited task back to a file. Every row is built from currentTask, so
 * readConfigFile replaces the task and calls drawContents to rebuild the whole frame, including
 * fresh table models. The table models hold the working lists of rules, and saveConfigFile copies
 * the text fields and those lists into currentTask before writing it. The path of the last file
 * opened or saved is kept in IdentityCache, and open() reloads that file at start.
 */
package net.ixrifen.filetask.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;

import net.ixrifen.filetask.EmailLogHandler;
import net.ixrifen.filetask.FileTask_2;
import net.ixrifen.filetask.IdentityCache;

public class FileTaskEditor {
    /**
     * The task that every row reads when drawn and that saveConfigFile fills and writes;
     * readConfigFile replaces it.
     */
    private FileTask_2 currentTask = null;
    /**
     * Target of Save; while null, saveConfigFile asks for a file name first.
     */
    private File currentFile = null;
    
    /**
     * Input fields are kept as fields so saveConfigFile can read them; each redraw replaces them
     * with new fields filled from currentTask.
     */
    private JTextField hoursText = null;
    private JTextField minutesText = null;
    private JTextField mailSendUser = null;
    private JPasswordField mailSendPassword = null;
    private JTextField mailDest = null;
    private JTextField mailServer = null;
    private JTextField mailPort = null;
    private JTextField jobNameText = null;
    
    private JFrame frame;
    
    /**
     * Models and tables are recreated by every redraw, each model built from currentTask at that
     * moment.
     */
    private PushTaskTableModel pushModel = null;
    private JTable pushTable;
    private PullTaskTableModel pullModel = null;
    private JTable pullTable;
    /**
     * Kept so chooseSaveAsConfigFile can show the newly chosen file name without a redraw.
     */
    private JLabel configLabel;
    private JLabel logLabel;
    
    public static void main(String[] args) {
        FileTaskEditor editor = new FileTaskEditor();
        editor.open();
    }
    
    /**
     * Creates an empty task only when none is set, then loads the last used config if that file
     * still exists. readConfigFile already draws the frame, but drawContents is called again here
     * so the new-task case is drawn too.
     */
    public void open() {
        if (currentTask == null) {
            currentTask = new FileTask_2();
        }
        frame = new JFrame("FileTask Editor");
        frame.setSize(900, 750);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        String lastConfig = IdentityCache.getInstance().getLastConfig();
        if (lastConfig != null) {
            File f = new File(lastConfig);
            if (f.exists()) {
                currentFile = f;
                readConfigFile(currentFile);
            }
        }
        
        drawContents();
        frame.setVisible(true);
        
    }
    
    /**
     * Removes every component and rebuilds all rows from currentTask, so text typed into fields
     * but not yet saved into the task is lost on each redraw. validate and repaint make the
     * replaced components show in a frame that may already be visible.
     */
    private void drawContents() {
        frame.getContentPane().removeAll();
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(getMainSection(), BorderLayout.CENTER);
        frame.getContentPane().add(getMenuBar(), BorderLayout.SOUTH);
        frame.validate();
        frame.repaint();
        
    }
    
    /**
     * Rows stack top to bottom in this order, with vertical glue between groups taking up spare
     * height.
     */
    private JComponent getMainSection() {
        Box mainBox = Box.createVerticalBox();
        mainBox.add(makeTitleRow());
        mainBox.add(Box.createVerticalGlue());
        mainBox.add(makeErrorMailRow());
        mainBox.add(Box.createVerticalGlue());
        mainBox.add(makeSchedulerRow());
        mainBox.add(Box.createVerticalGlue());
        mainBox.add(makePullLabelRow());
        mainBox.add(makePullRow());
        mainBox.add(Box.createVerticalGlue());
        mainBox.add(makePushLabelRow());
        mainBox.add(makePushRow());
        
        return mainBox;
    }
    
    private Box makePushLabelRow() {
        Box row = Box.createHorizontalBox();
        
        row.add(new JLabel("Push Tasks"));
        row.add(Box.createHorizontalGlue());
        JButton addPush = new JButton(new AbstractAction("Add Push Rule") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Appends a blank push entry to both the model and the task.
                pushModel.addRow();
                pushTable.setModel(pushModel);

            }
        });
        row.add(addPush);
        
        JButton runPush = new JButton(new AbstractAction("Run Selected Push Rules") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The log dialog is opened before the run so its handler is already on the logger
                // when the selected tasks start logging; the tasks then run one after another in
                // selection order.
                new LogDialog(null, "Push Transfer Log");
                pushModel.getRows(pushTable.getSelectedRows()).forEach(task -> task.run());
            }
        });
        
        row.add(Box.createHorizontalStrut(40));
        row.add(runPush);
        row.add(Box.createHorizontalStrut(40));
        
        JButton delete = new JButton(new AbstractAction("Delete Selected Push Rules") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Removes entries from the model's list only; the task's list is rebuilt from the
                // models on the next save.
                pushModel.deleteRows(pushTable.getSelectedRows());
            }
        });
        row.add(delete);
        
        return row;

    }
    
    private Box makePushRow() {
        Box pushRow = Box.createHorizontalBox();
        JScrollPane pane = new JScrollPane();
        pane.setBorder(new LineBorder(Color.BLACK));
        pushRow.add(pane);
        pushTable = new JTable();
        // Lets getSelectedRows return several non-adjacent rows for the run and delete buttons.
        pushTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The model takes the push entries that are in currentTask at build time.
        pushModel = new PushTaskTableModel(currentTask);
        pushTable.setModel(pushModel);
        pane.setViewportView(pushTable);
        
        TableTransferHandler tth = new TableTransferHandler();
        pushTable.setTransferHandler(tth);
        
        return pushRow;
    }
    
    private Box makePullLabelRow() {
        Box row = Box.createHorizontalBox();
        row.add(new JLabel("Pull Tasks"));
        JButton addPull = new JButton(new AbstractAction("Add Pull Rule") {

            @Override
            public void actionPerformed(ActionEvent e) {
                pullModel.addRow();
                pullTable.setModel(pullModel);
            }
        });
        row.add(Box.createHorizontalGlue());
        row.add(addPull);
        JButton runPull = new JButton(new AbstractAction("Run Selected Pull Rules") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Same order as for push: the dialog is attached to the logger before the selected
                // pull tasks run.
                new LogDialog(null, "Pull Transfer Log");
                pullModel.getRows(pullTable.getSelectedRows()).forEach(task -> task.run());
                }
            });
        row.add(Box.createHorizontalStrut(40));
        row.add(runPull);
        row.add(Box.createHorizontalStrut(50));
        JButton delete = new JButton(new AbstractAction("Delete Selected Pull Tasks") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // As with push rules, the task's list catches up on the next save.
                pullModel.deleteRows(pullTable.getSelectedRows());
            }
        });
        row.add(delete);
        
        return row;
    }
    
    private Box makePullRow() {
        Box pullRow = Box.createHorizontalBox();
        JScrollPane pane = new JScrollPane();
        pane.setBorder(new LineBorder(Color.BLACK));
        pullRow.add(pane);
        pullTable = new JTable();
        // Allows several non-adjacent rows to be selected for run and delete.
        pullTable.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The model takes the pull entries that are in currentTask at build time.
        pullModel = new PullTaskTableModel(currentTask);
        pullTable.setModel(pullModel);
        pane.setViewportView(pullTable);
        
        TableTransferHandler tth = new TableTransferHandler();
        pullTable.setTransferHandler(tth);
        
        return pullRow;
    }
    
    private static final String ALL_HOURS = "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23";
    
    /**
     * Fills the fields from the task's schedule: hours [6, 18] are shown as "6,18", and null lists
     * or a null job name leave their field blank.
     */
    private Box makeSchedulerRow() {
        Box schedulerRow = Box.createHorizontalBox();
        JLabel hLabel = new JLabel("Hours, 0-23,comma separated");
        schedulerRow.add(hLabel);
        schedulerRow.add(Box.createHorizontalStrut(20));
        hoursText = new JTextField(20);
        schedulerRow.add(hoursText);
        schedulerRow.add(Box.createHorizontalStrut(20));
        schedulerRow.add(new JLabel("Minutes, 0-59, comma separated"));
        schedulerRow.add(Box.createHorizontalStrut(20));
        minutesText = new JTextField(20);
        schedulerRow.add(minutesText);
        schedulerRow.add(new JLabel("Job Name"));
        schedulerRow.add(Box.createHorizontalStrut(20));
        jobNameText = new JTextField(40);
        schedulerRow.add(jobNameText);
        if (currentTask.getJobName() != null) {
            jobNameText.setText(currentTask.getJobName());
        }
        if (currentTask.getHours() != null) {
            hoursText.setText(currentTask.getHours().stream().map(i -> i.toString())
                    .collect(Collectors.joining(",")));
        }
        if (currentTask.getMinutes() != null) {
            minutesText.setText(currentTask.getMinutes().stream().map(i -> i.toString())
                    .collect(Collectors.joining(",")));
        }
        return schedulerRow;
    }
    
    /**
     * Fields stay blank when the task has no email handler; the list of destination addresses is
     * shown joined by commas.
     */
    private Box makeErrorMailRow() {
        Box errorMailRow = Box.createHorizontalBox();
        errorMailRow.add(new JLabel("Send Acct"));
        mailSendUser = new JTextField(20);
        errorMailRow.add(mailSendUser);
        errorMailRow.add(new JLabel("Send Pass"));
        mailSendPassword = new JPasswordField(10);
        errorMailRow.add(mailSendPassword);
        errorMailRow.add(new JLabel("Mail Server"));
        mailServer = new JTextField(15);
        errorMailRow.add(mailServer);
        errorMailRow.add(new JLabel("Server Port"));
        mailPort = new JTextField(5);
        errorMailRow.add(mailPort);
        errorMailRow.add(new JLabel("Error Emails (comma separated): "));
        mailDest = new JTextField(40);
        errorMailRow.add(mailDest);
        EmailLogHandler email = currentTask.getEmailHandler();
        if (email != null) {
            mailSendUser.setText(email.getFromAddr());
            mailSendPassword.setText(email.getFromPass());
            mailServer.setText(email.getMailServerAddr());
            mailPort.setText(email.getSmtpPort());
            if (email.getAddresses() != null) {
                mailDest.setText(email.getAddresses().stream().collect(Collectors.joining(",")));
            }
        }

        return errorMailRow;
    }

    /**
     * Title row with the config file name, the log folder and the terminator file; both folder and
     * file choices are written into currentTask as soon as they are made.
     */
    private Box makeTitleRow() {
        Box row = Box.createHorizontalBox();

        configLabel = new JLabel();
        if (currentFile != null) {
            configLabel.setText(currentFile.getName());
        }
        row.add(configLabel);
        row.add(Box.createHorizontalGlue());
        row.add(new JLabel("Log Folder: "));
        logLabel = new JLabel();
        // A task with no log folder leaves the label blank.
        if (currentTask.getLogDir() != null) {
            logLabel.setText(currentTask.getLogDir().getAbsolutePath());
        }
        row.add(logLabel);
        JButton logDirButton = new JButton("Select Log Folder");
        row.add(logDirButton);
        logDirButton.addActionListener(al -> {
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(false);
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle("Choose Log Folder");
            int option = fc.showSaveDialog(row);
            if (option == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                // Stored in the task at once rather than at save time, so the choice survives a
                // redraw, unlike text typed into fields.
                currentTask.setLogDir(f.getAbsolutePath());
                logLabel.setText(f.getAbsolutePath());
            }
        });
        
        row.add(new JLabel("Terminator File: "));
        JLabel tfLabel = new JLabel();
        // The label stays blank for a null or empty terminator path.
        if (currentTask.getTerminatorFile() != null && !currentTask.getTerminatorFile().isEmpty()) {
            tfLabel.setText(currentTask.getTerminatorFile());
        }
        row.add(tfLabel);
        row.add(Box.createHorizontalStrut(20));
        JButton tButton = new JButton("Select Terminator File");
        row.add(tButton);
        tButton.addActionListener(al -> {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fc.setMultiSelectionEnabled(false);
            fc.setDialogTitle("Choose Terminator File");
            int option = fc.showSaveDialog(row);
            if (option == JFileChooser.APPROVE_OPTION) {
                File f = fc.getSelectedFile();
                // Like the log folder, written into the task immediately.
                currentTask.setTerminatorFile(f.getAbsolutePath());
                tfLabel.setText(f.getAbsolutePath());
            }
        });

        return row;
    }

    /**
     * Bottom bar with Open, Save and SaveAs; glue on the left pushes the buttons to the right.
     */
    private Box getMenuBar() {
        Box bar = Box.createHorizontalBox();
        JButton open = new JButton(new AbstractAction("Open") {

            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser open = new JFileChooser();
                open.setMultiSelectionEnabled(false);
                open.setDialogTitle("Choose Config File");
                int option = open.showOpenDialog(bar);
                if (option == JFileChooser.APPROVE_OPTION) {
                    File f = open.getSelectedFile();
                    if (f != null) {
                        // Loading replaces the task and redraws, dropping edits that were not
                        // saved.
                        readConfigFile(f);
                    }
                }
            }

        });
        JButton save = new JButton(new AbstractAction("Save") {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveConfigFile();
            }
        });
        JButton saveAs = new JButton(new AbstractAction("SaveAs") {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing the target makes saveConfigFile ask for a new file name.
                currentFile = null;
                saveConfigFile();
            }
        });
        bar.add(Box.createHorizontalGlue());
        bar.add(open);
        bar.add(Box.createHorizontalStrut(50));
        bar.add(save);
        bar.add(Box.createHorizontalStrut(50));
        bar.add(saveAs);
        bar.add(Box.createHorizontalStrut(50));

        return bar;
    }

    /**
     * Order matters: the task is loaded from the file before the redraw reads it, and the path is
     * remembered for the next start only after that.
     */
    private void readConfigFile(File f) {
        currentFile = f;
        currentTask = new FileTask_2(f.getAbsolutePath());
        drawContents();
        IdentityCache.getInstance().setLastConfig(f.getAbsolutePath());
    }

    /**
     * Copies the form into currentTask and writes it to currentFile, asking for a file first when
     * none is set.
     */
    private void saveConfigFile() {
        if (currentFile == null) {
            chooseSaveAsConfigFile();
        }
        // The chooser was cancelled, so nothing is saved.
        if (currentFile == null) {
            return;
        }
        try {
            // An empty hours field leaves the existing schedule text unchanged. "*" expands to all
            // 24 hours, and empty minutes become "0". With "*" and no job name, the schedule
            // becomes "SCHEDULE;daily;0,1,...,23;0;daily xfer".
            if (!hoursText.getText().isEmpty()) {
                if (hoursText.getText().trim().equals("*")) {
                    hoursText.setText(ALL_HOURS);
                }
                if (minutesText.getText().isEmpty()) {
                    minutesText.setText("0");
                }
                currentTask.setScheduleText(String.format("SCHEDULE;daily;%s;%s;%s",
                        hoursText.getText(), minutesText.getText(),
                        jobNameText.getText().isEmpty() ? "daily xfer" : jobNameText.getText()));
            }
            // The email handler is replaced only when destination addresses are given; with an
            // empty field the task keeps its existing handler.
            if (!mailDest.getText().isEmpty()) {
                currentTask.setEmailHandler(
                        EmailLogHandler.fromFields(mailSendUser.getText(),
                                mailSendPassword.getText(), 
                                mailDest.getText(), 
                                mailServer.getText(), 
                                mailPort.getText()));
            }
            // need to merge pullTasks and pushTasks into currentTask
            currentTask.getFileTasks().clear();
            // Clearing first makes the two models' lists the only source, so a row deleted from a
            // table drops out here; pull entries go in before push entries.
            currentTask.getFileTasks().addAll(pullModel.getPullTasks());
            currentTask.getFileTasks().addAll(pushModel.getPushTasks());
            // If writing throws, the last-config path below is not updated and the error is shown
            // in a dialog.
            currentTask.save(currentFile);
            IdentityCache.getInstance().setLastConfig(currentFile.getAbsolutePath());
        } catch (IOException io) {
            io.printStackTrace();
            JOptionPane.showMessageDialog(frame, "Could not save " + currentFile + ": " + io,
                    "Save failed", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Sets currentFile and the title label only when a file is approved; on cancel currentFile is
     * left as it was.
     */
    private void chooseSaveAsConfigFile() {
        JFileChooser save = new JFileChooser();
        save.setMultiSelectionEnabled(false);
        save.setDialogTitle("Choose Config File Name");
        if (save.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            currentFile = save.getSelectedFile();
            configLabel.setText(currentFile.getName());
        }
    }
    
    /**
     * Window showing the log records that reach the package logger while it is open.
     */
    private static class LogDialog extends JDialog {
        LogDialog(Frame owner, String label) {
            // Non-modal, so several log dialogs can stay open. Each one adds its own handler to
            // the logger, and removes it when the dialog closes.
            super(owner, false);
            this.setTitle(label);
            JPanel contents = (JPanel) getContentPane();
            contents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JTextArea area = new JTextArea();
            area.setColumns(80);
            JScrollPane sp = new JScrollPane(area);
            sp.setSize(400, 300);
            contents.setLayout(new BorderLayout());
            contents.add(sp, BorderLayout.CENTER);
            TextAreaLogHandler handler = new TextAreaLogHandler(area);
            // Records from loggers named below this one also reach the handler, because by default
            // child loggers pass records to their parent's handlers.
            Logger.getLogger("net.ixrifen.filetask").addHandler(handler);
            addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    Logger.getLogger("net.ixrifen.filetask").removeHandler(handler);
                }
            });
            // Disposing on close is what fires windowClosed, which detaches the handler from the
            // logger.
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(new Dimension(400,300));
            toFront();
            setVisible(true);
        }
    }
}
