/*
 * Checks the single rules that the transfer jobs build on. These cover protocol choice, login and
 * missing-folder failures, parsing of task lines, patterns, flags and schedule lines, and the
 * saving of a config. They also cover reading several machines from .netrc. Tests that run a job
 * capture its WARNING messages through TestServers.warnings and then check the folders on both
 * sides.
 */
package net.ixrifen.filetask;

import static net.ixrifen.filetask.TestServers.FTP_ROOT;
import static net.ixrifen.filetask.TestServers.folder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths that the transfer jobs rest on. */
class RulesTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        TestServers.start();
    }

    @Test
    void unknownProtocolIsRefused() {
        // A protocol name other than the known ones must throw, not fall back to a default.
        assertThrows(IllegalArgumentException.class,
                () -> ConnectionType.getConnection("scp", "localhost", "alice", "secret", null));
    }

    @Test
    void failedFtpLoginTransfersNothingAndWarns() throws Exception {
        folder(FTP_ROOT, "rules1", "f.txt");
        Path in = dir.resolve("in");
        FileTask_2 task = TestServers.config(dir,
                "Pull;FTP;bad login;localhost;alice;wrong;/rules1;" + in + ";*.txt;T;T;;F;;bad_log;F;F");
        // The captured list holds raw log messages, so "login failed" must be logged as exactly
        // that text.
        List<String> warnings = TestServers.warnings(() -> task.execute(null));
        assertTrue(warnings.contains("login failed"), warnings.toString());
        // File.list returns null for a missing folder, so this check also needs the local folder
        // to exist after the failed run.
        assertEquals(0, in.toFile().list().length);
        assertTrue(Files.exists(FTP_ROOT.resolve("rules1/f.txt")));
    }

    @Test
    void pushFromMissingFolderWarnsAndPushesNothing() throws Exception {
        folder(FTP_ROOT, "rules2");
        Path missing = dir.resolve("missing");
        FileTask_2 task = TestServers.config(dir,
                "Push;FTP;no folder;localhost;alice;secret;" + missing + ";/rules2;*.txt;T;F;;F;log;F;F");
        List<String> warnings = TestServers.warnings(() -> task.execute(null));
        // The warning is built from the absolute path, so a relative config path would still match
        // here.
        assertTrue(warnings.contains(missing.toAbsolutePath() + " does not exist"), warnings.toString());
        assertEquals(0, FTP_ROOT.resolve("rules2").toFile().list().length);
    }

    @Test
    void taskLinesWithTooFewFieldsOrUnknownKindAreSkipped() {
        // Four fields are too few for a task line, so no entry is made.
        assertNull(TaskEntry.parseFromLine("Pull;FTP;x;h", ";"));
        // Enough fields, but an unknown kind, so again no entry is made.
        assertNull(TaskEntry.parseFromLine("Copy;FTP;x;h;u;p;/r;/l;*", ";"));
    }

    @Test
    void patternsJoinedByColonsEachMatchWithWildcards() {
        PullTaskEntry pull = new PullTaskEntry();
        // The empty pattern between the two colons must match nothing, as the a.csv case shows.
        pull.setMatchPattern("*.txt::rep*");
        assertTrue(pull.wantFile("a.txt"));
        assertTrue(pull.wantFile("report.csv"));
        assertFalse(pull.wantFile("a.csv"));
    }

    @Test
    void onlyFieldsStartingWithTReadAsTrue() {
        assertTrue(TaskEntry.readBool("T"));
        // Lower-case true also reads as true, so the first-letter check ignores case.
        assertTrue(TaskEntry.readBool("true"));
        assertFalse(TaskEntry.readBool("F"));
        assertFalse(TaskEntry.readBool(""));
        // Empty and null both read as false rather than throwing.
        assertFalse(TaskEntry.readBool(null));
    }

    @Test
    void scheduleLineWithTooFewFieldsSetsNoSchedule() {
        FileTask_2 task = new FileTask_2();
        // Four fields leave the schedule unset, so getHours stays null. The fifth field, the job
        // name, is required.
        task.setScheduleText("schedule;daily;6,18;30");
        assertNull(task.getHours());
        task.setScheduleText("schedule;daily;6,18;30;nightly");
        assertEquals(List.of(6, 18), task.getHours());
        assertEquals(List.of(30), task.getMinutes());
        assertEquals("nightly", task.getJobName());
    }

    @Test
    void savedConfigReadsBackTheSame() throws Exception {
        // The pull line has an extra trailing field; saving must write both lines back unchanged
        // and in their original order.
        String pull = "Pull;FTP;reports;h;u;p;/r;" + dir.resolve("in") + ";*.txt;F;F;/arc;T;.s;pull_log;F;T;pre";
        String push = "Push;SFTP;answers;h;u;p;" + dir + ";/r;*.csv;T;T;" + dir.resolve("sent") + ";T;push_log;F;T";
        FileTask_2 task = TestServers.config(dir, pull, push);
        Path saved = dir.resolve("saved.cfg");
        task.save(saved.toFile());
        assertEquals(List.of(pull, push), Files.readAllLines(saved));
    }

    @Test
    void netrcWithSeveralMachinesGivesEachItsLogin() throws Exception {
        // The entries mix one-line and multi-line forms, one host is upper case, and a comment
        // line comes first.
        Files.writeString(TestServers.HOME.resolve(".netrc"), String.join("\n",
                "# saved logins", "machine one.example login u1 password p1",
                "machine TWO.example", "  login u2 password p2", "machine localhost login alice password secret", ""));
        // The cache is a singleton that has already read the old file, so it must be dropped
        // before the new .netrc takes effect.
        TestServers.resetIdentityCache();
        IdentityCache cache = IdentityCache.getInstance();
        assertEquals("u1", cache.getSavedUser("one.example"));
        assertEquals("p1", cache.getSavedPassword("one.example"));
        // TWO.example is found as two.example, so host matching ignores case.
        assertEquals("u2", cache.getSavedUser("two.example"));
        assertEquals("p2", cache.getSavedPassword("two.example"));
        assertEquals("alice", cache.getSavedUser("localhost"));
        // A host with no machine entry gives null rather than another machine's login.
        assertNull(cache.getSavedUser("three.example"));
    }
}
