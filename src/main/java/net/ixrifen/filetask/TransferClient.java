package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public interface TransferClient {


 /**
  * Not sure what to set these as defaults
  */
  final static int DEFAULT_TIMEOUT = 60000;

  
  /**
   * Implementations report transfer errors through the logger instead of throwing IOException.
   */
  public void readRemoteDir(String dirToRead, boolean recurse, TaskEntry task);

  public boolean pullFile(String sourceFile, File local) throws IOException;

  public boolean pushFile(File source, String destName) throws IOException;
  
  /**
   * Login
  * @param server
  * @param user
  * @param password
  * @return
  * @throws IOException 
   */
  public boolean connect(String server, String user, String password) throws IOException;

  /**
   * Close the connection
   * @throws IOException 
   */
  public void disconnect() throws IOException;

  /**
   * Change working directory
   * @param newDir
   * @throws IOException
   */
  public boolean changeWorkingDirectory(String newDir) throws IOException;


  /**
   * Delete a remote file
   * @param rf
   * @return
   * @throws IOException
   */
  public boolean deleteFile(RemoteFile rf) throws IOException;

  /**
   * Move a remote file into another remote folder, keeping its name
   * @param rf
   * @param toDir the folder on the server; the server resolves a relative one
   * @return
   * @throws IOException
   */
  public boolean moveFile(RemoteFile rf, String toDir) throws IOException;

  
  /**
   * Return a logger, for configuring before calling connect
   * @return 
   */
  public Logger getLogger();
}
