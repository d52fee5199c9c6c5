/*
 * Keeps host credentials from the user's netrc file in a map keyed by lower-cased host name,
 * appends new or changed credentials to that file, and stores the last config path in Java user
 * preferences. A single lazily created instance reads the netrc file once, in its constructor, so
 * later edits to the file by other programs are not seen.
 */
package net.ixrifen.filetask;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

public class IdentityCache {

    private static IdentityCache instance;
    private Logger logger =	Logger.getLogger("net.ixrifen.filetask");
    private Preferences prefs = null;
    /**
     * Maps a lower-cased host to a two-element array holding the user and then the password.
     */
    private Map<String, String[]> serverUserPassword = new TreeMap<String, String[]>();
    private boolean  isWindows = true;
    private File netrc = null;

        public static synchronized  IdentityCache getInstance() {
        if (instance == null) {
            instance = new IdentityCache();
        }
        return instance;
    }

        private IdentityCache() {
        prefs = Preferences.userNodeForPackage(IdentityCache.class);
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");
        isWindows = os.contains("windows");
        System.out.println(os + " " + userHome);
        // _netrc in the home directory on Windows, .netrc elsewhere.
        netrc = new File(userHome, isWindows ? "_netrc" : ".netrc");
        readNetrc(netrc);
    }

    /**
     * Returns without writing when the host already maps to the same user and password. Otherwise
     * it updates the array in place and appends a new machine line instead of rewriting the file,
     * so older lines for the host remain; readNetrc keeps the last entry it meets, which is the
     * newest. A failed write only logs a warning, and the map keeps the new values.
     */
    public void saveUser(String host, String user, String password) {
        String[] currentValue = serverUserPassword.get(host.toLowerCase());
        if (currentValue != null && currentValue[0].equals(user) && currentValue[1].equals(password)) {
            return;
        }
        if (currentValue == null) {
            currentValue = new String[2];
            serverUserPassword.put(host.toLowerCase(), currentValue);
        }
        currentValue[0] = user;
        currentValue[1] = password;
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(netrc, true))) {
            writer.newLine();
            writer.write(String.format("machine %s login %s password %s", host, user, password));
            writer.newLine();
        } catch (IOException io) {
            logger.warning(io.toString() + " updating netrc file");
        }
    }

    public String getSavedUser(String host) {
        String[] namePass = serverUserPassword.get(host.toLowerCase());
        if (namePass == null) {
            return null;
        }
            return namePass[0];
    }

    public String getSavedPassword(String host) {
        String[] namePass = serverUserPassword.get(host.toLowerCase());
        if (namePass == null) {
            return null;
        }
            return namePass[1];
    }

    public String getLastConfig() {
        // Null when no config path has been stored yet.
        return prefs.get("last_config", null);
    }

    public void setLastConfig(String value) {
        prefs.put("last_config", value);
    }

    // simple token parse; expects each entry as "machine <host> login <user> password <pwd>"
    private	 void readNetrc(File netrc) {
        if (!netrc.exists())
            return;
        try {
            // Non-comment lines are joined into one string before splitting on whitespace, so an
            // entry may span several lines.
            StringBuilder combined = new StringBuilder();
            List<String> lines =  Files.readLines(netrc, Charsets.US_ASCII);
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("#"))
                    continue;
                combined.append(line).append(" ");
            }
            String parts[] = combined.toString().split("\\s+");
            int index = 0;
            while (index < parts.length) {
                if (parts[index++].equalsIgnoreCase("machine")) {
                    // Needs five tokens from the host on: host, login, user, password and pwd;
                    // with fewer left, parsing stops. For "machine h login u password p" there are
                    // six tokens, index is 1 here, and 1 < 2 passes.
                    if (index < parts.length - 4) {
                        String machine = parts[index++];
                        String login = null;
                        String password = null;
                        // Each keyword check uses up a token even when it does not match. For
                        // "machine h password p machine g login u password q", h is logged as
                        // having no login and parsing resumes at the second machine.
                        if (parts[index++].equalsIgnoreCase("login")) {
                            login =  parts[index++];
                        }
                        if (parts[index++].equalsIgnoreCase("password")) {
                            password = parts[index++];
                        }
                        if (login != null && password != null) {
                            String [] userPass = serverUserPassword.computeIfAbsent(machine.toLowerCase(), (k) -> new String[2]);
                            userPass[0] = login;
                            userPass[1] = password;
                        } else {
                            if (login == null)
                                logger.warning("Did not find login for " + machine);
                            else if (password == null)
                                logger.warning("Did not find password for " + machine);
                        }
                    } else {
                        return;
                    }
                } else {
                    // A token found where machine was expected is logged and skipped, one token at
                    // a time.
                    logger.fine("There is a format problem in the netrc file, found unexpected key " + parts[index-1]);
                }
            }
        } catch (IOException io) {
            io.printStackTrace();
        }
    }
}
