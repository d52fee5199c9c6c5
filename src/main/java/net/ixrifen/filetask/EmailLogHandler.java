/*
 * Collects log messages at warning level and above in memory and later sends them together as one
 * plain-text email over authenticated SMTP. fromFields builds a handler from the same five fields
 * that getConfigLine writes back, so a mail config line round-trips. publish only buffers; nothing
 * is sent until a caller invokes sendMail, which empties the buffer only after a successful send.
 */
package net.ixrifen.filetask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailLogHandler extends StreamHandler {
    private Set<String> addresses = null;
    private String fromAddr = null;
    private String fromPass = null;
    private String mailServerAddr;
    private String smtpPort;
    /**
     * Numeric form of smtpPort, used for the transport connection and the config line; stays 0
     * until a parsable port is set.
     */
    private int portNumber;
    /**
     * Buffered record messages in publish order; kept across failed sends and emptied only by a
     * successful sendMail.
     */
    private List<String> messages = new ArrayList<String>();

    /**
     * combinedDestStr is split on commas into a TreeSet, so addresses come out sorted and
     * deduplicated: "b@x,a@x,b@x" gives {a@x, b@x}. Entries are not trimmed, so a space after a
     * comma stays in the address.
     */
    public static EmailLogHandler fromFields(String fromAddr, String fromPass, String combinedDestStr, String server, String port) {
        EmailLogHandler emailHandler = new EmailLogHandler();
        emailHandler.setLevel(Level.WARNING);
        emailHandler.setFromAddr(fromAddr);
        emailHandler.setFromPass(fromPass);
        emailHandler.setMailServerAddr(server);
        emailHandler.setSmtpPort(port);
        TreeSet<String> toAddrs = new TreeSet<>();
        for (String email : combinedDestStr.split(","))
            toAddrs.add(email);
        emailHandler.setAddresses(toAddrs);
        return emailHandler;
    }

    public String getConfigLine() {
        // Yields mail;from;pass;addresses;server;port, the field order readMailLogInfo in
        // FileTask_2 splits on semicolons; addresses must be set first. The port comes from
        // portNumber, so an unparsable port string is written as the last parsed value, or 0 if
        // there was none.
        return String.format("mail;%s;%s;%s;%s;%d", fromAddr, fromPass, addresses.stream().collect(Collectors.joining(",")), mailServerAddr, portNumber);
    }

    public EmailLogHandler() {
    }

    @Override
    public synchronized void publish(LogRecord record)
    {
        // Compares against WARNING directly instead of the handler's level, so records below
        // WARNING are dropped here even if setLevel lowers the level.
        if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
            System.err.println("in emailloghandler " + record.getMessage() + ", level is " + getLevel());
            messages.add(record.getMessage());
        }
   }

    public Set<String> getAddresses() {
        return addresses;
    }

    public void setAddresses(Set<String> addresses) {
        this.addresses = addresses;
    }

    public String getFromAddr() {
        return fromAddr;
    }

    public void setFromAddr(String fromAddr) {
        this.fromAddr = fromAddr;
    }

    public String getFromPass() {
        return fromPass;
    }

    public void setFromPass(String fromPass) {
        this.fromPass = fromPass;
    }

    public String getMailServerAddr() {
        return mailServerAddr;
    }

    public void setMailServerAddr(String mailServerAddr) {
        this.mailServerAddr = mailServerAddr;
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(String smtpPort) {
        this.smtpPort = smtpPort;
        try {
            // On a NumberFormatException the text is still kept in smtpPort while portNumber keeps
            // its earlier value.
            portNumber = Integer.parseInt(smtpPort);
        } catch (NumberFormatException nfe) {
            System.err.println("Invalid smtp port " + smtpPort);
        }
    }

    public void sendMail(String subject) {
        // With no messages or no recipients nothing is sent and the buffer is left as it is.
        if (messages.isEmpty() || addresses == null || addresses.isEmpty()) {
            return;
        }
        try {
            Properties prop = new Properties();
            prop.setProperty("mail.transport.protocol", "smtp");
            prop.put("mail.smtp.host", mailServerAddr);
            prop.put("mail.smtp.auth", true);
            prop.put("mail.smtp.user", fromAddr);
            prop.put("mail.smtp.password", fromPass);
            prop.put("mail.from", fromAddr);
            prop.put("mail.smtp.port", smtpPort);

            Session session = Session.getDefaultInstance(prop, null);
            session.setDebug(true);
            MimeMessage mimeMsg = new MimeMessage(session);

            InternetAddress addressFrom = new InternetAddress(fromAddr);
            mimeMsg.setFrom(addressFrom);

            InternetAddress[] to = new InternetAddress[addresses.size()];
            int i = 0;
            for (String addr : addresses) {
                to[i++] = new InternetAddress(addr);
            }
            mimeMsg.setRecipients(Message.RecipientType.TO, to);
            mimeMsg.setSubject(subject);

            String messageContent = messages.stream().collect(Collectors.joining(System.lineSeparator()));
            mimeMsg.setContent(messageContent, "text/plain");
            mimeMsg.setSentDate(new Date());
            Transport transport = session.getTransport();

            // Connects with the explicit host, numeric port and credentials; the finally block
            // closes the transport whether or not sendMessage throws.
            transport.connect(mailServerAddr, portNumber, fromAddr, fromPass);
            try {
                transport.sendMessage(mimeMsg, mimeMsg.getAllRecipients());
            } finally {
                transport.close();
            }
            System.out.println("send message ");
            // Reached only after the send completes; any exception is rethrown as a
            // RuntimeException and leaves the messages in place for a later attempt.
            messages.clear();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
