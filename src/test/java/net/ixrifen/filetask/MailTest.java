/*
 * Runs failing pull tasks with a mail line and checks what a GreenMail SMTP server on a free port
 * receives. Each pull names a remote folder that does not exist, so the job raises a
 * could-not-change-dir warning. The tests expect that warning in mails whose subject is the task
 * description followed by "errors". The FTP server comes from TestServers and is started once.
 */
package net.ixrifen.filetask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

/** A mail line mails each task's warnings to every address. */
class MailTest {

    @RegisterExtension
    static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("ftask@localhost", "mailpass"));

    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        TestServers.start();
    }

    String mailLine() {
        // Fields in order: the sender login, its password, the recipients joined by commas, the
        // SMTP host, and the port the extension picked.
        return "mail;ftask@localhost;mailpass;ops1@localhost,ops2@localhost;localhost;" + smtp.getSmtp().getPort();
    }

    /** The mail server keeps one copy for each address that a mail reached. */
    void assertOneMailEach(String subject, String warning) throws Exception {
        MimeMessage[] mails = smtp.getReceivedMessages();
        // One mail to two recipients counts as two stored copies, so two here means exactly one
        // mail was sent.
        assertEquals(2, mails.length);
        for (MimeMessage mail : mails) {
            // Both recipients must sit in the one To header of the same mail.
            assertEquals("ops1@localhost, ops2@localhost", mail.getHeader("To", ","));
            assertEquals(subject, mail.getSubject());
            assertTrue(GreenMailUtil.getBody(mail).contains(warning));
        }
    }

    @Test
    void taskWarningsAreMailedToEachAddress() throws Exception {
        TestServers.config(dir, mailLine(),
                "Pull;FTP;nightly pull;localhost;alice;secret;/no-such-dir;" + dir.resolve("in") + ";*.txt")
                .execute(null);
        assertOneMailEach("nightly pull errors", "Could not change dir to /no-such-dir");
    }

    @Test
    void eachTaskMailsEachOfItsWarningsOnce() throws Exception {
        TestServers.config(dir, mailLine(),
                "Pull;FTP;pull 1;localhost;alice;secret;/nosuch1;" + dir.resolve("in") + ";*.txt",
                "Pull;FTP;pull 2;localhost;alice;secret;/nosuch2;" + dir.resolve("in") + ";*.txt",
                "Pull;FTP;pull 3;localhost;alice;secret;/nosuch3;" + dir.resolve("in") + ";*.txt")
                .execute(null);
        MimeMessage[] mails = smtp.getReceivedMessages();
        // Three tasks, each mailed to two recipients, give six copies, so each task sends exactly
        // one mail.
        assertEquals(6, mails.length);
        for (MimeMessage mail : mails) {
            String body = GreenMailUtil.getBody(mail);
            // In a subject such as "pull 2 errors" the task number is at index 5, which picks the
            // warning that this task must carry.
            String warning = "Could not change dir to /nosuch" + mail.getSubject().charAt(5);
            // Splitting with limit -1 gives one more piece than there are matches, so a count of
            // exactly 1 means this task's warning appears once.
            assertEquals(1, body.split(warning, -1).length - 1, body);
        }
    }

    @Test
    void scheduledRunsMailTheirWarnings() throws Exception {
        // The schedule line makes this a scheduled config, and the runner made by the no-argument
        // constructor must still send the mails.
        TestServers.config(dir, "schedule;daily;6;30;nightly", mailLine(),
                "Pull;FTP;scheduled pull;localhost;alice;secret;/no-such-dir;" + dir.resolve("in") + ";*.txt");
        new FileTask_2().execute(null);
        assertOneMailEach("scheduled pull errors", "Could not change dir to /no-such-dir");
    }
}
