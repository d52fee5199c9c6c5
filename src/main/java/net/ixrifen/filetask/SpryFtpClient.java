/*
 * Moves files between the local disk and an FTP server through Apache Commons Net, for a TaskEntry
 * that decides which files are wanted, how they are named locally and what follows each transfer.
 * connect must succeed first, because every transfer method uses the FTPClient that it stores in
 * ftp. readRemoteDir walks the server tree and builds a RemoteFile for each wanted file. It
 * downloads the file through pullFile into a .tmp file that is then moved into place, and reports
 * to the task with logDownload and finishFile. pushFile, moveFile and deleteFile name remote files
 * relative to the server's current working directory.
 */
package net.ixrifen.filetask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Transfer client for plain FTP servers.
 */
public class SpryFtpClient implements TransferClient {
    /**
     * Obtained by the package name, so the same Logger instance is shared with the other clients
     * and tasks here; handlers that TransferTask attaches through getLogger reach this client's
     * messages.
     */
    protected Logger logger = Logger.getLogger("net.ixrifen.filetask");
    /**
     * When true, only the success messages of pullFile and pushFile are dropped; failures are
     * still logged.
     */
    protected boolean quiet = false;
    
    /**
     * Null until connect, and set back to null when the server refuses the connection; disconnect
     * and deleteFile check for null, the transfer methods expect a live client.
     */
    private FTPClient ftp = null;
    
    
    public SpryFtpClient(){
        
    }
    
        
    /**
     * Disconnect connection to FTP host
     * @throws IOException 
     */
    @Override
    public void disconnect() throws IOException {
        if(null != ftp) {
            ftp.disconnect();
        }
        
    }
    
    
    
    
    
    /**
     * Connect to the ftp host and log in if credentials are available
     *
     * @throws IOException 
     */
    public boolean connect(String server, String user, String password) throws IOException {
        // Each call builds a fresh client and replaces the stored one.
        ftp = new FTPClient();


        // The connect timeout has to be set before connect to take effect; setSoTimeout acts on
        // the open socket, so it and the other timeouts follow connect. All of them use the 60000
        // constant from TransferClient.
        ftp.setConnectTimeout(SpryFtpClient.DEFAULT_TIMEOUT);
        ftp.connect(server);
        ftp.setDataTimeout(SpryFtpClient.DEFAULT_TIMEOUT);
        ftp.setSoTimeout(SpryFtpClient.DEFAULT_TIMEOUT);
        ftp.setControlKeepAliveTimeout(SpryFtpClient.DEFAULT_TIMEOUT);
                
        ftp.setControlKeepAliveReplyTimeout(SpryFtpClient.DEFAULT_TIMEOUT);
        ftp.setDefaultTimeout(SpryFtpClient.DEFAULT_TIMEOUT);
        
        // If user and password don't come in with the task file entry,
        // we should get some from the cache
        boolean newUser = false;
        // If either value is missing, both are replaced from the cache for this server, so a user
        // given without a password is not used.
        if(null == user || null == password) {
            user = IdentityCache.getInstance().getSavedUser(server);
            password = IdentityCache.getInstance().getSavedPassword(server);
        }
        else {
            // Only credentials supplied together by the caller count as new and are saved after
            // login.
            newUser = true;
        }
        
        // If the cache had nothing either, login is skipped and the session goes on
        // unauthenticated; the reply-code check below then decides the result.
        if(null != user && null != password) {
            // Try to connect with the user & password
            boolean login = ftp.login(user, password);
            if(!login) {
                logger.warning("login failed");
                return false;
            }
        }
        
        // Save user & password in cache if they were specified
        // in the entry
        if(newUser) {
            // Reached only after a successful login or when none was tried, because a failed login
            // has already returned false.
            IdentityCache.getInstance().saveUser(server, user, password);
        }

        System.out.println("Connected to " + server + ".");
        System.out.print(ftp.getReplyString());

        // After connection attempt, you should check the reply code to verify
        // success.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);

        // The reply code belongs to the last command sent, which is the TYPE command from
        // setFileType just above.
        int reply = ftp.getReplyCode();

        // Any non-2xx reply closes the session and clears ftp, so a later disconnect does nothing.
        if (!FTPReply.isPositiveCompletion(reply)) {
            ftp.disconnect();
            logger.warning("FTP server refused connection.");
            ftp = null;
            return false;
        }
        return true;
    }
    
    @Override
    public boolean pullFile(String sourceFile, File local) throws IOException {
        boolean retrieved = false; 
        
        // The download goes to a sibling temp file, e.g. local /data/a.csv is fetched into
        // /data/a.csv.tmp; a leftover temp from an earlier attempt is removed first.
        File localTemp = new File(local.getParentFile(), local.getName() + ".tmp");
        if(localTemp.exists()){
            localTemp.delete();
        }
        
        // The stream is closed by try-with-resources before the move below, so the moved file is
        // complete on disk.
        try (BufferedOutputStream localStream = new BufferedOutputStream(new FileOutputStream(localTemp))) {
            if(!ftp.retrieveFile(sourceFile, localStream)){
                logger.info("Could not pull " + sourceFile);
            }
            else {
                retrieved = true;
                if(!quiet){
                    logger.info("Pulled " + sourceFile);
                }
            }
        }
        
        if(!retrieved){
            // On failure only an empty temp file is deleted; a partly written one stays on disk.
            if(localTemp.exists() && localTemp.length() == 0) {
                localTemp.delete();
            }
        }
        else {
            System.err.println("localTemp " + localTemp.getAbsolutePath() + " local " + local.getAbsolutePath());
            // REPLACE_EXISTING overwrites an older copy, so the final name only ever holds a
            // finished download.
            Files.move(localTemp.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // An IOException from retrieveFile or the move propagates to the caller instead of
        // returning false.
        return retrieved;
    }
    
    /**
     * Get a list of files from the server, and write
     * each one from the FTP into the directory defined by
     * the task.
     * @param dirToRead
     * @param recurse
     * @param task 
     */
    @Override
    public void readRemoteDir(String dirToRead, boolean recurse, TaskEntry task) {
        RemoteFile rf = null;
        
        try {
            // The starting directory is remembered so the listing below can return to it at the
            // end.
            String current = ftp.printWorkingDirectory();
            logger.info("cd to " + dirToRead + " current " + current);
            // A failed change skips the listing but still reaches the change back to current
            // below.
            if(!ftp.changeWorkingDirectory(dirToRead)){
                logger.warning("Could not change dir to " + dirToRead);
            }
            else {
                String newCurrent = ftp.printWorkingDirectory();
            
                task.changeCurrentDir(newCurrent);
                logger.info("now in " + newCurrent);
                FTPFile [] files = ftp.listFiles();
                logger.info("Listed " + files.length + " entries");
                // An empty listing is retried once in passive mode, which then stays in effect for
                // the rest of the session.
                if(files.length == 0) {
                    ftp.enterLocalPassiveMode();
                    files = ftp.listFiles();
                    logger.info("in passive, listed " + files.length + " files");
                }
            
                for(FTPFile f: files) {
                    // The dot entries are skipped so recursion never re-enters this directory or
                    // its parent.
                    if(f.getName().equals(".") || f.getName().equals("..")) {
                        continue;
                    }
                    if(f.isDirectory()){
                        if(recurse){
                            // The recursive call can stop partway on a caught IOException without
                            // returning to its start, so the working directory and the task's
                            // current dir are reset to newCurrent explicitly.
                            readRemoteDir(f.getName(), recurse, task);
                            ftp.changeWorkingDirectory(newCurrent);
                            task.changeCurrentDir(newCurrent);
                        }
                        // Directories are never downloaded; without recurse they are simply passed
                        // over.
                        continue;
                    }
                    
                    if(!task.wantFile(f.getName())){
                        logger.info("Skip " + f.getName());
                        continue;
                    }

                    // Suffix is appended before the prefix is added: name a.csv, suffix .bak and
                    // prefix x_ give x_a.csv.bak.
                    String localName = f.getName();
                    if(task.getSuffixToAdd() != null && !task.getSuffixToAdd().isEmpty()) {
                        localName += task.getSuffixToAdd();
                    }
                    
                    if(task.getPrefixToAdd() != null && !task.getPrefixToAdd().isEmpty()){
                        localName = task.getPrefixToAdd() + localName;
                    }
                    logger.info("Local name for " + f.getName() + " will be " + localName);
                    // The task picks the local directory from dirToRead as passed in, which may be
                    // a bare subdirectory name rather than the full server path.
                    File local = new File(task.getLocalDestinationDir(dirToRead), localName);
                    if(ftp.printWorkingDirectory() == null) {
                        System.err.println("FTP working directory is null");
                    }
                    if(f.getTimestamp() == null) {
                        System.err.println("File timestamp is null for " + f.getName());
                    }
                    // The RemoteFile records the full working directory and the server timestamp,
                    // or null when the listing gave none.
                    rf = RemoteFile.get(ftp.printWorkingDirectory(), f.getName(),
                            f.getTimestamp() == null ? null : f.getTimestamp().getTime(), local);

                    // The plain name is used because the server's working directory is already
                    // this directory.
                    boolean pulled = pullFile(f.getName(), local);
                    // A null extra marks success and failed marks a failed pull; finishFile runs
                    // only after a successful one.
                    task.logDownload(rf, pulled ? null : "failed");

                    if(pulled) {
                        task.finishFile(this, rf);
                    }
                }
            }

            ftp.changeWorkingDirectory(current);

        }
        catch (SocketTimeoutException se) {
            logger.warning("Timeout occurred during pull " +
                    (rf == null ? "" : ", possibly of " + rf.remoteDir + "/" + rf.remoteName) + ", moving on");
        }
        catch (IOException io) {
            logger.warning("Exception during pull " + 
                    (rf == null ? "" : ", possibly of " + rf.remoteDir + "/" + rf.remoteName) + io.toString());
        }
        catch(Throwable t){
            // Anything else is printed and rethrown unchanged to the caller.
            t.printStackTrace();
            throw t;
        }
    }
    
    



    @Override
    public boolean pushFile(File source, String destName) throws IOException {
        boolean success = false;
        try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(source))) {
            // destName is resolved against the server's current working directory.
            success = ftp.storeFile(destName, is);
            if (!success) {
                String error = ftp.getReplyString();
                String msg = "Could not push " + source.getName() + " to " + destName + " in " + ftp.printWorkingDirectory() + " :" + error;
                logger.warning(msg);
                // After an active-mode failure the upload is retried once in passive mode with a
                // new stream, because the first one has been consumed; passive mode stays on
                // afterwards.
                boolean tryPassive = true;
                if(tryPassive){
                    ftp.enterLocalPassiveMode();
                    try (BufferedInputStream again = new BufferedInputStream(new FileInputStream(source))) {
                        success = ftp.storeFile(destName, again);
                    }
                    if(success){
                        logger.info("succeeded passive");
                    }
                    else {
                        logger.info("failed passive");
                    }
                }
            }
            else if(!quiet) {
                logger.info("Wrote " + source.getName());
            }
        }
        return success;
    }
    
    @Override
    public boolean changeWorkingDirectory(String newDir) throws IOException {
        if (!ftp.changeWorkingDirectory(newDir)) {
            logger.warning("Could not change dir to " + newDir);
            return false;
        }
        return true;
    }

    @Override
    public boolean moveFile(RemoteFile rf, String toDir) throws IOException {
        // The file keeps its name: remoteName a.csv with toDir done is renamed to done/a.csv,
        // relative to the current directory.
        if (!ftp.rename(rf.remoteName, toDir + "/" + rf.remoteName)) {
            logger.warning("Could not move " + rf.remoteName + " to " + toDir);
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteFile(RemoteFile rf) throws IOException {
        // Without a connection nothing is deleted and true is returned.
        if(null != ftp) {
            return ftp.deleteFile(rf.remoteName);
        }
        return true;
    }


    @Override
    public Logger getLogger() {
        return logger;
    }
}
