package net.ixrifen.filetask;

import static net.ixrifen.filetask.TestServers.FTP_ROOT;
import static net.ixrifen.filetask.TestServers.SFTP_ROOT;
import static net.ixrifen.filetask.TestServers.folder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.ixrifen.filetask.shell.Go;
import net.ixrifen.filetask.shell.Save;

/** Fpull, Fpush, Fsave and Fgo through their main classes, run in a working folder of their own. */
class CommandsTest {

    @TempDir
    Path dir;
    private String userDir;

    @BeforeAll
    static void servers() throws Exception {
        TestServers.start();
    }

    @BeforeEach
    void workInTempFolder() {
        userDir = System.getProperty("user.dir");
        // The commands resolve local paths against user.dir, so pulled files land in the temp
        // folder. The old value is kept so the next test class starts in the usual folder.
        System.setProperty("user.dir", dir.toString());
    }

    @AfterEach
    void restoreWorkingFolder() {
        System.setProperty("user.dir", userDir);
    }

    @Test
    void fpullTakesMatchingFilesOverFtpAndOneNamedFileOverSftp() throws Exception {
        folder(FTP_ROOT, "job5", "p1.txt", "p2.txt", "p3.csv");
        folder(SFTP_ROOT, "job5s", "one.txt", "two.txt");
        // FTP takes the absolute "/job5" and SFTP the relative "job5s". Both servers root the
        // login at their own folder, so both name a folder directly under it. "*.txt" leaves
        // p3.csv, and the SFTP call names only one.txt, so two.txt stays out.
        Pull.main(new String[] { "localhost", "/job5", "*.txt", "alice", "secret", "FTP" });
        Pull.main(new String[] { "localhost", "job5s", "one.txt", "alice", "secret", "SFTP" });
        assertEquals(Set.of("p1.txt", "p2.txt", "one.txt"), FileTaskJobsTest.names(dir));
    }

    @Test
    void fpushSendsOneFileOverFtpAndOverSftp() throws Exception {
        folder(FTP_ROOT, "job6");
        folder(SFTP_ROOT, "job6s");
        Path local = folder(dir, "local", "up.txt").resolve("up.txt");
        // No sixth argument, and the file still lands in FTP_ROOT, so Push defaults to FTP.
        Push.main(new String[] { "localhost", "/job6", local.toString(), "alice", "secret" });
        Push.main(new String[] { "localhost", "job6s", local.toString(), "alice", "secret", "SFTP" });
        assertEquals("up.txt", Files.readString(FTP_ROOT.resolve("job6/up.txt")));
        assertEquals("up.txt", Files.readString(SFTP_ROOT.resolve("job6s/up.txt")));
    }

    @Test
    void fpullWithoutCredentialsUsesNetrc() throws Exception {
        folder(FTP_ROOT, "job7", "n.txt");
        // No user or password is given on the command line, so the login must come from this
        // .netrc. The cache is reset so an earlier read of the file is not reused.
        Files.writeString(TestServers.HOME.resolve(".netrc"), "machine localhost login alice password secret\n");
        TestServers.resetIdentityCache();
        Pull.main(new String[] { "localhost", "/job7", "n.txt" });
        assertTrue(Files.exists(dir.resolve("n.txt")));
    }

    /** Runs FListRemote once for each argument list and returns the lines it printed. */
    static List<String> flistRemoteLines(String[]... calls) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured with autoflush on. It is restored in finally, so a call that throws
        // does not leave System.out redirected for later tests.
        System.setOut(new PrintStream(printed, true));
        try {
            for (String[] args : calls) {
                ListRemote.main(args);
            }
        } finally {
            System.setOut(console);
        }
        // \R matches any line break, so the lines compare the same whatever separator ListRemote
        // prints.
        return List.of(printed.toString().split("\\R"));
    }

    @Test
    void flistRemotePrintsEachNameWithItsFolder() throws Exception {
        folder(FTP_ROOT, "list", "a.txt", "b.csv", "sub/c.txt", "z.txt");
        folder(SFTP_ROOT, "slist", "x1.txt", "sub/x3.txt", "z.txt");
        List<String> lines = flistRemoteLines(new String[] { "localhost", "alice", "secret", "FTP", "/list" },
                new String[] { "localhost", "alice", "secret", "SFTP", "slist" });
        // Each line is the folder, a space, then the name. Files under sub carry the subfolder
        // path, so the listing goes into subfolders.
        for (String line : new String[] { "/list a.txt", "/list b.csv", "/list/sub c.txt", "/list z.txt",
                "slist x1.txt", "slist/sub x3.txt", "slist z.txt" }) {
            assertTrue(lines.contains(line), line + " in " + lines);
        }
    }

    @Test
    void flistRemoteWithoutDirectoryListsTheLoginFolder() throws Exception {
        folder(FTP_ROOT, "rootlist", "r.txt");
        folder(SFTP_ROOT, "srootlist", "s.txt");
        List<String> lines = flistRemoteLines(new String[] { "localhost", "alice", "secret", "FTP" },
                new String[] { "localhost", "alice", "secret", "SFTP" });
        assertTrue(lines.contains("/rootlist r.txt"), lines.toString());
        // Without a directory argument the FTP login folder prints as "/", while the SFTP names
        // carry "./".
        assertTrue(lines.contains("./srootlist s.txt"), lines.toString());
    }

    @Test
    void fgoListsSavedFolderAndRunsSavedCallWithExtraArgument() throws Exception {
        Save.main(new String[] { "t8home" });
        // Save with only a key records the working folder under it, and Go's usage lists each key
        // with its folder.
        assertTrue(new Go().getUsage().contains("key: \"t8home\" " + dir));

        Save.main(new String[] { "t8call", "touch", "first" });
        // Go appends the extra argument to the saved call, so "touch first second" runs in
        // user.dir and creates both files.
        Go.main(new String[] { "t8call", "second" });
        assertTrue(Files.exists(dir.resolve("first")));
        assertTrue(Files.exists(dir.resolve("second")));
    }
}
