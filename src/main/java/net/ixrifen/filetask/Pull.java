package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;

import net.ixrifen.filetask.util.PullDb;

/**
 * Pull files from a remote box.
 */
public class Pull extends TransferTask {
	private String remoteDir;
	private String localDir;
	boolean failed = false;

	public static void main(String[] args) {
		// Fewer than server, remote directory and file pattern prints the usage and exits with
		// status 1.
		if (args.length < 3) {
			printArgs();
			System.exit(1);
		}

		Pull pull = new Pull(args);
		pull.run();
		if (pull.failed) {
			System.exit(1);
		}
	}

	private static void printArgs() {
		System.out
				.println("Fpull <server> <directory> < file> [username] [password] [protocol]");
	}

	public Pull() {
		
	}
	
	/**
	 * Protocol defaults to FTP; user, password and protocol are taken only when present at
	 * positions 3, 4 and 5.
	 */
	public Pull(String[] args) {
		setProtocol("FTP");
		setServer(args[0]);
		remoteDir = args[1];
		setMatchPattern(args[2]);
		if (args.length > 3) {
			setUser(args[3]);
		}
		if (args.length > 4) {
			setPassword(args[4]);
		}
		if (args.length > 5) {
			setProtocol(args[5]);
		}
	}

	/**
	 * Make the connection and call pullFiles
	 */
	public void run() {
		TransferClient client = null;
		try {
			client = getConnection();
			runTask(client);
			// Client is nulled after a clean disconnect so the finally block disconnects only when
			// an exception cut the run short.
			client.disconnect();
			client = null;
		} catch (IOException e) {
			e.printStackTrace();
			failed = true;
		} finally {
			if (client != null) {
				try {
					client.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

	protected void runTask(TransferClient tc) throws IOException {
		// Files land in the JVM working directory, and PullDb commits only after pullFiles returns
		// without throwing.
		pullFiles(tc, System.getProperty("user.dir"));
		PullDb.getInstance().commit();
	}

	protected boolean isRecursive() {
		return false;
	}

	/**
	 * Read the remote directory when the match pattern contains a wildcard,
	 * otherwise pull the single named file
	 * 
	 * @param ftp
	 *            Connection
	 * @param localDir
	 *            Local directory to save into
	 * @return false if the remote directory could not be entered or the pull failed
	 * @throws IOException
	 */
	protected boolean pullFiles(TransferClient ftp,
			String localDir) throws IOException {
	
		// Only a "*" switches to a directory listing; any other pattern is treated as one exact
		// remote file name.
		if (getMatchPattern().contains("*")) {
			// Stored for getLocalDestinationDir, which the directory read calls back for each
			// file.
			this.localDir = localDir;
			ftp.readRemoteDir(remoteDir, isRecursive(), this);
			return true;
		} else {
			if (!ftp.changeWorkingDirectory(remoteDir)) {
				logger.warning("Could not change dir to " + remoteDir);
				return false;
			} else {
				return ftp.pullFile(getMatchPattern(), new File(localDir,
						getMatchPattern()));
			}
		}
	}

	public void logDownload(RemoteFile remote, String errors) {
		}

	@Override
	public String getLocalDestinationDir(String remoteDir) {
		return localDir;
	}

	@Override
	public void finishFile(TransferClient client, RemoteFile rf) throws IOException {
	}

	public String getRemoteDir() {
		return remoteDir;
	}

	public void setRemoteDir(String remoteDir) {
		this.remoteDir = remoteDir;
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	@Override
	public String getSuffixToAdd() {
		return null;
	}

	@Override
	public String getPrefixToAdd() {
	
		return null;
	}
	
	
}
