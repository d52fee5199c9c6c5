/*
 * Runs whole transfer jobs end to end against the shared FTP and SFTP test servers. Each test lays
 * out remote and local folders with TestServers.folder and writes a config through
 * TestServers.config. It then calls execute(null) once or twice and checks which file names sit in
 * which folder afterwards. The server roots live in the shared home folder and outlast a single
 * test, so each test uses its own job folder names there. Per-test local state goes in the fresh
 * TempDir.
 */
package net.ixrifen.filetask;

import static net.ixrifen.filetask.TestServers.FTP_ROOT;
import static net.ixrifen.filetask.TestServers.SFTP_ROOT;
import static net.ixrifen.filetask.TestServers.folder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ixrifen.filetask.util.PullDb;

/** Ftask's jobs: FileTask_2 read from a config file and run with execute(null), as Quartz does. */
class FileTaskJobsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void servers() throws Exception {
        TestServers.start();
    }

    /**
     * Keeps only the names of the direct entries, as a set, so assertions ignore listing order;
     * the stream is closed because Files.list holds the directory open.
     */
    static Set<String> names(Path folder) throws Exception {
        try (Stream<Path> files = Files.list(folder)) {
            return files.map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void runOncePullsOverFtpAndPushesOverSftpWithLogs() throws Exception {
        // Only the two .txt files match the *.txt pattern, so c.csv must stay on the server.
        folder(FTP_ROOT, "job1", "a.txt", "b.txt", "c.csv");
        folder(SFTP_ROOT, "job1up");
        // Local push source: x.txt and y.txt match, while z.csv does not and must remain.
        Path out = folder(dir, "out", "x.txt", "y.txt", "z.csv");
        Path in = dir.resolve("in"), logs = dir.resolve("logs"), archive = dir.resolve("archive");
        // The expected results below show what this config does: the pull removes its files from
        // the server and adds the .got suffix locally, and the push moves what it sent into a
        // dated folder under the archive path.
        FileTask_2 task = TestServers.config(dir, "logdir;" + logs,
                "Pull;FTP;pull reports;localhost;alice;secret;/job1;" + in + ";*.txt;T;T;;F;.got;pull_log;T;F;",
                "Push;SFTP;push answers;localhost;alice;secret;" + out + ";job1up;*.txt;T;F;" + archive
                        + ";F;push_log;T;T");
        task.execute(null);

        assertEquals(Set.of("a.txt.got", "b.txt.got"), names(in));
        assertEquals(Set.of("c.csv"), names(FTP_ROOT.resolve("job1")));
        assertEquals(Set.of("x.txt", "y.txt"), names(SFTP_ROOT.resolve("job1up")));
        assertEquals(Set.of("z.csv"), names(out));
        // The archive folder is named by the run's date in yyyyMMdd form, so this check assumes
        // the job and the assertion fall on the same day.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertEquals(Set.of("x.txt", "y.txt"), names(archive.resolve(today)));
        try (Stream<Path> logFiles = Files.list(logs)) {
            for (Path log : logFiles.collect(Collectors.toList())) {
                // Each of the two logs must hold exactly two lines, matching the two files its
                // task moved.
                assertEquals(2, Files.readAllLines(log).size(), log.toString());
            }
        }
        assertEquals(2, names(logs).size());
    }

    @Test
    void rememberedFilesAreNotPulledAgain() throws Exception {
        Path remote = folder(FTP_ROOT, "job2", "rem-a.txt");
        Path in = dir.resolve("in");
        // The config is built twice from the same lines, so the second run is the same task and
        // sees only what PullDb recorded from the first. Delete-after-pull is off here, so
        // rem-a.txt stays on the server.
        String[] lines = { "Pull;FTP;remember;localhost;alice;secret;/job2;" + in + ";*.txt;T;F;;F;;rem_log;F;T" };
        TestServers.config(dir, lines).execute(null);
        assertEquals(Set.of("rem-a.txt"), names(in));

        // Removing the local copy shows that only the remembered record stops rem-a.txt from
        // coming back; rem-b.txt is new and must be fetched.
        Files.delete(in.resolve("rem-a.txt"));
        Files.writeString(remote.resolve("rem-b.txt"), "new");
        TestServers.config(dir, lines).execute(null);
        assertEquals(Set.of("rem-b.txt"), names(in));
    }

    @Test
    void filesTheServerRefusesStayOnBothSidesAndAreNotRemembered() throws Exception {
        // A name starting with "locked" makes the server answer 550 to RETR and STOR, so
        // locked.txt must stay in place on both sides while ok.txt and up.txt move.
        Path remote = folder(FTP_ROOT, "job5", "locked.txt", "ok.txt");
        Path out = folder(dir, "out", "locked.txt", "up.txt");
        Path in = dir.resolve("in");
        TestServers.config(dir,
                "Pull;FTP;refused pull;localhost;alice;secret;/job5;" + in + ";*.txt;T;T;;F;;ref_log;F;T",
                "Push;FTP;refused push;localhost;alice;secret;" + out + ";/job5;*.txt;T;T;;F;ref_log;F;F")
                .execute(null);
        assertEquals(Set.of("ok.txt"), names(in));
        assertEquals(Set.of("locked.txt", "up.txt"), names(remote));
        assertEquals(Set.of("locked.txt"), names(out));
        // A refused file must not be recorded as pulled, or a later run would skip it for good.
        assertFalse(PullDb.getInstance().alreadyPulled("localhost", "locked.txt"));
    }

    @Test
    void aSubfolderThatFailsLeavesTheRestOfItsParentToPull() throws Exception {
        // Both servers list sub before some of its sibling files.
        folder(FTP_ROOT, "job8", "sub/c.txt", "z.txt");
        // The extra SFTP siblings make sure some files are listed after sub, so a failure inside
        // sub must not end the listing of its parent.
        folder(SFTP_ROOT, "job8s", "sub/c.txt", "sa.txt", "sb.txt", "sm.txt", "sz.txt");
        Path in = dir.resolve("in");
        // A non-empty local folder named c.txt sits where the pulled c.txt would be written, so
        // that one file fails.
        Files.createDirectories(in.resolve("c.txt/c.txt")); // a local folder in the way fails c.txt
        TestServers.config(dir,
                "Pull;FTP;recursive;localhost;alice;secret;/job8;" + in + ";*.txt;T;F;;T;;rec_log;F;F",
                "Pull;SFTP;recursive;localhost;alice;secret;job8s;" + in + ";*.txt;T;F;;T;;rec_log;F;F")
                .execute(null);
        // containsAll rather than equality, because the blocking c.txt folder is also in the
        // destination.
        assertTrue(names(in).containsAll(Set.of("z.txt", "sa.txt", "sb.txt", "sm.txt", "sz.txt")), names(in).toString());
    }

    @Test
    void pulledFilesMoveIntoRemoteArchiveFolder() throws Exception {
        folder(FTP_ROOT, "job4", "m.txt");
        folder(FTP_ROOT, "job4arc");
        folder(SFTP_ROOT, "job4s", "s.txt");
        folder(SFTP_ROOT, "job4sarc");
        Path in = dir.resolve("in");
        // Both protocols are covered: each pull must move the fetched file into the archive folder
        // on the server, leaving the source folder empty.
        TestServers.config(dir,
                "Pull;FTP;archive;localhost;alice;secret;/job4;" + in + ";*.txt;T;T;/job4arc;F;;arc_log;F;F",
                "Pull;SFTP;archive;localhost;alice;secret;job4s;" + in + ";*.txt;T;T;/job4sarc;F;;arc_log;F;F")
                .execute(null);
        assertEquals(Set.of("m.txt", "s.txt"), names(in));
        assertEquals(Set.of("m.txt"), names(FTP_ROOT.resolve("job4arc")));
        assertEquals(Set.of(), names(FTP_ROOT.resolve("job4")));
        assertEquals(Set.of("s.txt"), names(SFTP_ROOT.resolve("job4sarc")));
        assertEquals(Set.of(), names(SFTP_ROOT.resolve("job4s")));
    }

    @Test
    void instanceQuartzBuildsRunsTheConfigMainRead() throws Exception {
        folder(FTP_ROOT, "job3", "s.txt");
        Path in = dir.resolve("in");
        // The task that config() returns is dropped. A FileTask_2 made with the no-argument
        // constructor, as a scheduler would make it, must still run the pull from the config read
        // just before.
        TestServers.config(dir, "schedule;daily;6,18;30;nightly",
                "Pull;FTP;scheduled;localhost;alice;secret;/job3;" + in + ";*.txt;T;T;;F;;sched_log;F;F");
        new FileTask_2().execute(null);
        assertEquals(Set.of("s.txt"), names(in));
        // Delete-after-pull is on in this line, so the remote copy must be gone.
        assertFalse(Files.exists(FTP_ROOT.resolve("job3/s.txt")));
    }

    @Test
    void sftpPullLogsInWithThePuttyKeyThePasswordFieldNames() throws Exception {
        Path remote = folder(SFTP_ROOT, "job7k", "k.txt");
        // The remote file gets a fixed modification time so the log can be checked for the
        // server's time rather than the local write time.
        Files.setLastModifiedTime(remote.resolve("k.txt"), FileTime.from(Instant.parse("2024-03-05T12:00:00Z")));
        Path in = dir.resolve("in");
        // The password field holds the path of a PuTTY key file, and the SFTP login must use it as
        // a key. The logdir line puts key_log in the temp dir, where it is read back.
        TestServers.config(dir, "logdir;" + dir, "Pull;SFTP;key login;localhost;alice;"
                + TestServers.resource("test-key.ppk") + ";job7k;" + in + ";*.txt;T;T;;F;;key_log;F;F").execute(null);
        assertTrue(Files.exists(in.resolve("k.txt")));
        assertFalse(Files.exists(SFTP_ROOT.resolve("job7k/k.txt")));
        assertTrue(Files.readString(dir.resolve("key_log")).contains("|05-Mar-2024 "), "remote time in the log");
    }
}
