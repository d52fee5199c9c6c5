/*
 * Shows log record messages in a Swing text component. A JTextArea gets each message appended,
 * ending with a line break, while any other text component is overwritten with the latest message.
 * Updates run later on the Swing event thread. Only the record's raw message is shown, not a
 * formatted line.
 */
package net.ixrifen.filetask.util;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class TextAreaLogHandler extends StreamHandler {

    private JTextComponent textComponent = null;
    private JTextArea textArea = null;

    public TextAreaLogHandler(JTextComponent component) {
        if (component instanceof JTextArea) {
            textArea = (JTextArea)component;
        } else {
            textComponent = component;
        }
    }

    @Override
    public void publish(LogRecord record) {
        // Records without a message are not displayed but still reach the stream handler below.
        if ((textComponent != null || textArea != null) && record != null && record.getMessage() != null) {
            LogRecord finalRecord = record;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                        String message = finalRecord.getMessage();
                        // Messages containing any of these fragments are dropped from the display.
                        if (message.contains("llegal reflective") || message.contains("will be denied in a future") ||
                                message.contains("org.codehaus.groovy.vmplugin") ||  message.contains("maintainers of") ||
                                message.contains("ll illegal")) {
                            return;
                        }
                        if (textArea != null) {
                            textArea.append(finalRecord.getMessage());
                            if (!finalRecord.getMessage().endsWith(System.getProperty("line.separator"))) {
                                textArea.append(System.getProperty("line.separator"));
                            }
                        } else if (textComponent != null) {
                            textComponent.setText(finalRecord.getMessage());
                            // Caret 0 keeps the start of the message in view.
                            textComponent.setCaretPosition(0);
                    }
                }
            });
        }
        // Runs for every record, including ones the filter later drops, since filtering happens on
        // the event thread after this returns.
        super.publish(record);
    }
}
