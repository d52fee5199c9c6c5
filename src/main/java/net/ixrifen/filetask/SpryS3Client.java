/*
 * Adapts an AmazonS3 connection made by AwsS3Utils to the TransferClient operations. connect
 * stores the connection for a region, and pushFile hands files to AwsS3Utils.putFile with it.
 * Directory changes, deletes and moves return false without contacting S3.
 */
package net.ixrifen.filetask;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import net.ixrifen.filetask.util.AwsS3Utils;

public class SpryS3Client implements TransferClient {

    protected Logger logger = Logger.getLogger("net.ixrifen.filetask");
    /**
     * Null until connect stores what AwsS3Utils.connect returns.
     */
    private AmazonS3 connection = null;
    /**
     * When true, only the success message of pushFile is dropped.
     */
    protected boolean quiet = false;


    @Override
    public void readRemoteDir(String bucket, boolean recurse, TaskEntry task) {
        AwsS3Utils.listFiles(connection, bucket);
        // TODO Use the connection to read files in a selected bucket
    }

    /**
     * The stream comes from AwsS3Utils.makeStreamFromStoredName, not from connection. A null
     * stream returns false before any temp file is written. Otherwise data is copied into name.tmp
     * and then moved over local, so local changes only after a full copy.
     */
    @Override
    public boolean pullFile(String sourceFile, File local) throws IOException {
        File localTemp = new File(local.getParentFile(), local.getName() + ".tmp");
        if (localTemp.exists()) {
            localTemp.delete();
        }

        try (InputStream is = AwsS3Utils.makeStreamFromStoredName(new File(sourceFile))) {
            if (null == is) {
                return false;
            }
            Files.copy(is, localTemp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(localTemp.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        return true;
    }

    @Override
    public boolean pushFile(File local, String dest) throws IOException {
        // The result of putFile alone decides success; a failure is logged as a warning.
        boolean success = AwsS3Utils.putFile(connection, local, dest);
        if (!success) {
            String msg = "Could not push " + local.getName() + " to " + dest;
            logger.warning(msg);
        } else if (!quiet) {
            logger.info("Wrote " + dest);
        }
        return success;
    }

    @Override
    public boolean connect(String region, String user, String password) throws IOException {
        connection = AwsS3Utils.connect(region);
        return (null != connection);
    }

    @Override
    public void disconnect() throws IOException {
        // Nothing to do here?
    }

    @Override
    public boolean changeWorkingDirectory(String newDir) throws IOException {
        return false;
    }

    @Override
    public boolean deleteFile(RemoteFile rf) throws IOException {
        return false;
    }

    @Override
    public boolean moveFile(RemoteFile rf, String toDir) throws IOException {
        return false;
    }


    @Override
    public Logger getLogger() {
        return logger;
    }

}
