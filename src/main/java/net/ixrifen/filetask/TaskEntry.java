package net.ixrifen.filetask;

import java.io.IOException;
import java.util.logging.Handler;

/**
 * Push or Pull transfer parameters
 */
public interface TaskEntry extends Runnable {

    /**
     * Index of the field that holds "push" or "pull".
     */
    int PUSH_PULL = 0;
    String DELIM = ";";

    /**
     * Read a String which represents a single task entry.
     *
     * @param s
     * @param delim
     * @return
     */
    public static TaskEntry parseFromLine(String s, String delim) {
        // delim is a regular expression. Trailing empty fields are dropped by split, so they do
        // not count toward the five required.
        String[] fields = s.split(delim);
        if (fields.length < 5) // too few fields to be useful
        {
            return null;
        }
        // Case-insensitive. Any other first field gives null, as does a line with fewer than five
        // fields.
        if (fields[PUSH_PULL].equalsIgnoreCase("pull")) {
            return PullTaskEntry.parseFromLine(fields);
        }
        else if (fields[PUSH_PULL].equalsIgnoreCase("push")) {
            return PushTaskEntry.parseFromLine(fields);
        }

        return null;
    }

    /**
     * Interpret string field entry as true if it starts with T.
     *
     * @param value
     * @return
     */
    static boolean readBool(String value) {
        // "T", "true" and "tRUE" read as true. "yes", an empty string and null read as false.
        return (null != value && !value.isEmpty()) ? value.toUpperCase().startsWith("T") // else false
                : false;
    }
    
    /**
     * Check incoming file name against config-supplied match pattern or patterns
     * @param name
     * @return true if no pattern to match or it matches
     */
    boolean wantFile(String name);
    /**
     * Place a line in the transfer log
     *
     * @param rf - info on the file we transferred
     * @param extra - any additional info, like error messge
     */
    void logDownload(RemoteFile rf, String extra);

    /**
     * Local directory in which files read from the given remote dir are stored.
     * @param dirToRead
     * @return 
     */
    String getLocalDestinationDir(String dirToRead);


    /**
     * Complete the handling of a transferred file
     * @param client
     * @param rf
     * @throws IOException 
     */
    void finishFile(TransferClient client, RemoteFile rf) throws IOException;
    
    /**
     * For use in run method when appropriate client can be obtained
     * @param handler 
     */
    void addLogHandler(Handler handler);
    
    /**
     * Add a suffix to the local name of the download
     * @return 
     */
    String getSuffixToAdd();

    /**
     * Add a prefix to the start of the local name of the download
     * @return 
     */
    String getPrefixToAdd();
    
    /**
     * The default ignores the directory; implementations override this to track where files come
     * from.
     */
    default void changeCurrentDir(String dirToRead){
        
    }
}
