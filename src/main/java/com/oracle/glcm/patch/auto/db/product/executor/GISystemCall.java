/*
 * Runs OS commands for patching, and picks how to launch each one by comparing the current OS user
 * with the target user. A root caller goes through su, a caller who is already the target user
 * runs the command directly in bash, and any other caller pipes a password into sudo inside bash.
 * process() builds the argument list, and execute() launches it and collects stdout, stderr and
 * the exit code into an ExecReturn. On HP-UX a failure that mentions "+m" is retried once without
 * that flag. The su location is cached in static state, while the sh, sudo and bash lookups probe
 * the disk on every call.
 */
package com.oracle.glcm.patch.auto.db.product.executor;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.sysman.oii.oiix.OiixFileOps;

public class GISystemCall {
	/**
	 * The logger is registered under DBPatchingUtil's class name, so these messages appear under
	 * that logger rather than one of their own.
	 */
	private static final Logger _log = Logger.getLogger(DBPatchingUtil.class.getName()); 
	/**
	 * Stays null until checkSuCommand finds su, and is then reused for the rest of the JVM's life.
	 */
	private static String suCommandPath = null;
	static Thread mainThread =  Thread.currentThread();
	/**
	 * Returns the command's exit code, or -1 if it cannot be started or the wait is interrupted.
	 * Its output streams are never read, so it is used only for quick "which" probes.
	 */
	public static int runTimeExecution(String systemCommand) 
	{
		int status = -1;

		try 
		{
			Runtime runTime = Runtime.getRuntime();
			Process process = runTime.exec(systemCommand);
			

			// Get status of system command execution
			return process.waitFor();
		} 
		catch(InterruptedException | IOException e) 
		{
			status = -1;
		}
		return status;
	}
	
	/**
	 * Looks in BIN_PATH, then USR_BIN_PATH, then asks "which su". If only which succeeds, the bare
	 * name "su" is stored so that PATH resolves it. If all three fail it throws and the cache
	 * stays null, so the next call searches again.
	 */
	public static void checkSuCommand() {
		if (suCommandPath!=null)
			return;
		   if (new File(DBCommonPatchingConstants.BIN_PATH + File.separator +"su").exists()) {
		    	suCommandPath =  DBCommonPatchingConstants.BIN_PATH + File.separator +"su";
		    }else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"su").exists()) {
		    	suCommandPath =  DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"su";
		    }else {
		    	 int ret = runTimeExecution("which su");
		    	 if (ret != 0) 
		    	 {
		    		 RuntimeException re = new RuntimeException("'"+"su"+"' command could not be found in system path environment, command execution will be failed." );
		    		 throw re;
		    	 }
		    	 else 
		    	 {
		    		 suCommandPath = "su";
		    	 }
		    }
	
	}
	
	public static ExecReturn process(String command,byte[] password) {
		return process(command,null,password);
		}
	
	public static ExecReturn process(String command,String username,byte[] password)
	{
		return process(command,username,password, null);
	}
	
	public static ExecReturn process(String command,String username,byte[] password, Map<String, String>  envVarList)
	{
		ExecReturn ret = null;
		// ohValue stays empty when the planner lookup throws, so OUIDriver's oracleHome is only
		// updated when a non-empty home is known.
		String ohValue = "";
		try
        {
            // Need to set the value before sending the command.
            ohValue = PatchPlanner.getInstance().getOPlanEnv().getOracleHome();
        }
        catch(Exception e)
        {
        	ohValue = "";
            
        }

        // updating the value. Needed for OPatch APIs
        if(ohValue != null && !ohValue.equals(""))
        {
            OUIDriver.setEnv("oracleHome", ohValue);
        }
        
    	// su is resolved even when the chosen branch will not use it, so on a host without su
    	// every call throws here.
    	if (suCommandPath==null)
    		checkSuCommand();		
		// A null command runs nothing and reports return code 0, with placeholder text standing in
		// as the command.
		if (command == null)
		{
			String[] tmp = {"Null Command given by caller"};
			ret = new ExecReturn(tmp);
			ret.setErrorMessage("");
			ret.setNormalMessage("");   
			ret.setReturnCode(0);  
			return ret;
		}
		
		// Generate command cmdList
		List<String> cmds = new ArrayList<String>();
		
  		String osname = DBPatchingUtil.getOsName();
		
		// get current os user 
		String currentUser = System.getProperty("user.name");
		if (username == null)
		{
		   username = "root"; //As per requirment "root" is default username if user name not given  
		}
	
		// The user names are compared without regard to case. For example, a caller "oracle"
		// passing no username gets target "root", which matches neither of the first two branches,
		// so the command goes through sudo with -u root.
		if (currentUser.equalsIgnoreCase("root"))
		{
			// If the current user is "root", the command is run through su
			cmds.add(suCommandPath);
			cmds.add(username);
			// SunOS gets no mode flag, HP-UX gets "+m", and every other OS gets "-m". The same
			// pattern is repeated in all three branches. On Linux as root with target "grid", the
			// arguments become [suPath, grid, -m, -c, command].
			if(osname.equalsIgnoreCase("SunOS")||osname.equalsIgnoreCase("HP-UX"))
			{
				if(osname.equalsIgnoreCase("HP-UX"))
					cmds.add("+m");
			}
			else
			{
				cmds.add("-m");
			}
			cmds.add("-c");
			cmds.add(command);							
		}	
		else if (currentUser.equalsIgnoreCase(username))
       	{
			// When the caller is already the target user, no password is needed and the arguments
			// become bash -m -c command.
			String bashCommand = getBashCmd(command);
			cmds.add(bashCommand);			
			
			// the option differs on Solaris and HP-UX
			if(osname.equalsIgnoreCase("SunOS")||osname.equalsIgnoreCase("HP-UX"))
			{
				if(osname.equalsIgnoreCase("HP-UX"))
					cmds.add("+m");
			}
			else
			{
				cmds.add("-m");
			}
			cmds.add("-c");
			cmds.add(command);			
       	}		
		else
		{
			// Without a password the sudo path cannot authenticate, so nothing is run and code 41
			// is returned with an error message.
			if(password == null) 
			{
				String[] tmp = {command};
				ret = new ExecReturn(tmp);
				ret.setErrorMessage("Invalid password given by caller");
				ret.setNormalMessage("");   
				ret.setReturnCode(41);  
				return ret;
			}
			
			// the password is handed to the shell through its environment, not its arguments
			String pwVar = "GI_SUDO_PASS";
			Map<String, String> sudoEnv = new HashMap<String, String>();
			// The caller's map is copied into a new map, so adding the password variable leaves
			// the caller's map unchanged.
			if (envVarList != null)
				sudoEnv.putAll(envVarList);
			sudoEnv.put(pwVar, new String(password));
			envVarList = sudoEnv;
			// The shell copies the variable into p and unsets it before sudo runs, and sudo -S
			// reads the password from stdin. For target "grid" on Linux this gives:
			// p="$GI_SUDO_PASS"; unset GI_SUDO_PASS; echo "$p" | /usr/bin/sudo -S -u grid cmd. On
			// AIX, " -E" is inserted before -S.
			String formattedCommand = "p=\"$"+pwVar+"\"; unset "+pwVar+"; echo \"$p\" | " +getSudoCmd(command)+getSudoPreserveEnv(osname)+" -S -u "+username+" "+command;								 
			/* "sudo -S -u oracle database/runInstaller -silent" */

			cmds.add(getBashCmd(command));			

			// the option differs on Solaris and HP-UX
			if(osname.equalsIgnoreCase("SunOS")||osname.equalsIgnoreCase("HP-UX"))
			{
				if(osname.equalsIgnoreCase("HP-UX"))
					cmds.add("+m");
			}
			else
			{
				cmds.add("-m");
			}
			cmds.add("-c");
			cmds.add(formattedCommand);
		}          
		
	    // A retry happens at most once, only on HP-UX, and only when stderr mentions "+m".
	    // remove() drops the first "+m" entry, and the same environment is passed again.
	    ret = execute(cmds,envVarList);
	    if(ret.getReturnCode() != 0 && isRetryRequired(osname,ret) )
	    {
	        cmds.remove("+m");
	        ret = execute(cmds,envVarList);
	    }
		
		return ret;
	}
	
	/**
	 * Checks whether a retry without "+m" is required.
	 * @param osName - Name of the OS 
	 * @param ret - ExecReturn object contains the output of the executed command
	 * @return true -  if HP-UX and getErrorMessage() contains the string "+m"
	 *         false - otherwise
	 */
	private static boolean isRetryRequired(String osName,GISystemCall.ExecReturn ret)
	{
	    boolean isRetry = false;
        String errorMsg = ret.getErrorMessage();
	    if(osName.equalsIgnoreCase("HP-UX"))
	    {
	        if( !StringUtil.isNullOrEmpty(errorMsg, true) && errorMsg.contains("+m"))
	        {
	            isRetry = true;
	        }
	   }
	   _log.info("Is retry required="+isRetry);
	   return isRetry;
	}
	
	/**
	 * The leading space matters because the result is concatenated directly after the sudo path.
	 * Only AIX gets " -E"; every other OS gets an empty string.
	 */
	private static String getSudoPreserveEnv(String osname)
	{
		String preserveEnv = "";
		if(osname.equalsIgnoreCase("AIX"))
			preserveEnv = " -E";
		return preserveEnv;
	}
	
	/**
	 * Runs the command passed to this method as a parameter.
	 * @param cmds - command to be executed
	 * @param envVariable - environment variables to be set before running the command.
	 * @return ExecReturn type of object containing the results of execution.
	 */
	private static ExecReturn execute(List<String> cmds, Map<String, String>  envVariable)
	{
		// The ExecReturn is seeded with the exact arguments, so getCommand() shows what actually
		// ran. Its default code of 0 is always overwritten below.
		ExecReturn ret = new ExecReturn(cmds.toArray(new String[cmds.size()]));
		   ProcessBuilder pb = new ProcessBuilder(cmds);
		   // The given entries are layered over the environment inherited from the JVM, and any
		   // key that already exists is overridden.
		   if(envVariable != null && !envVariable.isEmpty()){
		   	Map<String,String> currentEnv = pb.environment();
		   	Set<String> envKeyList = envVariable.keySet();
		   	Iterator<String> iterator = envKeyList.iterator();
		   	while (iterator.hasNext()) {
		   		String key = iterator.next();
		   		currentEnv.put(key,envVariable.get(key));
		   	}
		  }
		 int retValue = -1;
		   try {
		       Process process = pb.start();
		       InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
		       InputStreamReader inputStream =  new InputStreamReader(process.getInputStream());
		       
		       // Both streams are drained on their own threads, started before waitFor. This stops
		       // the child from blocking on a full pipe buffer, which would otherwise leave
		       // waitFor hanging.
		       ReaderThread rerror = new ReaderThread(errorStream,"ErrorStream");
		       ReaderThread rinput = new ReaderThread(inputStream,"InputStream");
		       rinput.start();
		       rerror.start();
		       retValue = process.waitFor();
               
		       // The joins make sure each stream has been read to the end before its text is
		       // taken. If a join is interrupted, both messages stay empty but the return code is
		       // still recorded.
		       try {
		    	   rerror.join();
		           rinput.join();
                   
                   ret.setNormalMessage(rinput.outputString);  
                   ret.setErrorMessage(rerror.outputString);    
		       }
		       catch(InterruptedException ie) {
		       }
		      
		       ret.setReturnCode(retValue);  
		    
		   } catch (Throwable t) {
		       ret.setErrorMessage(t.getMessage());
		       ret.setNormalMessage(t.getMessage());
		       ret.setReturnCode(-1);  
		   }
           _log.finest("Error message:" + ret.getErrorMessage());
           _log.finest("Output message:" + ret.getNormalMessage());
		   return ret;
		   
	}
	
    /**
     * Returns false when the file already exists, and true after creating it, making any missing
     * parent directories first. A failure to make directories or to create the file is logged and
     * rethrown as a RuntimeException.
     */
    public static boolean createNewFile(String filePath) throws RuntimeException 
	{
		File newFile = new File(filePath);

		String parentDirName = newFile.getParent();
		File parentFile;		
		parentFile = new File(parentDirName);

		if(! newFile.exists()) 
		{
			try 
			{
				if(! parentFile.exists()) 
				{
					boolean ok = parentFile.mkdirs();
					if(! ok) 
					{
						StringBuffer buff = new StringBuffer(
								"GISystemCall::createNewFile(String) cannot mkdirs on ");					
						buff.append(parentFile.getPath());
						_log.log(Level.WARNING, buff.toString());
						throw new RuntimeException(buff.toString());
					}
				}
				
				newFile.createNewFile();				
			} 
			catch(Exception e) 
			{
				StringBuffer buff = new StringBuffer(
						"GISystemCall::createNewFile(String) failed to create file  ");
				buff.append(filePath);
				_log.log(Level.WARNING, buff.toString());
				throw new RuntimeException(buff.toString());				
			}
		} 
		else 
		{
			return false;			
		}
		return true;
	}

	/**
	 * On Windows this returns true without doing anything. Otherwise it returns false only when
	 * chown of the given path itself throws IOException. Children are then handled depth-first,
	 * and their results do not affect the return value.
	 */
	public static boolean chownRecurse(String dir, String owner, String group) 
	{
		if(ComdevHelper.isWindows()) 
		{
			return true;
		}
		
		File top = new File(dir);
		
		try 
		{
			OiixFileOps.chown(dir, owner, group);
		} 
		catch(IOException e) 
		{
			return false;
		}
		
		if(top.isFile()) 
		{
			return true;
		}
		
		File[] subFiles = top.listFiles();		
		for(int i = 0; i < subFiles.length; i ++) 
		{
			chownRecurse(subFiles[i].getAbsolutePath(), owner, group);
		}
		
		return true;
	}
	
	/**
	 * Holds one command's arguments, its stdout and stderr text, its exit code, and an ok flag
	 * that setReturnCode keeps equal to (code == 0). A new instance starts with code 0 and ok
	 * true.
	 */
	public static class ExecReturn
	{
		String[] systemCommand;
		String errorMessage;
		String normalMessage;
		int retCode;
		boolean ok; // ok if command works
		
		public ExecReturn(String[] cmd) 
		{
			systemCommand = cmd;
			errorMessage = "";
			normalMessage = "";
			retCode = 0;
			ok = true;
		}
		
		/**
		 * Each argument is followed by a newline, including the last one. For example, [bash, -c,
		 * ls] gives "bash\n-c\nls\n".
		 */
		public String getCommand()
		{
			if(systemCommand != null)
			{
				StringBuffer cmd = new StringBuffer();
				for(int i=0; i<systemCommand.length; i++ )
				{
					cmd.append(systemCommand[i]);
					cmd.append("\n");
				}
				return cmd.toString();
			}
			return "Command not intialized";
		}
		
		public String getErrorMessage() { return errorMessage; }
		public String getNormalMessage() { return normalMessage; }
		public int getReturnCode() { return retCode; }
		public boolean isOK() { return ok; }
		
		protected void setErrorMessage(String msg) { errorMessage = msg; }
		protected void setNormalMessage(String msg) { normalMessage = msg; }
		/**
		 * Setting the code is the only place ok changes, so ok is never out of step with the code
		 * after a set.
		 */
		protected void setReturnCode(int c) 
		{ 
			retCode = c; 
			if(retCode == 0)
			{
				ok = true;
			}
			else
			{
				ok = false;
			}
		}

		@Override
		public String toString() 
		{
			// Null arguments are skipped entirely, while each non-null argument is quoted and
			// separated by ", ".
			StringBuffer buff = new StringBuffer("[GISystemCall.ExecReturn: ");
			buff.append("systemCommand= (");
			if(systemCommand == null) 
			{
				buff.append("null");
			} 
			else 
			{
				for(int i = 0; i < systemCommand.length; i ++) 
				{
					String cmd = systemCommand[i];
					if(cmd != null) 
					{						
						buff.append("\"");
						buff.append(cmd);
						buff.append("\"");						
						if(i != systemCommand.length - 1) 
						{
							buff.append(", ");
						}
					}
				}
				buff.append(")");
			}			
			
			buff.append(", errMsg= ");
			buff.append(errorMessage);
			buff.append(", normalMsg= ");
			buff.append(normalMessage);
			buff.append(", return code= ");
			buff.append(retCode);
			buff.append(", exec. ok= ");
			buff.append(ok);
			buff.append("]");
			
			return buff.toString();
		}
	}
	
	/**
	 * Wraps the command in a single-quoted "sh -c" call.
	 * @param command
	 * @param formatCommandparams - whether the command is escaped by formatCommand
	 */
	public static String formatSHCommand(String command, boolean formatCommandparams)
	{
		// For example, "ls 'a'" with formatCommandparams false becomes "/bin/sh -c 'ls "a"'" when
		// sh is in BIN_PATH. Single quotes are turned into double quotes so they cannot end the
		// wrapping quote early.
		StringBuilder shCmd = new StringBuilder();
		
 		shCmd.append(getSHCmd(command));
 		shCmd.append(" -c ");
 		shCmd.append("'");
 		
		if(formatCommandparams) {
			shCmd.append(formatCommand(command));
		}
		else
		{
			shCmd.append(command.replaceAll("'", "\""));
		}
		
		shCmd.append("'");
		return shCmd.toString();
	}
	
	/**
	 * Escapes the command so that it can be placed inside single quotes.
	 * @param command
	 */
	private static String formatCommand(String command)
	{
		// Commands starting with echo plus a double quote only have each ' rewritten as '\''
		// (close the quote, add an escaped quote, reopen). Other commands have ", `, $ and !
		// backslash-escaped first, and only then is ' changed to ". That order keeps the new
		// double quotes unescaped: a "$X" 'y' becomes a \"\$X\" "y".
		if(command.startsWith("echo \""))// Handle command enclosed inside  (") double quotes.
		{ 
			if(command.contains("'"))
				command = command.replace("'", "'\\''");
		}
		else
		{
			if(command.contains("\""))
			{
				command = command.replace("\"", "\\\"");
			}
			if(command.contains("`"))
			{
				command = command.replace("`", "\\`");
			}
			if(command.contains("$"))
			{
				command = command.replace("$", "\\$");
			}
			if(command.contains("!"))
			{
				command = command.replace("!", "\\!");  
			}
			command = command.replace("'", "\"");
		}
		return command;
	}
	
	/**
	 * Returns the path to sh
	 */
	public static String getSHCmd(String command)
	{
		// Uses the same lookup order as su, but the result is not cached. It throws if even "which
		// sh" fails.
		String sh = "";
		if( new File(DBCommonPatchingConstants.BIN_PATH + File.separator +"sh").exists()) {
			sh = DBCommonPatchingConstants.BIN_PATH + File.separator +"sh";
	    }else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"sh").exists()) {
	    	sh = DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"sh";
	    }else {
	    	 int ret = runTimeExecution("which sh");
	    	 if (ret != 0) 
	    	 {
	    		 RuntimeException re = new RuntimeException("opatchauto wasn't able to run the command \""+ command
	            		+ "\" because 'bash' command could not be found on the current platform.");
	    		 throw re;
	    	 }
	    	 else 
	    	 {
	    		 sh = "sh";
	    	 }
	    }
		
		return sh;
	}
	
	/**
	 * Returns the path to sudo
	 */
	public static String getSudoCmd(String command)
	{
		// Also checks USR_LOCAL_BIN_PATH before falling back to "which sudo", and logs whichever
		// path was chosen.
		String sudo = "";
		if( new File(DBCommonPatchingConstants.BIN_PATH + File.separator +"sudo").exists()) {
			sudo = DBCommonPatchingConstants.BIN_PATH + File.separator +"sudo";
	    }else if( new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"sudo").exists()) {
			sudo = DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"sudo";
	    }else if( new File(DBCommonPatchingConstants.USR_LOCAL_BIN_PATH + File.separator +"sudo").exists()) {
			sudo = DBCommonPatchingConstants.USR_LOCAL_BIN_PATH + File.separator +"sudo";
		}else {
	    	 int ret = runTimeExecution("which sudo");
	    	 if (ret != 0) 
	    	 {
	    		 RuntimeException re = new RuntimeException("opatchauto wasn't able to run the command \""+ command
	            		+ "\" because 'sudo' command could not be found on the current platform.");
	    		 throw re;
	    	 }
	    	 else 
	    	 {
	    		 sudo = "sudo";
	    	 }
	    }
		_log.info("Sudo path::" +sudo);
		return sudo;
	}
	/**
	 * Returns the path to bash
	 */
	public static String getBashCmd(String command)
	{
		// Looked up again on every call. The sudo branch of process() calls it twice, once for the
		// shell and once inside nothing else, since only its argument-list use is needed.
		String bashCommand = "";
		if( new File(DBCommonPatchingConstants.BIN_PATH + File.separator +"bash").exists()) {
			bashCommand = DBCommonPatchingConstants.BIN_PATH + File.separator +"bash";
	    }else if (new File(DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"bash").exists()) {
	    	bashCommand = DBCommonPatchingConstants.USR_BIN_PATH + File.separator +"bash";
	    }else {
	    	 int ret = runTimeExecution("which bash");
	    	 if (ret != 0) 
	    	 {
	    		 RuntimeException re = new RuntimeException("opatchauto wasn't able to run the command \""+ command
	            		+ "\" because 'bash' command could not be found on the current platform.");
	    		 throw re;
	    	 }
	    	 else 
	    	 {
	    		 bashCommand = "bash";
	    	 }
	    }
		
		return bashCommand;
	}
	
	
}
