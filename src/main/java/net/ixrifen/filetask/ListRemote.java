/*
 * Configures the inherited Pull from command-line arguments and overrides its hooks. wantFile
 * prints the current remote directory and the file name and returns false for each name.
 * changeCurrentDir only updates that printed prefix, recursion stays on, and a set failed flag
 * makes main exit with 1.
 */
package net.ixrifen.filetask;

public class ListRemote extends Pull {

    private boolean recursive = true;
    private String workingDir;

    public static void main(String[] args) {
        if (args.length < 1) {
            printArgs();
            System.exit(1);
        }
        ListRemote list = new ListRemote(args);
        list.run();
        if (list.failed) {
            System.exit(1);
        }
    }

    private static void printArgs() {
        System.out.println("FListRemote <server> [username] [password] [protocol] [directory]");
    }

    public ListRemote() {}

    /**
     * Arguments are server, user, password, protocol, directory and pattern; protocol defaults to
     * FTP, directory to the login folder "." and pattern to "*".
     */
    public ListRemote(String[] args) {
        setProtocol("FTP");
        setServer(args[0]);
        if (args.length > 1)
            setUser(args[1]);
        if (args.length > 2)
            setPassword(args[2]);
        if (args.length > 3)
            setProtocol(args[3]);
        if (args.length > 4)
            setRemoteDir(args[4]);
        else
            setRemoteDir(".");
        if (args.length > 5) {
            setMatchPattern(args[5]);
        } else {
            setMatchPattern("*");
        }
    }

    @Override
    public boolean wantFile(String name) {
        // Before any changeCurrentDir call the prefix falls back to the configured remote
        // directory, which the argument constructor sets to "." by default.
        if (workingDir == null)
            workingDir = getRemoteDir();
        System.out.println(String.format("%s %s", workingDir, name));
        return false;
    }

    @Override
    protected boolean isRecursive() {
        return recursive;
    }

    @Override
    public void changeCurrentDir(String dirToRead) {
        workingDir = dirToRead;
    }
}
