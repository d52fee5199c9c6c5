/*
 * Configures and runs a pull job built from one parsed line of fields. parseFromLine maps fixed
 * indexes onto settings and keeps the defaults for any trailing fields the line leaves out.
 * runTask passes this task itself to the client's readRemoteDir, along with the remote directory
 * and the recursion flag, and then commits PullDb. With rememberPull on, logDownload records each
 * error-free download in PullDb under the server and the file name, and wantFile then refuses
 * names already recorded for that server, so later runs skip them.
 */
package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.ixrifen.filetask.util.PullDb;

public class PullTaskEntry extends TransferTask {
	/**
	 * Indexes into the fields array passed to parseFromLine. Index 0 is never read here, and every
	 * index from MATCH_PATTERN up is optional.
	 */
	public static final int PROTOCOL = 1;
	public static final int DESC = 2;
	public static final int SERVER = 3;
	public static final int USER = 4;
	public static final int PASSWORD = 5;
	public static final int REMOTE_DIR = 6;
	public static final int DEST_FOLDER = 7;
	public static final int MATCH_PATTERN = 8;
	public static final int PULL_ALL = 9;
	public static final int DELETE_AFTER_PULL = 10;
	public static final int REMOTE_ARCHIVE_DIR = 11;
	public static final int PULL_RECURSIVELY = 12;
	public static final int SUFFIX_TO_ADD = 13;
	public static final int LOG_NAME = 14;
	public static final int TIMESTAMP_LOG = 15;
	public static final int REMEMBER_PULL = 16;
	public static final int PREFIX = 17;
	

	private String remoteDir = null;
	private String localDest = null;
	private boolean pullAll = true;
	/**
	 * These are the defaults when the line stops early. A pull deletes the remote file afterwards
	 * unless an archive dir is given or the line turns deletion off.
	 */
	private boolean deleteAfterPull = true;
	private String remoteArchiveDir = null;
	private boolean pullRecursively = false;
	private boolean rememberPull = false;
	private String suffixToAdd;
	private String prefixToAdd = null;

	
	/**
	 * Fields up to DEST_FOLDER must be present, or the array access throws
	 * ArrayIndexOutOfBoundsException; each later field is read only when the array is long enough.
	 * Example: an array of length 10 (indices 0 to 9) sets the match pattern and pullAll, but
	 * keeps deleteAfterPull true, no archive dir and rememberPull false.
	 */
	public static PullTaskEntry parseFromLine(String fields[]) {
		PullTaskEntry entry = new PullTaskEntry();
		entry.setProtocol(fields[PROTOCOL]);
		entry.setDescription(fields[DESC]);
		entry.setServer(fields[SERVER]);
		entry.setUser(fields[USER]);
		entry.setPassword(fields[PASSWORD]);
		
		entry.remoteDir = fields[REMOTE_DIR];
		// Going through the setter means the local folder is created on disk while the line is
		// still being parsed.
		entry.setLocalDest(fields[DEST_FOLDER]);
		
		
		if (fields.length > MATCH_PATTERN) {
			entry.setMatchPattern(fields[MATCH_PATTERN]);
		}
		
		if (fields.length > PULL_ALL) {
			entry.pullAll = TaskEntry.readBool(fields[PULL_ALL]);			
		}
		if (fields.length > DELETE_AFTER_PULL) {
			entry.deleteAfterPull = TaskEntry.readBool(fields[DELETE_AFTER_PULL]);
		}
		if (fields.length > REMOTE_ARCHIVE_DIR) {
			entry.remoteArchiveDir = fields[REMOTE_ARCHIVE_DIR];
		}
		if (fields.length > PULL_RECURSIVELY) {
			entry.pullRecursively = TaskEntry.readBool(fields[PULL_RECURSIVELY]);
		}
		if (fields.length > SUFFIX_TO_ADD) {
			entry.suffixToAdd = fields[SUFFIX_TO_ADD];
		}
		if (fields.length > LOG_NAME) {
			entry.logName = fields[LOG_NAME];	
		}
		if (fields.length > TIMESTAMP_LOG) {
			entry.timestampLog = TaskEntry.readBool(fields[TIMESTAMP_LOG]);
		}
		if (fields.length > REMEMBER_PULL) {
			entry.rememberPull = TaskEntry.readBool(fields[REMEMBER_PULL]);
		}
		if (fields.length > PREFIX) {
			entry.prefixToAdd = fields[PREFIX];
		}
		return entry;
	}

	public boolean isPullAll() {
		return pullAll;
	}

	public void setPullAll(boolean pullAll) {
		this.pullAll = pullAll;
	}

	public boolean isDeleteAfterPull() {
		return deleteAfterPull;
	}

	public void setDeleteAfterPull(boolean deleteAfterPull) {
		this.deleteAfterPull = deleteAfterPull;
	}

	public String getRemoteArchiveDir() {
		return remoteArchiveDir;
	}

	public void setRemoteArchiveDir(String remoteArchiveDir) {
		this.remoteArchiveDir = remoteArchiveDir;
	}

	public boolean isPullRecursively() {
		return pullRecursively;
	}

	public void setPullRecursively(boolean pullRecursively) {
		this.pullRecursively = pullRecursively;
	}

	public String getSuffixToAdd() {
		return suffixToAdd;
	}

	public void setSuffixToAdd(String suffixToAdd) {
		this.suffixToAdd = suffixToAdd;
	}

	public String getPrefixToAdd() {
		return prefixToAdd;
	}

	public void setPrefixToAdd(String prefixToAdd) {
		this.prefixToAdd = prefixToAdd;
	}
	

	/**
	 * PullDb entries saved by logDownload during the read are committed only after readRemoteDir
	 * returns; if it throws, the commit is skipped.
	 */
	protected void runTask(TransferClient conn) throws IOException {
		conn.readRemoteDir(remoteDir, pullRecursively, this);
		PullDb.getInstance().commit();
	}

	public void finishFile(TransferClient tc, RemoteFile rf) throws IOException {
		
		// Archiving takes precedence over deleteAfterPull; an empty archive field means none.
		if (remoteArchiveDir != null && !remoteArchiveDir.isEmpty()) {
			tc.moveFile(rf, remoteArchiveDir);
		} else if (deleteAfterPull) {
				tc.deleteFile(rf);
		}
		
	
	}
	
	/* (non-Javadoc)
	 * @see net.ixrifen.filetask.TransferTask#getLocalDestinationDir(java.lang.String)
	 */
	public String getLocalDestinationDir(String remoteDir) {
		return localDest;
	}

	/**
	 * @param value the localDest to set
	 */
	public void setLocalDest(String value) {
		localDest = value;
		// Creates the folder and any missing parents as soon as the value is set. The boolean from
		// mkdirs is not checked.
		File local = new File(localDest);
		if (!local.exists()) {
			local.mkdirs();
		}
	}


	public void logDownload(RemoteFile remote, String errors) {
		String toHost = "";
		SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
		
		// Nine pipe-terminated fields: server, remote dir, an empty to-host, remote name, local
		// file name, errors, current time, remote timestamp (empty when unknown) and local size in
		// bytes. A null errors value prints as the text null through %s.
		String logEntry = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%d|",
				getServer(), remote.remoteDir, toHost, remote.remoteName,
				remote.local.getName(), errors, df.format(new Date()), 
				remote.remoteTimestamp == null ? "" : df.format(remote.remoteTimestamp),
						remote.local.length());
		try {
			// The writer is opened on the first logged download and then reused. When getLogWriter
			// gives null, the entry goes to standard output unless quiet is set.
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
			// A write failure prints the exception and the entry, and does not stop the PullDb
			// step below.
			System.err.println(io.toString());
			System.out.println(logEntry);
		}
		// Recorded by server and bare remote name, so same-named files in different directories
		// count as one; a download logged with errors is not recorded.
		if (isRememberPull() && errors == null) {
			PullDb.getInstance().saveFile(getServer(), remote.remoteName);
		}
		
	}

	/**
	 * @return the remoteDir
	 */
	public String getRemoteDir() {
		return remoteDir;
	}

	/**
	 * @param remoteDir the remoteDir to set
	 */
	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public boolean isRememberPull() {
		return rememberPull;
	}

	public void setRememberPull(boolean rememberPull) {
		this.rememberPull = rememberPull;
	}
	
	@Override
	public boolean wantFile(String name) {
		// The inherited check runs first, so PullDb is consulted only for names that would
		// otherwise be pulled; the lookup uses the same server and bare-name key that logDownload
		// saves.
		boolean want = super.wantFile(name);
		if (want && rememberPull && PullDb.getInstance().alreadyPulled(getServer(), name)) {
			logger.info("Already pulled " + name);
			return false;
		}
		return want;
	}

}
