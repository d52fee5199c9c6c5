/*
 * Command-line push of a single local file. main requires at least three arguments, which the
 * constructor maps onto server, remote directory and file name, followed by an optional user,
 * password and protocol (FTP by default). run connects, hands getFiles to the inherited
 * pushToRemoteDir and disconnects. An IOException sets failed, which makes main exit with status
 * 1.
 */
package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Push a local file to a remote folder
 */
public class Push extends TransferTask {
	private String remoteDir;
	private String filePattern;
	private boolean failed = false;

	public static void main(String[] args) {
		if (args.length < 3) {
			printArgs();
			System.exit(1);
		}

		Push push = new Push(args);
		push.run();
		if (push.failed) {
			System.exit(1);
		}
	}

	private static void printArgs() {
		System.out
				.println("Fpush <server> <directory> < file> [username] [password] [protocol]");
	}

	public Push() {
		
	}
	
	/**
	 * No length check happens here; main guarantees that args[0] to args[2] exist.
	 */
	public Push(String[] args) {
		setProtocol("FTP");
		setServer(args[0]);
		remoteDir = args[1];
		filePattern = args[2];
		if (args.length > 3) {
			super.setUser(args[3]);
		}
		if (args.length > 4) {
			super.setPassword(args[4]);
		}
		if (args.length > 5) {
			setProtocol(args[5]);
		}
	}

	/**
	 * The file pattern is taken as a single file name; returns it if it exists
	 */
	public List<File> getFiles() {
		// Returns zero or one element. A missing file is reported, and the empty list still goes
		// to pushToRemoteDir.
		File f = new File(filePattern);
		ArrayList<File> files = new ArrayList<File>();
		if (f.exists()) {
			files.add(f);
		} else {
			System.err.println(f.getAbsolutePath() + " does not exist.");
		}
		return files;
	}

	public void run() {
		TransferClient ftp = null;
		try {
			ftp = getConnection();
			runTask(ftp);
			ftp.disconnect();
			// Clearing the reference after a clean disconnect keeps the finally block from
			// disconnecting twice. After a failure, finally tries once more and ignores any error.
			ftp = null;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			if (ftp != null) {
				try {
					ftp.disconnect();
				} catch (IOException e) {
				}
			}
		}
		
	}


	protected void runTask(TransferClient tc) throws IOException {
		pushToRemoteDir(tc,  getFiles(), remoteDir);
	}

	/**
	 * Push writes no log line, and finishFile leaves the local file in place.
	 */
	public void logDownload(RemoteFile remote, String errors) {
	}
	

	@Override
	public String getLocalDestinationDir(String remoteDir) {
		return null;
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public String getFilePattern() {
		return filePattern;
	}

	public void setFilePattern(String filePattern) {
		this.filePattern = filePattern;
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
	public void finishFile(TransferClient client, RemoteFile rf) throws IOException {
		
	}
}
