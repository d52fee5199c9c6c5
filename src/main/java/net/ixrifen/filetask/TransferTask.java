/*
 * Base for push and pull tasks: it holds the connection settings of a task entry, filters file
 * names with simple * wildcard patterns, opens the transfer log and drives one run. run gets a
 * TransferClient from ConnectionType and hands it to the subclass's runTask. In finally it
 * disconnects, closes logWriter and asks any EmailLogHandler to send mail. Handlers must be added
 * before run, because getConnection copies them onto the client's logger. pushToRemoteDir pushes
 * local files and reports each one through logDownload and finishFile.
 */
package net.ixrifen.filetask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Just a class that can decide where to store a file after pulling, or where it came 
 * from before pushing.
 */
public abstract class TransferTask implements TaskEntry {
    protected Logger logger = Logger.getLogger("net.ixrifen.filetask");
    protected boolean quiet = false;
    
    private String protocol;
    private String server;
    private String user;
    private String password;
    private String matchPattern;
    /**
     * Null or empty means every name is wanted.
     */
    private List<Pattern> rePattern = null; // Optional config to apply to incoming 
    private String description = "";

    /**
     * When true, getLogWriter appends a minute-resolution timestamp to the log file name.
     */
    protected boolean timestampLog = true;
    protected String logName = null;
    protected BufferedWriter logWriter = null;
    /**
     * Filled with the system temp directory the first time getLogWriter needs a base for a
     * relative log name.
     */
    private File defaultLogDir = null;
    
    /**
     * Set by setPassword for SFTP when the password names an existing file, or by setPpkFile;
     * getConnection passes it to ConnectionType.
     */
    private File ppkFile = null;

    
    private List<Handler> handlers = null;

    
    
    public TransferTask(){
        
    }
    
    
    @Override
    public void run(){
        TransferClient conn = null;
        
        try {
            conn = getConnection();
            // A null connection skips runTask; the finally block still runs.
            if(null != conn){
                runTask(conn);
            }
        }
        catch (IOException io)
        {
            logger.warning(io.toString());
                    io.printStackTrace();
            // The finally block still runs after this return.
            return;
        }
        finally {
            logger.info("Finish " + getDescription());
            if (null != conn)
            {
                try {
                    conn.disconnect();
                }
                catch (IOException io){
                    logger.warning(io.toString());
                }
            }
            // Close errors are ignored, and the field is cleared so a later run starts without a
            // writer.
            if(null != logWriter){
                try {
                    logWriter.close();
                    logWriter = null;
                }
                catch(IOException e){}
            }

            // Mail is attempted after every run, including one that failed to connect.
            sendMail();
        }

    }
    
    
    protected abstract void runTask(TransferClient conn) throws IOException;

    

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The string "null" is treated as null. For SFTP, a password naming an existing
     * file is also taken as the key file.
     * @param password 
     */
    public void setPassword(String password) {
        // Explicitly set the password so the null string can be translated to null
        if(null != password && password.equals("null")) {
            // The literal string null in a task entry means no password.
            password = null;
        }
        // protocol must already be set when a non-null password arrives, since it is read here
        // outside the try block.
        if(null != password && protocol.equalsIgnoreCase("sftp")) { //allows null = key file approach
            try {
                File f = new File(password);
                if (f.exists()) {
                    ppkFile = f;
                }
            }
            catch(Throwable t){
                
            }
        }
        // The password is stored even when it also named a key file.
        this.password = password;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    // TaskEntry implementation methods

    
    @Override
    public boolean wantFile(String name){
        // Without patterns every file is accepted.
        if(null == rePattern || rePattern.isEmpty()) {
            return true;
        }
        
        for(Pattern p: rePattern) {
            // matches needs the whole name to fit, so a pattern without * must equal the name
            // exactly.
            if(p.matcher(name).matches()){
                return true;
            }
        }
        logger.info("Does not match pattern, skip");
        return false;
    }

    
    // TransferTask-specific methods
    public String getMatchPattern() {
        return matchPattern;
    }

    public void setMatchPattern(String matchPattern) {
        if(null != matchPattern && !matchPattern.isEmpty()){
            logger.info("match pattern is " + matchPattern);
            this.matchPattern = matchPattern;
            
            
            // Several patterns are separated by ::, and a name is wanted if any one matches.
            String[] patterns = matchPattern.split("::");
            rePattern = new ArrayList<>();
            
            for(String p: patterns) {
                // Everything is quoted except *: data*.csv becomes \Qdata\E.*\Q.csv\E, matching
                // data1.csv but not xdata1.csv, and characters such as ? or . stay literal.
                String fullPattern = Pattern.quote(p).replace("*", "\\E.*\\Q"); // only * is a wildcard
                logger.fine("Full pattern for " + p + " is " + fullPattern);
                rePattern.add(Pattern.compile(fullPattern));
            }
        }
    }

    public List<Pattern> getRePatterns(){
        return rePattern;
    }

    public BufferedWriter getLogWriter() throws IOException {
        if((logName == null || logName.isEmpty()) && (null != description && !description.isEmpty())){
            // With no log name, one is built from the description: Pull: Site A gives Pull_Site_A.
            logName = description.replaceAll("\\s+", "_").replaceAll(":", "");
        }

        String stampedName = logName;
        if(timestampLog){
            // Timestamps are to the minute, so runs within the same minute share one file.
            SimpleDateFormat timestampDf = new SimpleDateFormat("yyyMMddHHmm");
            stampedName = stampedName + "." + timestampDf.format(new Date());
        }
        
        File log = new File(stampedName);
        if(!log.isAbsolute()) {
            if(null == defaultLogDir) {
                defaultLogDir = new File(System.getProperty("java.io.tmpdir"));
            }
            // If the default directory does not exist, the name stays relative to the process's
            // working directory.
            log = (null == defaultLogDir || !defaultLogDir.exists()) ? new File(stampedName) :
                    new File(defaultLogDir, stampedName);
        }
        
        if(null != log.getParentFile() && !log.getParentFile().exists()) {
            // Missing parent directories are created so the FileWriter below can open the file.
            log.getParentFile().mkdirs();
        }
        
        logger.info("Start " + getDescription());
        
        logger.fine("Log is " + log.getAbsolutePath());
        // The file is opened in append mode; each call returns a new writer that the caller must
        // close.
        return new BufferedWriter(new FileWriter(log, true));
    }

    
    /**
     * Called in run's finally block
     */
    protected void sendMail() {
        if(handlers != null) {
            // Only EmailLogHandler instances are asked to send mail, with the description plus
            // errors as the text passed.
            handlers.stream().filter((h) -> (h instanceof EmailLogHandler)).forEach((h) -> {
                ((EmailLogHandler)h).sendMail(description + " errors");
            });
        }
    }
    
    /**
     * Add a handler for this task before calling run()
     * @param value 
     */
    public void addLogHandler(Handler value){
        if(null == handlers) {
            handlers = new ArrayList<>();
        }
        handlers.add(value);
    }
    
    /**
     * Use the various fields of this task in order to set up and check the return value of connect
     * for the underlying protocol connection
     * @return
     * @throws IOException 
     */
    protected TransferClient getConnection() throws IOException {
        TransferClient conn = ConnectionType.getConnection(protocol, server, user, password, ppkFile);
        if(null != conn && null != handlers) {
            handlers.forEach((h) -> {
                // The client's logger is obtained by a shared name, so without this check repeated
                // connections would add the same handler again and duplicate its output.
                if (!Arrays.asList(conn.getLogger().getHandlers()).contains(h)) {
                    conn.getLogger().addHandler(h);
                }
            });
        }
        
        
        return conn;
    }


    
    /**
     * Change to the remote dir that we are going to push to,
     * then push each file to the remote destination
     * 
     * @param ftp
     * @param files
     * @param remoteDir
     * @throws java.io.IOException 
     */
    public void pushToRemoteDir(TransferClient ftp, List<File> files, 
            String remoteDir) throws IOException {
        
        // If the directory change fails, no file is pushed or logged.
        if(!ftp.changeWorkingDirectory(remoteDir)){
            logger.warning("Could not change dir to " + remoteDir);
            return;
        }
        
        logger.info("About to push " + files.size() + " files");
        for(File f: files) {
            // Each file keeps its local name on the server.
            boolean success = ftp.pushFile(f, f.getName());
            // The RemoteFile has no timestamp and points at the local source file; an empty extra
            // marks success, unlike the null used for pulls.
            RemoteFile rf = RemoteFile.get(remoteDir, f.getName(), null, f);
            logDownload(rf, (success ? "" : "failed"));
            if (success) {
                finishFile(ftp, rf);
            }
        }
    }




    public String getLogName() {
        return logName;
    }

    public void setLogName(String logName) {
        this.logName = logName;
    }

    public boolean isTimestampLog() {
        return timestampLog;
    }

    public void setTimestampLog(boolean timestampLog) {
        this.timestampLog = timestampLog;
    }

    public File getDefaultLogDir() {
        return defaultLogDir;
    }

    public void setDefaultLogDir(File defaultLogDir) {
        this.defaultLogDir = defaultLogDir;
    }

    public File getPpkFile() {
        return ppkFile;
    }

    public void setPpkFile(File ppkFile) {
        this.ppkFile = ppkFile;
    }

    
}
