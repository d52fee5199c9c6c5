/*
 * Reads a semicolon-delimited config file of task, mail, log-directory, terminator and schedule
 * lines, then runs the tasks once or on a daily Quartz schedule, and can write the same
 * configuration back out. main checks the license and builds an instance from the file. With no
 * schedule hours it runs the tasks in order and exits; otherwise it registers this class as a
 * Quartz job. Quartz then creates new instances through the no-arg constructor, and these reread
 * the same file through the static configFile. save writes lines in the order a reload needs to
 * attach the mail handler to every task.
 */
package net.ixrifen.filetask;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.ixrifen.filetask.util.TerminatorFileMonitor;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import spry.model.util.license.LicenseChecker;

public class FileTask_2 implements Job{

    private static Logger logger =
            Logger.getLogger("net.ixrifen.filetask");

    /**
     * Tasks in config-file order; runTasks runs them in this order.
     */
    private List<TaskEntry> fileTasks = new ArrayList<>();
    /**
     * Set by a mail line; only tasks added after it get it as a log handler.
     */
    private EmailLogHandler emailHandler = null;
    private boolean scheduled = false;
    /**
     * Static so that instances Quartz creates later can reread the file that main's instance
     * loaded.
     */
    private static String configFile;
    /**
     * Key values passed to both LicenseChecker verification calls in this class.
     */
    private static final Set<Long> keys = new TreeSet<>();
    static {
        keys.add(443463509L);
    }
	private String terminatorFile = null;
	private String scheduleText = null;
	private int terminatorCode = 0;
	/**
	 * Null until a schedule line with at least five fields is read; main treats null or empty as
	 * run-once mode.
	 */
	private List<Integer> hours;
	private List<Integer> minutes;
	private String jobName = "";
	private File logDir = null;

    public static void main(String [] args) {
        if (args.length < 1) {
            printArgs();
            System.exit(1);
        }

        // -setlicense expects the serial in args[1]. It exits with 0 when the number verifies and
        // is saved, with 2 when it does not, and never goes on to run tasks.
        if (args[0].equals("-setlicense")) {
            BigInteger num = new BigInteger(args[1]);
			if (LicenseChecker.VerifyValidSerialNumber(num, keys, null, null)) {
				LicenseChecker.saveNewSerialNumber("FileTask", num);
				System.out.println("Thank you for registering your license.");
				System.exit(0);
			} else {
				System.err.println(args[1] + " is not a valid serial number");
				System.exit(2);
			}
        }

        if (!isLicensed()) {
            System.err.println("You do not have a valid license so FileTask will not run.");
            System.exit(1);
        }

        FileTask_2 fileTask = new FileTask_2(args[0]);
 		if (fileTask.fileTasks.isEmpty()) {
			logger.warning("No tasks were read from config file " + args[0]);
			return;
		}
		// Without usable hours the terminator monitor starts, the tasks run once on this thread,
		// and the process exits with 0. With hours, scheduling comes first and the monitor starts
		// only if scheduling succeeded.
		if (fileTask.hours == null || fileTask.hours.isEmpty()) {
			fileTask.startTerminatorFileMonitor();
			fileTask.runTasks();
			System.exit(0);
		} else {
			fileTask.scheduleJob();
			if (!fileTask.scheduled) {
				logger.warning("There was a problem scheduling FileTask");
			} else
				fileTask.startTerminatorFileMonitor();
		}
    }

    public static void printArgs() {
        System.out.println("Ftask <config file> or ");
        System.out.println("Ftask -setlicense <license key value> for example -setlicense 12345678");
    }

    public FileTask_2(String configName) {
        configFile = configName;
        readConfigFile(configName, false);
    }

    /**
     * Quartz builds the job through this constructor, and it reads only task, mail and logdir
     * lines; terminator and schedule lines are left to the instance main created.
     */
    public FileTask_2() {
		readConfigFile(configFile, true);
	}

    /**
     * ignoreJobManagement is true for Quartz-built instances, so they skip terminator and schedule
     * lines. Keywords match as case-insensitive prefixes, and every other non-comment line is
     * parsed as a task, so a mail line must come before the task lines that should report to it. A
     * missing file only logs a warning and leaves no tasks.
     */
    private void readConfigFile(String path, boolean ignoreJobManagement) {
        if (path == null)
            return;
        File f = new File(path);
        if (! f.exists()) {
            logger.warning("Config file " + f.getAbsolutePath() +
                    " does not exist or is not readable.");
            return;
        }
        try {
            Files.readAllLines(f.toPath()).forEach(
                line -> {
                    if (line.startsWith("#"))
                        return;
                    if (line.toUpperCase().startsWith("MAIL")) {
						readMailLogInfo(line);
                    } else if (line.toUpperCase().startsWith("TERMINATOR")) {
						if (!ignoreJobManagement)
                        	readTerminatorLine(line);
                    }
                    else if (line.toUpperCase().startsWith("SCHEDULE")) {
						if (!ignoreJobManagement)
                        	setScheduleText(line);
                    }
                    else	if (line.toUpperCase().startsWith("LOGDIR")) {
                        	String[] parts = line.split(";");
                        	if (parts.length > 1) {
                            	setLogDir(parts[1]);
                        }
                        return;
                    }
                    else {
                        TaskEntry task = TaskEntry.parseFromLine(line, TaskEntry.DELIM);
                        addTask(task);
                    }
                });
        } catch (IOException io) {
            logger.warning(io.toString());
            io.printStackTrace();
        }
    }

	public void addTask(TaskEntry task) {
		if (task != null) {
			fileTasks.add(task);
			if (emailHandler != null) {
				task.addLogHandler(emailHandler);
			}
		}
	}

    /**
     * Splits on sep and parses each piece with Integer.parseInt. "6,18" gives [6, 18], an empty
     * string gives an empty list, and a piece with spaces or letters throws NumberFormatException.
     */
    private List<Integer> makeIntList(String delimitedList, String sep) {
        ArrayList<Integer> ints = new ArrayList<>();
        if (delimitedList.isEmpty()) {
            return ints;
        }
        String[] parts = delimitedList.split(sep);
        for (String s : parts) {
            ints.add(Integer.parseInt(s));
        }
        return ints;
    }

    public File getLogDir() {
        return logDir;
    }

    /**
     * Creates the directory, parents included, when it does not exist; the File is kept even if
     * creation fails, and runTasks checks existence again.
     */
    public void setLogDir(String value) {
        this.logDir = new File(value);
        if (!logDir.exists()) {
            logDir.mkdirs();
        }
    }

    public String getScheduleText() {
		return scheduleText;
	}

	/**
	 * Expects schedule;<not read here>;hours;minutes;jobName. For "schedule;x;6,18;0,30;nightly"
	 * hours become [6, 18], minutes [0, 30] and the job name nightly. With fewer than five fields
	 * the text is still stored but hours stay null, so main runs the tasks once.
	 */
	public void setScheduleText(String scheduleText) {
		this.scheduleText = scheduleText;
		if (scheduleText == null)
			return;
		String[] parts = scheduleText.split(";");
		if (parts.length < 5) {
			System.err.println("Error in schedule line. " + parts.length + " fields were found, expected 4");
			return;
		}
		this.hours = makeIntList(parts[2], ",");
		this.minutes = makeIntList(parts[3], ",");
		jobName = parts[4];
	}

	public String getJobName() {
		return jobName;
	}

	public List<Integer> getHours() {
		return hours;
	}

	public List<Integer> getMinutes() {
		return minutes;
	}

	private void scheduleJob() {
		if (scheduleText == null || minutes == null || hours == null) {
			return;
		}
		// One cron trigger is built for each hour and minute pair, named trigger1, trigger2 and so
		// on in the job name's group. Hours [6, 18] with minutes [0, 30] give four triggers,
		// firing daily at 6:00, 6:30, 18:00 and 18:30.
		int triggerNum = 1;
		try {
			Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
			JobDetail job = JobBuilder.newJob(FileTask_2.class).withIdentity(jobName).build();
			TreeSet<Trigger> triggers = new TreeSet<>();
			if (!hours.isEmpty()) {
				for (Integer hour : hours) {
					for (Integer minute : minutes) {
						Trigger trigger =
								TriggerBuilder.newTrigger().withIdentity(String.format("trigger%d", triggerNum++), jobName)
										.startNow().withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(hour, minute)).build();
						triggers.add(trigger);
					}
				}
				// The true argument replaces any job and triggers already stored under the same
				// keys.
				scheduler.scheduleJob(job, triggers, true);
			} else {
				scheduler.deleteJob(job.getKey());
			}
			scheduler.start();
			// Set only when nothing threw; any exception is printed and leaves scheduled false,
			// which main reports as a warning.
			scheduled = true;
		} catch (SchedulerException scx) {
			scx.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private void startTerminatorFileMonitor() {
		if (terminatorFile != null) {
			TerminatorFileMonitor tfm = new TerminatorFileMonitor(new File(terminatorFile), terminatorCode);
			new Thread(tfm).start();
		}
	}

	/**
	 * Expects terminator;file;code with at least three fields. The code falls back to 1 when the
	 * third field is not a number.
	 */
	private void readTerminatorLine(String line) {
		String[] parts = line.split(";");
		terminatorCode = 1;
		try {
			terminatorCode = Integer.parseInt(parts[2]);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		terminatorFile = parts[1];
	}

	public String getTerminatorFile() {
		return terminatorFile;
	}

	public void setTerminatorFile(String terminatorFile) {
		this.terminatorFile = terminatorFile;
	}

	public int getTerminatorCode() {
		return terminatorCode;
	}

	public void setTerminatorCode(int terminatorCode) {
		this.terminatorCode = terminatorCode;
	}

	private void readMailLogInfo(String line) {
        String [] parts = line.split(";");
        // Needs mail;from;pass;destinations;server;port, the layout EmailLogHandler.getConfigLine
        // writes. Each mail line replaces the handler for tasks added after it.
        emailHandler = EmailLogHandler.fromFields(parts[1], parts[2], parts[3], parts[4], parts[5]);
    }

    protected void runTasks() {
        fileTasks.stream().forEach(task -> {
            // Only TransferTask instances get the default log directory, and only when that
            // directory exists at run time.
            if (logDir != null && logDir.exists() && task instanceof TransferTask) {
                ((TransferTask)task).setDefaultLogDir(logDir);
            }
            task.run();
        });

    }

    /**
     * Quartz entry point. It runs the tasks of the instance the no-arg constructor built, so each
     * firing uses the config file as it reads at that moment.
     */
    public void execute(JobExecutionContext context) {
        logger.fine("Enter");
        runTasks();
        logger.fine("Exit");
    }


    public EmailLogHandler getEmailHandler() {
        return emailHandler;
    }

    public void setEmailHandler(EmailLogHandler emailHandler) {
        this.emailHandler = emailHandler;
    }


    public List<TaskEntry> getFileTasks() {
        return fileTasks;
    }

	/**
	 * Line order matters for reloading: the mail line comes before the pull and push lines, so
	 * readConfigFile attaches the handler to each task. The stream lambdas wrap IOException in
	 * UncheckedIOException, and the catch rethrows the original IOException to the caller.
	 */
	public void save(File f) throws IOException {
		if (f.exists())
			f.delete();
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
			writeTerminatorLine(bw);
			writeLogDirLine(bw);
			writeScheduleLine(bw);
			writeMailLine(bw);
			writePullLines(bw);
			writePushLines(bw);
		} catch (UncheckedIOException io) {
			throw io.getCause();
		}
	}

	private void writeScheduleLine(BufferedWriter bw) throws IOException {
		if (scheduleText != null && !scheduleText.isEmpty()) {
			bw.write(scheduleText);
			bw.newLine();
		}
	}

	private void writeTerminatorLine(BufferedWriter bw) throws IOException {
		if (terminatorFile != null) {
			bw.write(String.format("terminator;%s;%d", terminatorFile, terminatorCode));
			bw.newLine();
		}
	}

    private void writeLogDirLine(BufferedWriter bw) throws IOException {
        if (logDir != null) {
            bw.write(String.format("logdir;%s", getLogDir()));
            bw.newLine();
        }
    }

    private void writeMailLine(BufferedWriter bw) throws IOException {
		if (emailHandler != null) {
			bw.write(emailHandler.getConfigLine());
			bw.newLine();
		}
	}

	private void writePullLines(BufferedWriter bw) throws IOException {
		// Null optional fields are written as empty strings and flags as T or F, in the field
		// order of the comment below.
		fileTasks.stream().filter(ft -> ft instanceof PullTaskEntry).map(ft -> (PullTaskEntry)ft)
				.forEach(pte -> {
                    try {
						//pull;protocol;desc;server;user;pwd;remoteDir;localdest;pattern;pullAll;
                        // deletepull;archiveRemote;pullrecursive;suffixToAdd;logName;timestamplog;rememberpull;prefix

                        bw.write(String.format("Pull;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
							pte.getProtocol(),
								pte.getDescription(),
								pte.getServer(),
								pte.getUser(),
								pte.getPassword() == null ? "" : pte.getPassword(),
								pte.getRemoteDir(),
								pte.getLocalDestinationDir(null),
								null == pte.getMatchPattern() ? "" : pte.getMatchPattern(),
								pte.isPullAll() ? "T" : "F",
								pte.isDeleteAfterPull() ? "T" : "F",
								pte.getRemoteArchiveDir() == null ? "" : pte.getRemoteArchiveDir(),
								pte.isPullRecursively() ? "T" : "F",
								pte.getSuffixToAdd() == null ? "" : pte.getSuffixToAdd(),
								null == pte.getLogName() ? "" : pte.getLogName(),
								pte.isTimestampLog() ? "T" : "F",
								pte.isRememberPull() ? "T" : "F",
								pte.getPrefixToAdd() == null ? "" : pte.getPrefixToAdd()));
						bw.newLine();
                    } catch (IOException io) {
                        io.printStackTrace();
                        throw new UncheckedIOException(io);
                    }
                });
	}

	private void writePushLines(BufferedWriter bw) throws IOException {
		// Same encoding as pull lines. A log name equal to the text null is also written empty,
		// and the local archive directory is written as an absolute path.
		fileTasks.stream().filter(ft -> ft instanceof PushTaskEntry).map(ft -> (PushTaskEntry)ft)
				.forEach(pte -> {
                    try {
                        //push;protocol;desc;server;user;pwd;localDir;remoteDir;pattern;pushAll;
                        // deletepush;archiveLocal;recursive;logname;timestamplog;datestampArchiveDir
                        bw.write(String.format("Push;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s;%s",
								pte.getProtocol(),
								pte.getDescription(),
								pte.getServer(),
								pte.getUser(),
								pte.getPassword() == null ? "" : pte.getPassword(),
								pte.getLocalDir(),
								pte.getDest(),
								null == pte.getMatchPattern() ? "" : pte.getMatchPattern(),
								pte.isPushAll() ? "T" : "F",
								pte.isDeleteAfterPush() ? "T" : "F",
								pte.getLocalArchiveDir() == null ? "" : pte.getLocalArchiveDir().getAbsolutePath(),
								pte.isRecursivePush() ? "T" : "F",
                                null != pte.getLogName() && !pte.getLogName().equals("null") ? pte.getLogName() : "",
                                pte.isTimestampLog() ? "T" : "F",
                                pte.isDatestampLocalArchiveDir() ? "T" : "F"
								));
						bw.newLine();
                    } catch (IOException io) {
                        io.printStackTrace();
                        throw new UncheckedIOException(io);
                    }
                });
	}

    /**
     * Looks up the stored serial number under the name FileTask and verifies it against keys; main
     * refuses to run tasks when this is false.
     */
    public static final boolean isLicensed() {
        BigInteger serialNumber = LicenseChecker.findSerialNumber("FileTask", false);
        return LicenseChecker.VerifyValidSerialNumber(serialNumber, keys, null, null);
    }
}
