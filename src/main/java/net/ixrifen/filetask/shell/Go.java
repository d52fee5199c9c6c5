/*
 * Keeps saved command lines and folders in the user preferences node for the Save class's package,
 * reading the keys Save writes (name.exe, name.wd, name.count, name.1 … name.N, and bare names for
 * folders). run rebuilds a saved call from those keys, appends the extra arguments, starts it in
 * the saved working folder and echoes its combined output until the process ends. getUsage lists
 * the saved calls and folders by sorting keys on their suffix.
 */
package net.ixrifen.filetask.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * FCommand to run a call saved with Fsave, adding any extra arguments given.
 * 
 * Without arguments it lists the saved calls and saved folders.
 * 
 *
 */
public class Go implements FCommand
{
	/**
	 * Reports on stderr when the key has no saved value or the saved folder no longer exists; when
	 * the folder exists it prints and changes nothing.
	 */
	public static void changeDir(String key)
	{
		Preferences prefs = Preferences.userNodeForPackage(Save.class); 
		
		String saved = prefs.get(key, null);
	
		if (saved != null)
		{
			File dir = new File(saved);
			if (!dir.exists())
			{
				System.err.println(saved + " does not exist");
			}
		}
		else
		{
			System.err.println("No value is assigned to " + key);
		}
		
	}
	
	@Override
	public String getName()
	{
		return "Fgo";
	}

	@Override
	public String getUsage()
	{
		StringBuilder sb = new StringBuilder("Usage: \"Fgo <command>\".  Saved command choices are:\n");
		Preferences prefs = Preferences.userNodeForPackage(Save.class);
		StringBuilder dirs = new StringBuilder("\nSaved folder options that can be used as a cd command without calling Fgo are:\n" );
		
	    try
		{
			String keys[] = prefs.keys();
			for(String key: keys){
				
			    // Keys ending in ".exe" mark saved calls; stripping the four-character suffix
			    // turns "build.exe" into "build", the name Fgo is called with.
			    if (key.endsWith(".exe"))
			    {
			    	String useKey = key.substring(0, key.length() - 4);
			    	sb.append("key: \"" + useKey + "\" " + prefs.get(key, "") + "\n");
			    }
			    else if (!key.contains("."))
			    {
			    	dirs.append("key: \"" + key  + "\" "  + prefs.get(key, "") + "\n");
			    }
			}
		} catch (BackingStoreException be)
		{
			be.printStackTrace();
		}
	    // Folders are appended after all commands so the two lists print as separate blocks.
	    sb.append(dirs.toString());
	    return sb.toString();   
	}

	@Override
	public void run(String[] args)
	{
		
		// System.exit stops the JVM here, so the code below only runs with at least one argument.
		if (args.length == 0)
		{
			System.err.println(getUsage());
			System.exit(1);
		}
		
		if (args.length >= 1)
		{
			Preferences prefs = Preferences.userNodeForPackage(Save.class);
			String base = args[0];
			
			List<String> processArgs = new ArrayList<String>();
			
			//need the executable first. assumes .exe already is present.
			String exe = prefs.get(base + ".exe", null);
			if (exe == null)
			{
				System.err.println("Could not find command " + base);
				System.out.println(getUsage());
				return;
			}
				processArgs.add(exe);
		
			// Saved arguments come before the extra ones: with build.exe "mvn", build.count 1 and
			// build.1 "clean", "Fgo build install" runs [mvn, clean, install].
			int count = prefs.getInt(base + ".count", 0);
			for (int i = 1; i <= count; i++)
			{
				String arg = prefs.get(base + "." + i, null);
				processArgs.add(arg);
			}
			
			if (args.length > 1)
			{
				for (int i = 1 ; i < args.length; i++)
				{
					processArgs.add(args[i]);
				}
		
			}
			
			if (exe != null)
			{
				final ProcessBuilder pb = new ProcessBuilder(processArgs);
				// Without a saved working folder the child process inherits this JVM's current
				// folder.
				String wd = prefs.get(base + ".wd", null);
				if (wd != null)
				{
					pb.directory(new File(wd));
				}
				System.out.println(pb.command().toString());
				// Merging stderr into stdout lets the single reader thread below drain all output,
				// so a child that writes a lot to either stream is not blocked.
				pb.redirectErrorStream(true);
				Process process = null;
				try {
					process = pb.start();
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
					return;
				}
				
				final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				final Runnable printResult = new Runnable()
				{
					public void run()
					{
						String line;
						try
						{
							while ((line = reader.readLine()) != null)
							{
								// Drops warning lines about the preferences store so they do not
								// clutter the child's output.
								if (!line.contains("Could not open/create prefs root node") && !line.contains("WindowsPreferences"))
									System.out.println(line);
							}
						} catch (IOException io)
						{
							io.printStackTrace();
						}
					}
				};
				Thread t = new Thread(printResult);
				t.start();
				try
				{
					// Blocks until the child exits; an interrupt only prints a trace and run
					// returns.
					process.waitFor();
				} catch (InterruptedException ie)
				{
					ie.printStackTrace();
				}
				
				
			}

			
		}
	}
		
	public static void main(String[] args)
	{
		Go go = new Go();
		go.run(args);
		
	}
	

}
