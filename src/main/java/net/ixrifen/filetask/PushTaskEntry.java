/*
 * Configures and runs a push job from one parsed line of fields. getFiles collects local files
 * under localDir, entering subdirectories only when recursivePush is set and filtering names
 * through wantFile. pushToRemoteDir then fixes the archive folder for this run before delegating
 * to the inherited push. currentLocalArchive is the state shared between that setup and
 * finishFile, which moves the given file's local copy into it, or else deletes the copy when
 * deleteAfterPush is set.
 */
package net.ixrifen.filetask;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

public class PushTaskEntry extends TransferTask {
	/**
	 * Indexes into the fields array read by parseFromLine. Index 0 is not read, and indexes from
	 * MATCH_PATTERN up are optional. Index 6 is the local source here, and from LOG_NAME on the
	 * positions differ from the pull line.
	 */
	public static final int PROTOCOL = 1;
	public static final int DESC = 2;
	public static final int SERVER = 3;
	public static final int USER = 4;
	public static final int PASSWORD = 5;
	public static final int LOCAL_DIR = 6;
	public static final int DEST_FOLDER = 7;
	public static final int MATCH_PATTERN = 8;
	public static final int PUSH_ALL = 9;
	public static final int DELETE_AFTER_PUSH = 10;
	public static final int LOCAL_ARCHIVE_DIR = 11;
	public static final int PUSH_RECURSIVELY = 12;
	public static final int LOG_NAME = 13;
	public static final int TIMESTAMP_LOG = 14;
	public static final int DATESTAMP_ARCHIVE = 15;
	
	private String dest;
	private String localDir;
	/**
	 * Not used
	 */
	private boolean pushAll;
	/**
	 * These are the defaults when the line is too short: files stay in place after a push, and the
	 * search covers only localDir itself.
	 */
	private boolean deleteAfterPush = false;
	private File localArchiveDir = null;
	private boolean recursivePush = false;
	private boolean datestampLocalArchiveDir = false;
	/**
	 * Archive folder for the current run, set by pushToRemoteDir and read by finishFile; null
	 * means no archiving.
	 */
	private File currentLocalArchive = null;
	
	/**
	 * Fields through DEST_FOLDER are required. The archive field goes through
	 * setLocalArchiveDirName, so the folder may be created while parsing, and an empty field
	 * leaves archiving off.
	 */
	public static PushTaskEntry parseFromLine(String fields[]) {
		PushTaskEntry entry = new PushTaskEntry();
		entry.setProtocol(fields[PROTOCOL]);
		entry.setDescription(fields[DESC]);
		entry.setServer(fields[SERVER]);
		entry.setUser(fields[USER]);
		entry.setPassword(fields[PASSWORD]);
		
		entry.localDir = fields[LOCAL_DIR];
		entry.dest = fields[DEST_FOLDER];
		
		
		if (fields.length > MATCH_PATTERN) {
			entry.setMatchPattern(fields[MATCH_PATTERN]);
		}
		
		if (fields.length > PUSH_ALL) {
			entry.pushAll = TaskEntry.readBool(fields[PUSH_ALL]);			
		}
		if (fields.length > DELETE_AFTER_PUSH) {
			entry.deleteAfterPush = TaskEntry.readBool(fields[DELETE_AFTER_PUSH]);
			
		}
		if (fields.length > LOCAL_ARCHIVE_DIR) {
			entry.setLocalArchiveDirName(fields[LOCAL_ARCHIVE_DIR]);
			
		}
		if (fields.length > PUSH_RECURSIVELY) {
			entry.recursivePush = TaskEntry.readBool(fields[PUSH_RECURSIVELY]);
		}
		if (fields.length > LOG_NAME) {
			System.out.println("log is " + fields[LOG_NAME]);
			entry.logName = fields[LOG_NAME];
		}
		if (fields.length > TIMESTAMP_LOG) {
			entry.timestampLog = TaskEntry.readBool(fields[TIMESTAMP_LOG]);
		}
		
		if (fields.length > DATESTAMP_ARCHIVE) {
			entry.datestampLocalArchiveDir = TaskEntry.readBool(fields[DATESTAMP_ARCHIVE]);
		}
		
		return entry;
	}
	

	protected void runTask(TransferClient tc) throws IOException {
		pushToRemoteDir(tc,  getFiles(), dest);
		
	}
	
	/**
	 * Breadth-first walk: directories are taken from the front of the list and new ones are
	 * appended at the end. searched holds the visited directories, so a directory met twice is
	 * listed once. Only files whose names pass wantFile are returned, never directories, and a
	 * missing localDir gives an empty list.
	 */
	private List<File> getFiles() {
		ArrayList<File> files = new ArrayList<File>();
		File dir = new File(localDir);
		logger.info("Get files in " + dir.getAbsolutePath());
		if (!dir.exists()) {
			logger.warning(dir.getAbsolutePath() + " does not exist");
			return files;
		}
		TreeSet<File> searched = new TreeSet<File>();
		ArrayList<File> dirsToSearch = new ArrayList<File>();
		dirsToSearch.add(dir);
		while (!dirsToSearch.isEmpty()) {
			File nextDir = dirsToSearch.remove(0);
			searched.add(nextDir);
			// listFiles returns null for an unreadable directory, which is then skipped.
			File[] listed = nextDir.listFiles();
			for (File f : listed == null ? new File[0] : listed) {
				if (f.isDirectory()) { 
					 if (recursivePush && !searched.contains(f))
					dirsToSearch.add(f);
				} else {
					if (wantFile(f.getName())) {
						logger.info("Added " + f.getAbsolutePath());
						files.add(f);
					}
				}
			}
		}
		return files;
	}
	
	public void pushToRemoteDir(TransferClient ftp, List<File> files, String remoteDir) throws IOException {
		// With datestamping on, each call archives into a subfolder of localArchiveDir named with
		// today's date as yyyyMMdd (eight digits), created if needed; otherwise the base folder,
		// or null, is used directly. This runs before super.pushToRemoteDir so currentLocalArchive
		// is set before the push starts.
		if (datestampLocalArchiveDir && localArchiveDir != null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			currentLocalArchive = new File(localArchiveDir, df.format(new Date()));
			if (!currentLocalArchive.exists()) {
				currentLocalArchive.mkdirs();
			}
		} else {
			currentLocalArchive = localArchiveDir;
		}
		super.pushToRemoteDir(ftp, files, remoteDir);
	}


	public void finishFile(TransferClient client, RemoteFile rf) throws IOException {
		if (currentLocalArchive != null) {
			// The archived copy keeps only the file name, not the file's path under localDir.
			File archiveCopy = new File(currentLocalArchive, rf.local.getName());
			logger.info("Archive copy is " + archiveCopy.getAbsolutePath());
			// Guava's Files.move renames the file, and falls back to copy and delete when a rename
			// is not possible. Archiving takes precedence over deleteAfterPush.
			Files.move(rf.local, archiveCopy);
		} else if (deleteAfterPush) {
			rf.local.delete();
		}
		
	}

	/* (non-Javadoc)
	 * @see net.ixrifen.filetask.TransferTask#getLocalDestinationDir(java.lang.String)
	 */
	public String getLocalDestinationDir(String remoteDir) {
		// not used for push
		return null;
	}


	/**
	 * @return the localDir
	 */
	public String getLocalDir() {
		return localDir;
	}


	/**
	 * @param localDir the localDir to set
	 */
	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}


	/**
	 * @return the pushAll
	 */
	public boolean isPushAll() {
		return pushAll;
	}


	/**
	 * @param pushAll the pushAll to set
	 */
	public void setPushAll(boolean pushAll) {
		this.pushAll = pushAll;
	}


	/**
	 * @return the deleteAfterPush
	 */
	public boolean isDeleteAfterPush() {
		return deleteAfterPush;
	}


	/**
	 * @param deleteAfterPush the deleteAfterPush to set
	 */
	public void setDeleteAfterPush(boolean deleteAfterPush) {
		this.deleteAfterPush = deleteAfterPush;
	}


	/**
	 * @return the localArchiveDir
	 */
	public File getLocalArchiveDir() {
		return localArchiveDir;
	}


	/**
	 * @param localArchiveDir the localArchiveDir to set
	 */
	public void setLocalArchiveDirName(String localArchiveDir) {
		// Null or empty turns archiving off. Otherwise a plain file at that path is deleted, an
		// error is printed if it survives, and the directory is created along with any missing
		// parents.
		if (localArchiveDir == null || localArchiveDir.isEmpty()) {
			this.localArchiveDir = null;
			return;
		}
		this.localArchiveDir = new File(localArchiveDir);
		if (this.localArchiveDir.exists() && this.localArchiveDir.isFile()) {
			this.localArchiveDir.delete();
		}
		if (this.localArchiveDir.exists() && this.localArchiveDir.isFile()) {
			System.err.println("Local archive dir " + this.localArchiveDir.getAbsolutePath() + " exists and is not a directory and cannot be deleted");
		}
		if (!this.localArchiveDir.exists()) {
			this.localArchiveDir.mkdirs();
		}
	}
	
	


	/**
	 * @return the datestampLocalArchiveDir
	 */
	public boolean isDatestampLocalArchiveDir() {
		return datestampLocalArchiveDir;
	}


	/**
	 * @param value the datestampLocalArchiveDir to set
	 */
	public void setDatestampLocalArchiveDir(boolean value) {
		this.datestampLocalArchiveDir = value;
	}


	/**
	 * @return the dest
	 */
	public String getDest() {
		return dest;
	}


	/**
	 * @param dest the dest to set
	 */
	public void setDest(String dest) {
		this.dest = dest;
	}


	/**
	 * @return the recursivePush
	 */
	public boolean isRecursivePush() {
		return recursivePush;
	}


	/**
	 * @param recursivePush the recursivePush to set
	 */
	public void setRecursivePush(boolean recursivePush) {
		this.recursivePush = recursivePush;
	}


	@Override
	public String getSuffixToAdd() {
		return null;
	}


	@Override
	public String getPrefixToAdd() {
		return null;
	}


	@Override
	public void logDownload(RemoteFile remote, String error) {
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		String fromHost = "";
		Date now = new Date();
		// Uses the same nine-field layout as the pull log, filled from the local side: an empty
		// from-host, local parent folder, server, the local name twice, error, the current time
		// twice (there is no remote timestamp), then the size in bytes.
		String logEntry = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%d|",
				fromHost, remote.local.getParent(), getServer(), remote.local.getName(),
				remote.local.getName(), error, df.format(now), 
				df.format(now),
						remote.local.length());
		try {
			// Follows the pull log's pattern: the writer is opened on first use, the entry goes to
			// standard output when no writer is available and quiet is off, and on an IOException
			// both the error and the entry are printed.
			if (logWriter == null) {
				logWriter = getLogWriter();
			}
				if (logWriter != null) {
					logWriter.write(logEntry);
					logWriter.newLine();
					logWriter.flush();
				} else {
					if (!quiet) {
						System.out.println(logEntry);
					}
			}
		} catch (IOException io) {
			System.err.println(io.toString());
			System.out.println(logEntry);
		}
		
	}


	
}
