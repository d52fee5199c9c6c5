package net.ixrifen.filetask.shell;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.prefs.Preferences;

/**
 * FCommand to save current working folder as a key or save key with a file call for later use in tandem with
 * "Frun" or "Fgo".
 * 
 * A saved folder is also written as a doskey macro (Windows) or a shell alias (other systems)
 * that changes to that folder.
 * 
 *
 */
public class Save implements FCommand
{	
	
	public final static String ARG_DELIM = ";;;";
	
    public static boolean isWindows()
    {
    	String os = System.getProperty("os.name");
    	return os.toLowerCase().contains("windows");
    }
	
	
	private static void saveDosKey(String key, String folder) throws IOException
	{
		// mkdir creates only the last level, so the home folder must already exist.
		File initDir = new File(System.getProperty("user.home"), "bin");
		if (!initDir.exists())
		{
			initDir.mkdir();
		}
		File initFile = new File(initDir,"initftasks.bat");
		
		
		try (
			BufferedWriter writer = new BufferedWriter(new FileWriter(initFile, true));
				)
		{
			// Each save appends a line, so saving the same key again adds another macro line
			// rather than replacing the first. The folder is inserted unquoted.
			String cmd = String.format("doskey %s=cd %s", key, folder);
			writer.write(cmd);
			writer.newLine();
		}
	}

	private static void saveAlias(String key, String folder) throws IOException
	{
		File init = new File(System.getProperty("user.home"),".initftasks");
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(init, true)))
		{
			String cmd = String.format("alias %s='cd %s'", key, folder);
			writer.write(cmd);
			writer.newLine();
		}
	}	
	
/**
 * Save current working directory as key
 * @param key to assign value to
 */
	public static void saveFolder(String key)
	{
		Preferences prefs = Preferences.userNodeForPackage(Save.class);
		String wd = System.getProperty("user.dir");
		// The preference is stored before the macro file is written. An IOException below only
		// prints an error and leaves the key saved.
		prefs.put(key, wd);
		
		try {
		if (isWindows())
		{
			saveDosKey(key, wd);
		}
		else
		{
			saveAlias(key,wd);	
		}
		} catch (IOException io)
		{
			System.err.println(io.toString());
		}
		
		
	}
	
	/**
	 * Saves key(args[0]), current working directory ( to be as default when executing environment), executable and args
	 * @param args key(args[0]), which complements args[1] and beyond
	 */
	public static void saveExecution(String[] args)
	{
		Preferences prefs = Preferences.userNodeForPackage(Save.class);
		String key = args[0];
		prefs.put(key + ".wd", System.getProperty("user.dir"));
		prefs.put(key + ".exe", args[1]);
		// args[0] is the key and args[1] the executable, so the rest number from 1. For
		// {"b","mvn","clean","install"} this stores b.exe=mvn, b.count=2, b.1=clean and
		// b.2=install, which Go reads back in that order.
		prefs.putInt(key + ".count", args.length - 2);
		for (int i = 2; i < args.length; i++)
		{
			prefs.put(key + "." + Integer.toString(i - 1), args[i] );
		}

		
	}

	@Override
	public String getName() {
		return "Fsave";
	}
	


	@Override
	public String getUsage()
	{
		return "Fsave <name> to save the current folder as name for later quick access with Fgo\r\n" + 
				"Fsave <name> [call and args] to save call, args, and path for later quick execution with Frun";
	}


	@Override
	public void run(String[] args)
	{
		
		if (args.length < 1)
		{
			System.err.println(getUsage());
			System.exit(1);
		}
		
		// One argument saves a folder; two or more save a call. Both kinds can coexist under one
		// name, as "x" and "x.exe".
		if (args.length == 1)
		{
			saveFolder(args[0]);
		}
		else 
		{
			saveExecution(args);
		}
	}
	
	
	public static void main(String[] args)
	{
		Save save = new Save();
		save.run(args);
		
	}
}
