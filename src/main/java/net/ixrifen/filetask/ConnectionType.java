/*
 * Lists the two supported transfer protocols and builds a connected client from a protocol name
 * given in any letter case.
 */
package net.ixrifen.filetask;

import java.io.File;
import java.io.IOException;

public enum ConnectionType {
    FTP,
    SFTP;

    public static TransferClient getConnection(String protocol, String server, String user, String password, File keyFile) throws IOException {
        TransferClient client = null;
        // valueOf throws IllegalArgumentException for any name other than FTP or SFTP after
        // upper-casing, so "sftp" selects SFTP and "scp" never reaches connect.
        if (ConnectionType.valueOf(protocol.toUpperCase()).equals(ConnectionType.FTP))
            client = new SpryFtpClient();
        else if (ConnectionType.valueOf(protocol.toUpperCase()).equals(ConnectionType.SFTP)) {
            client = new SprySftpClient();
            ((SprySftpClient)client).setKeyFile(keyFile);
        }
        client.connect(server, user, password);
        return client;
    }
}
