/*
 * Singleton around a MapDB file database in a "spry" folder in the user's home that records, for
 * each remote host, the set of file names already pulled. Callers check alreadyPulled, record a
 * file with saveFile, then call commit. Per-host sets stay cached in openColls until closeDb,
 * after which getInstance or the next lookup reopens the database.
 */
package net.ixrifen.filetask.util;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

/*
 * A singleton class that provides access to the application's
 * database. 
 * Note: A set of pulled files is kept for each remote host, and the set is 
 * named for the remote pull target. 
 * 
 */
public class PullDb {
    private static PullDb instance = null;
    private static File defaultPath;
    
    static {
        String userHomePath = System.getProperty("user.home");
        File dbFileDir = new File(userHomePath, "spry");
        if (!dbFileDir.exists()) {
            dbFileDir.mkdir();
        }
        defaultPath = new File(dbFileDir, "filetasks.db");
    }
    
    private Map<String,Set<String>> openColls = new TreeMap<String,Set<String>>();
    private DB db = null;
    
    public static PullDb getInstance() { 
        // defaultPath, set once by the static block, doubles as the lock, so only one thread
        // creates or reopens the instance; db is null here only after closeDb.
        synchronized(defaultPath) {
            if (instance == null) { 
                instance = new PullDb(); 
            }
            if (instance.db == null) { 
                System.err.println("open db");
                instance.open(); 
            }
        } 
        return instance; 
    }
    
    private PullDb() {
        open();
    }
    
    private void open() {
        try {
            System.err.println("open");
            db = DBMaker.fileDB(defaultPath.getAbsolutePath())
                    .closeOnJvmShutdown()
                    .make();            
        } catch (DBException de) {
            // Only a DBException whose text mentions "Bypass" leads to a retry that opens the file
            // with the header checksum check skipped; any other DBException propagates.
            if (!de.toString().contains("Bypass")) {
                throw de;
            }
            db = DBMaker.fileDB(defaultPath.getAbsolutePath())
                    .checksumHeaderBypass()
                    .closeOnJvmShutdown()
                    .make();
        }
    }
    
    /**
     * One string tree set per host, named by the host, created on first use and opened afterwards.
     */
    private Set<String> getColl(String host) {
        if (db == null) {
            open();
        }
        return db.treeSet(host)
                .serializer(Serializer.STRING)
                .createOrOpen();
    }
    
    public void saveFile(String host, String file) {
        // computeIfAbsent opens each host's set once and reuses it for later calls.
        Set<String> coll = openColls.computeIfAbsent(host, this::getColl);
        
        coll.add(file);
    }
    
    public boolean alreadyPulled(String host, String file) {
        Set<String> coll = openColls.computeIfAbsent(host, this::getColl);
        return coll.contains(file);
    }
    
    public void commit() {
        if (db != null) {
            db.commit();
        }
    }
    
    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
            // sets of a closed db can't be used after reopening
            openColls.clear();
            System.err.println("closed db");
        }
    }
}
