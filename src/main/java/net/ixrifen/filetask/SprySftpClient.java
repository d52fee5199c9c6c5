/*
 * Transfers files over SFTP with the sshj library, keeping its own remote working directory in
 * remotePath instead of asking the server. changeWorkingDirectory only rewrites remotePath through
 * makePath, and pullFile and pushFile build full remote paths from it, so remotePath is state
 * shared by those calls. connect must run first, since it creates the SSHClient and the SFTPClient
 * that the transfer methods use. readRemoteDir saves remotePath on entry and restores it in
 * finally, so recursion leaves the caller's path unchanged.
 */
package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.sftp.FileAttributes;
import net.schmizz.sshj.sftp.RemoteResourceInfo;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.sftp.SFTPException;

import net.schmizz.sshj.userauth.keyprovider.PuTTYKeyFile;
import net.schmizz.sshj.xfer.FileSystemFile;

public class SprySftpClient implements TransferClient {

    /**
     * connect always uses this standard SSH port.
     */
    private final static int DEFAULT_PORT = 22;
    
    private SSHClient client = null;
    private SFTPClient sftp = null;
    
    /**
     * Empty means no directory has been chosen yet; makePath then returns its argument unchanged.
     */
    private String remotePath = "";
    
    protected Logger logger = Logger.getLogger("net.ixrifen.filetask");
    
    /**
     * Non-null by default, so connect authenticates with this PuTTY key file unless
     * setKeyFile(null) is called, and only then uses the password.
     */
    File keyFile = new File("c:\\stdf\\client\\sftp_privatekey.ppk");
    
     public SprySftpClient() {
    }
    
     
     @Override
    public void readRemoteDir(String dirToRead, boolean recurse, TaskEntry task) {
        RemoteFile rf = null;
        // Saved so the finally block can restore the caller's remotePath.
        String current = remotePath;
        try {

            logger.info("cd to " + dirToRead + " from " + remotePath);

            // This only extends remotePath, e.g. in plus sub gives in/sub; nothing is checked on
            // the server here.
            changeWorkingDirectory(dirToRead);
            task.changeCurrentDir(remotePath);
            List<RemoteResourceInfo> remoteEntries = sftp.ls(remotePath);

            logger.info("Listed " + remoteEntries.size() + " entries");

            for (RemoteResourceInfo f : remoteEntries) {
                logger.info(f.getName());
                if (f.getName().equals(".") || f.getName().equals("..")) {
                    continue;
                }
                if (f.isDirectory()) {
                    if (!recurse) {
                        continue;
                    }
                    // The recursive call restores remotePath in its own finally, so the task is
                    // told the current path again afterwards.
                    readRemoteDir(f.getName(), recurse, task);
                    task.changeCurrentDir(remotePath);
                } else {
                    if (!task.wantFile(f.getName())) {
                        continue;
                    }

                    String localName = f.getName();
                    if (task.getSuffixToAdd() != null && !task.getSuffixToAdd().isEmpty()) {
                        localName += task.getSuffixToAdd();
                    }

                    if (task.getPrefixToAdd() != null && !task.getPrefixToAdd().isEmpty()) {
                        localName = task.getPrefixToAdd() + localName;
                    }
                    logger.info("Local name for " + f.getName() + " will be " + localName);
                    // The local directory comes from dirToRead as passed in. The RemoteFile built
                    // below takes the entry's parent path, and its mtime is in seconds, so it is
                    // multiplied by 1000 for Date.
                    File local = new File(task.getLocalDestinationDir(dirToRead), localName);
                    // create RemoteFile instance before pull
                    rf = RemoteFile.get(f.getParent(), f.getName(),
                            new Date(f.getAttributes().getMtime() * 1000L), local);
                    
                    // pullFile returns true or throws, so every pull that does not throw is logged
                    // as a success and finished.
                    pullFile(f.getName(), local);
                    task.logDownload(rf, null);
                    task.finishFile(this, rf);
                    
                    // Cleared so a later error does not name a file that already completed.
                    rf = null;
                }
            }
        }
        catch (SocketTimeoutException se) {
            logger.warning("Timeout occurred during pull " +
                    (rf == null ? "" : ", possibly of " + rf.remoteDir + "/" + rf.remoteName) + ", moving on");
        }
        catch (IOException io) {
            logger.warning("Exception during pull " +
                    (rf == null ? "" : ", possibly of " + rf.remoteDir + "/" + rf.remoteName) + io.toString());
        }
        finally {
            // Runs on success and on caught or uncaught errors alike, undoing the change made on
            // entry.
            remotePath = current;
        }
    }
    
    /**
     * Download a file relative to the current remote path straight into the local file
     * @param sourceFile
     * @param local
     * @return
     * @throws IOException 
     */
    @Override
    public boolean pullFile(String sourceFile, File local) throws IOException {
        logger.info(String.format("source:%s, dest:%s", makePath(sourceFile), local.getAbsolutePath()));
        // The download goes straight into the local file, without a temp file.
        sftp.get(makePath(sourceFile), new FileSystemFile(local.getAbsolutePath()));
        return true;

    }
    
    
    @Override
    public boolean pushFile(File source, String destName) throws IOException {
        logger.info("about to push " + source);

        // An existing remote file is removed before the upload; statExistence returns null when
        // the path is absent.
        FileAttributes info = sftp.statExistence(makePath(destName));
        if (null != info) {
            logger.info("Deleting existing remote file " + makePath(destName));
            sftp.rm(makePath(destName));
        }

        try {
            sftp.put(new FileSystemFile(source.getAbsolutePath()), makePath(destName));
            logger.info("Wrote " + source.getName());
            return true;
        } catch (SFTPException sExcept) {
            // Accept this error if the file is present after the put
            if (sExcept.getMessage().startsWith("Unsupported operation requested")) {
                // Errors starting with this message count as success if the file exists after the
                // put; any other SFTPException, or a missing file, is rethrown.
                FileAttributes presentAfterPut = sftp.statExistence(makePath(destName));
                if (null != presentAfterPut) {
                    return true;
                }
            }
            throw sExcept;
        }
    }
    
    public boolean connect(String server, String user, String password) throws IOException {
        client = new SSHClient();
        // The server's host key must be found in the loaded known-hosts data, or connect fails.
        client.loadKnownHosts();
        client.connect(server, DEFAULT_PORT);
        
        try {
            if(keyFile != null){
                PuTTYKeyFile pkf = new PuTTYKeyFile();
                pkf.init(keyFile);
                client.authPublickey(user, pkf);
            } else {
                client.authPassword(user, password);
            }
        } catch (IOException e) {
            // The session is closed before the authentication error is rethrown, so no open
            // connection is left behind.
            client.disconnect();
            throw e;
        }

        // Set after authentication, just before the SFTP subsystem is opened.
        client.setTimeout(DEFAULT_TIMEOUT);
        sftp = client.newSFTPClient();
        return true;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void disconnect() throws IOException {
        logger.info("Disconnect");
        // Both fields are cleared so a second disconnect does nothing.
        if (null != sftp) {
            sftp = null;
        }
        if (null != client) {
            client.disconnect();
            client = null;
        }
    }
    
    /**
     * Really, this just re-writes remotePath for file paths produced by
     * {@code makePath()}
     * @param newDir
     * @return
     * @throws IOException 
     */
    @Override
    public boolean changeWorkingDirectory(String newDir) throws IOException {
        // Never fails: the new path is stored as given relative to remotePath, e.g. empty then in
        // gives in, and a second call with sub gives in/sub.
        remotePath = makePath(newDir);
        logger.info("cwd remote path is now " + remotePath);
        
        return true;
    }
    
    /**
     * Make a new path from existing dir and add unless it's the initial situation 
     * where we just want to go to a top level dir
     * @param addition
     * @return 
     */
    private String makePath(String addition) {
        // A doubled separator from joining is collapsed: remotePath in/ with addition a gives
        // in//a, which becomes in/a.
        String path = remotePath.isEmpty() ? addition : remotePath + "/" + addition;
        path = path.replaceAll("//", "/"); // collapse doubled separators
        return path;
    }
    
    /**
     * Pass in a RemoteFile that holds a remote name and path
     * @param rf
     * @return
     * @throws IOException
     */
    public boolean deleteFile(RemoteFile rf) throws IOException {
        // The path comes from the directory recorded in the RemoteFile, not from remotePath.
        String path = rf.remoteDir + "/" + rf.remoteName;
        System.out.format("remote dir %s remoteName %s path %s\n", rf.remoteDir, rf.remoteName, path);
        // Without an SFTP session nothing is removed, yet true is returned.
        if (null != sftp) {
            sftp.rm(path);
        }
        
        return true;
    }
    
    @Override
    public boolean moveFile(RemoteFile rf, String toDir) throws IOException {
        // Both paths are used as given, without makePath; the file keeps its name.
        sftp.rename(rf.remoteDir + "/" + rf.remoteName, toDir + "/" + rf.remoteName);
        return true;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    
    
    // Getters and setters for bean use
    
    public File getKeyFile() {
        return keyFile;
    }

    /**
     * Setting null makes connect use password authentication.
     */
    public void setKeyFile(File keyFile) {
        this.keyFile = keyFile;
    }

}
