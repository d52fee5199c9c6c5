/*
 * Starts one FTP and one SFTP server for the whole test JVM and offers helpers that the tests
 * share. start first clears any leftovers in the home folder. It then creates both server roots,
 * starts the servers and writes known_hosts so the client trusts the SFTP host key. folder and
 * config set up per-test files, warnings captures log output around a job, and resetIdentityCache
 * and delete reset shared state. Every test class calls start in a BeforeAll hook, and the started
 * flag makes later calls do nothing.
 */
package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Test helper: an FTP server on localhost port 21 and an SFTP server on port 22, started once for
 * the test JVM, each with the user alice / secret; the SFTP server also takes the PuTTY test key.
 * The FTP server refuses to read or write a file whose name starts with "locked", as file rights
 * would.
 * The build points user.home at a folder under target/, so known_hosts, .netrc, Preferences and
 * the PullDb file stay there.
 */
public final class TestServers {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final Path HOME = Paths.get(System.getProperty("user.home"));
    public static final Path FTP_ROOT = HOME.resolve("ftp-root");
    public static final Path SFTP_ROOT = HOME.resolve("sftp-root");
    /**
     * Read and set only inside the synchronized start, so two test classes starting at once still
     * get a single pair of servers.
     */
    private static boolean started = false;

    private TestServers() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Clears leftovers from an earlier run before anything starts. hostkey.ser is not in the
        // list, so the generated host key is kept from one run to the next.
        for (String old : new String[] { "ftp-root", "sftp-root", "spry", ".ssh", ".netrc" }) {
            delete(HOME.resolve(old));
        }
        Files.createDirectories(FTP_ROOT);
        Files.createDirectories(SFTP_ROOT);

        FtpServerFactory ftp = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(21);
        ftp.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(FTP_ROOT.toString());
        // Without write permission the FTP server would refuse uploads, deletes and renames, which
        // the push and delete-after-pull tests need.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        ftp.setUserManager(users);
        ftp.setFtplets(Map.of("rights", new DefaultFtplet() {
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
                // The check is on the raw command argument, so it fires only when the client sends
                // a bare name that starts with "locked".
                if (request.getCommand().matches("RETR|STOR") && request.getArgument().startsWith("locked")) {
                    session.write(new DefaultFtpReply(550, "Permission denied."));
                    // SKIP stops the server from running the command after the 550 reply has been
                    // sent.
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        }));
        ftp.createServer().start();

        // The entry carries the whole key, so a resolver that fails on lookup is enough.
        PublicKey testKey = AuthorizedKeyEntry.readAuthorizedKeys(resource("test-key.pub")).get(0)
                .resolvePublicKey(null, PublicKeyEntryResolver.FAILING);
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(22);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(HOME.resolve("hostkey.ser")));
        sshd.setPasswordAuthenticator((u, p, s) -> USER.equals(u) && PASSWORD.equals(p));
        // A login passes either with the password or with the key read above.
        sshd.setPublickeyAuthenticator((u, k, s) -> USER.equals(u) && KeyUtils.compareKeys(testKey, k));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Each SFTP session is rooted at SFTP_ROOT, so both relative paths and paths starting with
        // "/" resolve inside it.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(SFTP_ROOT));
        sshd.start();
        // The host key is read after start and written to known_hosts, so the client's host check
        // accepts this server.
        PublicKey hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        Files.createDirectories(HOME.resolve(".ssh"));
        Files.writeString(HOME.resolve(".ssh/known_hosts"), "localhost " + PublicKeyEntry.toString(hostKey) + "\n");
        started = true;
    }

    public static Path resource(String name) throws Exception {
        // Turning the URI into a Path works only while test resources sit as plain files on disk.
        return Paths.get(TestServers.class.getResource("/" + name).toURI());
    }

    /** A new, empty folder under the root, with the named files in it, each holding its name. */
    public static Path folder(Path root, String name, String... files) throws IOException {
        Path dir = root.resolve(name);
        // Deleting first lets a rerun start from an empty folder.
        delete(dir);
        Files.createDirectories(dir);
        for (String f : files) {
            // Creates the parent folders so that nested names such as "sub/c.txt" work.
            Files.createDirectories(dir.resolve(f).getParent());
            Files.writeString(dir.resolve(f), f);
        }
        return dir;
    }

    /** Writes the lines as a config file and reads it as main does. */
    public static FileTask_2 config(Path dir, String... lines) throws IOException {
        // Always writes task.cfg in the given folder, replacing any earlier config there.
        File f = dir.resolve("task.cfg").toFile();
        Files.write(f.toPath(), List.of(lines));
        return new FileTask_2(f.getPath());
    }

    /** The WARNING messages logged on the program's logger while the job runs. */
    public static List<String> warnings(Runnable job) {
        List<String> seen = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                // Keeps WARNING and anything above it, and stores the unformatted message text.
                if (r.getLevel().intValue() >= java.util.logging.Level.WARNING.intValue()) {
                    seen.add(r.getMessage());
                }
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Records from child loggers are passed on to this package logger's handlers by default,
        // so warnings from any class in the package are caught.
        Logger logger = Logger.getLogger("net.ixrifen.filetask");
        logger.addHandler(handler);
        try {
            job.run();
        } finally {
            // Removing the handler in finally keeps later tests from adding to this list.
            logger.removeHandler(handler);
        }
        return seen;
    }

    /** Forgets the credentials cache so the next use reads ~/.netrc again. */
    public static void resetIdentityCache() throws Exception {
        java.lang.reflect.Field instance = IdentityCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a fresh cache that reads
        // .netrc again.
        instance.set(null, null);
    }

    public static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> all = Files.walk(path)) {
                // Reverse order puts children before their parents, so each folder is already
                // empty when it is deleted. Any failed delete is ignored.
                all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
