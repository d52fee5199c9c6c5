package net.ixrifen.filetask.shell;

/**
 * Facade for the shell utilities
 * 
 *
 */
public interface FCommand 
{
	/**
	 * @return convenience command name, like Fsave or Fgo

	 */
	String getName();
	
	/**
	 * @return how to run the command
	 */
	
	String getUsage();
	
	
	/**
	 * Executes the command
	 * 
	 * @param args what follows after command name as separate strings
	 */
	void run(String[] args);
	

}
