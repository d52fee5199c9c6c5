/*
 * Value holder tying a remote directory, name and timestamp to a local File; get sets all four
 * fields unchecked.
 */
package net.ixrifen.filetask;

import java.io.File;
import java.util.Date;

/**
 * Describe remote file for FTP xfer
 *
 */
public class RemoteFile {
	/**
	 * Package-private fields, read directly by the tasks' logDownload and finishFile.
	 */
	String remoteDir;
	String remoteName;
	Date remoteTimestamp;
	File local;

	public static RemoteFile get(String remoteDir, String remoteName, Date remoteTimestamp, File local) {
		RemoteFile rf = new RemoteFile();
		rf.remoteDir = remoteDir;
		rf.remoteName = remoteName;
		rf.remoteTimestamp = remoteTimestamp;
		rf.local = local;
		return rf;
	}
}
