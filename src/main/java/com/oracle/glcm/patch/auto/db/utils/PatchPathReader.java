package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.db.integration.OPatchautoBootStrappingConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.logging.Logger;

/**-------------------------------------------------------------------------------------------------
 * Find the patch location from the user given input, either from the -container option or from the command line arguments
 * After path calculated it writes into file so that it can get back to OPatchAuto script
 -------------------------------------------------------------------------------------------------*/
public class PatchPathReader 
{	
	//Bundle xml file name to search in the path location
	private static final String bundlexml="bundle.xml";	
	
	//OPatchauto options list which takes argument
	@SuppressWarnings("serial")
	private static ArrayList<String> optionsList = new ArrayList<String>(
		    Arrays.asList("-oh", "-invPtrLoc", "-database", "-jre", "-ocmrf", "-systemsnapshotfilepath", "-phases", "-wallet", "-walletPassword", "-log", "-logLevel", 
		    		"-parentid", "-port", "-host", "-sid","-topology"));
	
	//OPatchauto options list which are switch
	@SuppressWarnings("serial")
	private static ArrayList<String> switchList = new ArrayList<String>(
			Arrays.asList("-generatesteps", "-norestart", "-nonrolling","-version","-remote", "-analyze","-sdb","-dg","-rolling", "-help", "-h"));
	
	/**
	 * Set only by getPatchInformation when it reaches -help or -h. When true, main writes no
	 * patchloc.txt and exits with 0 unless an exception set another code.
	 */
	private static boolean isHelp = false;
	static
    {
        // Runs once when the class loads, so the bundles are registered before main reports any
        // published message.
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
        ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
    }
	
	private static Logger _logger = Logger.getLogger(PatchPathReader.class.getName());
	
	public static void main(String[] args) 
	{
		//Check for command line option values
		//OPatchauto script will pass the command line values to this class
		int result = 0;
		// With no arguments the process exits with PATCH_PATH_READER_NO_CMD_ARG and writes no
		// file.
		if(args != null && args.length>=1){
			try{
				String operation = args[0];
				//Calculate the path which contains patches
				String patchInformation="";
				
				// args[0] is the operation name. Only the action command reads a serialized
				// container; every other operation parses the remaining command-line tokens.
				if(operation != null && operation.equals(OPatchAutoCommand.action.name())){
					//For the action operation the patch information is read from the container
					patchInformation = getPatchInfoFromContainerPath(args);				
				}
				else{
					patchInformation = getPatchInformation(args);
				}
				
				if(!isHelp){
					// patchloc.txt under the patch work directory carries the resolved location
					// back to the calling script.
					String outputPath = System.getProperty("OPatchauto.PATCHWORK_PATH") + "/patchloc.txt";
					
					//If the path is empty report an error
					if(!StringUtil.isNullOrEmpty(patchInformation, true)){
						// An existing path, file or directory, is searched for bundle.xml. A path
						// that does not exist is accepted only as the rollback marker.
						File f = new File(patchInformation);
						boolean fileExist = false;
						if(f.exists()){
							fileExist = true;
						}
						if(fileExist){
							//search for bundle.xml in the path
							String bundleXMLPath = searchBundleXML(new File(patchInformation));
							// A path with no bundle.xml below it, including a plain file, is
							// written unchanged. Exactly one match writes its parent directory.
							// More than one match has already thrown.
							if(StringUtil.isNullOrEmpty(bundleXMLPath, true)){
								//if no bundle.xml is found, write the input path as data in the expected output location
								writeToFile(patchInformation, outputPath);
							}
							else{
								//if the bundle xml is available from the input path, write its parent path to the patchloc.txt
								writeToFile(new File(bundleXMLPath).getParent(), outputPath);
							}
						} 
						else if(patchInformation.equals("PATCH_ID_ROLLBACK")){
							// The rollback-by-id marker is not a real path, so it is passed
							// through unchanged. PatchVersionReader treats this value as the
							// rollback case.
							writeToFile(patchInformation, outputPath);
						}
						//In case of user gave wrong path or wrong input
						else{
							_logger.info("ERROR: Patch Location not found");
							Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72080)));
							result = OPatchautoBootStrappingConstants.PATCH_LOCATION_NOT_FOUND;
						}
					}
					//If no data found reporting errror
					else { 
						_logger.info("ERROR: Patch Location not found");
						Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72080)));
						result = OPatchautoBootStrappingConstants.PATCH_LOCATION_NOT_FOUND;
					}	
				}
				
			}catch(OPatchAutoException e){
				_logger.info("Error: OPatchAutoException: " + e.getMessage());
				Reporting.report(e.getLocalizedMessage());
				// The exception's message id becomes the process exit code, so the caller tells
				// failures apart by that code.
				result = e.getMessageID();
			}
		}
		else{
			_logger.info("ERROR: No command line arguments provided.");
			result = OPatchautoBootStrappingConstants.PATCH_PATH_READER_NO_CMD_ARG;
		}
		// Always ends the JVM with the computed code. Zero means success or help.
		System.exit(result);
	}
	
	/**
	 * Write the string to file
	 * @param path
	 * @param outputPath
	 * @throws OPatchAutoException 
	 */
	private static void writeToFile(String path, String outputPath) throws OPatchAutoException {
		// createNewFile does nothing if the file already exists, and FileWriter then truncates it,
		// so each call replaces the previous contents. A missing parent directory ends in
		// PATCH_PATH_READER_FILE_IO_EXCEPTION.
		File f = new File(outputPath);
		try {
			f.createNewFile();
			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			output.write(path);
			output.close();
		} catch (IOException e) {
			_logger.info("Error: IOException: " + e.getMessage());
			throw new OPatchAutoException(e.getMessage(), OPatchautoBootStrappingConstants.PATCH_PATH_READER_FILE_IO_EXCEPTION, e);
		}
	}

	/**
	 * Find the patch path from the container path
	 * 
	 * @param arguments
	 * @return
	 * @throws OPatchAutoException
	 */
	private static String getPatchInfoFromContainerPath(String[] arguments) throws OPatchAutoException {
		String patchInfo = "";
		String pathWithFilesFromLoc = "";
		String gridHomeLoc="";
		String command ="";
		//Get input container and deserialize
		String containerPath="";
		// If -container appears more than once, the last value wins.
		for (int i = 0; i <= arguments.length - 1; i++)
		{
			if (arguments[i].equals("-container"))
			{
				i++;
				containerPath = arguments[i];
			}
		}

		if(containerPath!=null){
			// Without -container the empty path fails the existence check in deserializePath,
			// which throws the not-exist error.
			PatchActionExecutorContainer container = deserializePath(containerPath.trim());
			//get the patch.location parameter from container
			if(container != null){
								
				command = container.getCommand().name();
				//If command is rollback, check for 'id' option is available or not.
				if(command.equals(OPatchAutoCommand.rollback.name()))
				{	
						// A non-empty id on a rollback makes the marker take precedence over
						// patch.location and patch.base.directory.
						String patchID = (String) container.getPatchActionParameterValue("id");
						if(!StringUtil.isNullOrEmpty(patchID))
						{
							patchInfo="PATCH_ID_ROLLBACK";
						}
					}
				/** Find the patch information from container in patch path if -id not specified*/
				//Check if patch location null or not				
				if(StringUtil.isNullOrEmpty(patchInfo, true))
				{
					patchInfo = (String) container.getPatchActionParameterValue("patch.location");
					// patch.base.directory is used only when patch.location is null or empty.
					if(StringUtil.isNullOrEmpty(patchInfo)){
						patchInfo = (String) container.getPatchActionParameterValue("patch.base.directory");
					}				
				}
				pathWithFilesFromLoc =  (String) container.getPatchActionParameterValue(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC.getValue());					
				gridHomeLoc =  (String) container.getPatchActionParameterValue(DBProductParameterConstants.GRID_HOME.getValue());
			}
		
		}
		//Write command input to file
		String commandValuePath = System.getProperty("OPatchauto.PATCHWORK_PATH")+File.separator+"command.txt";
		// command.txt and patchutil.txt are written before main checks the returned location, so
		// they exist even when that location is later rejected.
		writeToFile(command, commandValuePath);
		
		String outputPath = System.getProperty("OPatchauto.PATCHWORK_PATH")+File.separator+"patchutil.txt";
		writeToFile(pathWithFilesFromLoc, outputPath);
		
		// homepath.txt is written only for a non-blank grid home. Otherwise any file left from an
		// earlier run stays as it was.
		if(!StringUtil.isNullOrEmpty(gridHomeLoc, true)){
			String giPath = System.getProperty("OPatchauto.PATCHWORK_PATH")+File.separator+"homepath.txt";
			writeToFile(gridHomeLoc, giPath);
		}
			
		return patchInfo;
	}
	
	
	
	/**
	 * Deserialize the container path
	 * @param containerPath
	 * @return
	 * @throws OPatchAutoException 
	 */
	public static PatchActionExecutorContainer deserializePath(String containerPath) throws OPatchAutoException {
		// A missing path and a directory give the same published message but different exit codes.
		File containerFile = new File(containerPath);
		if (containerFile.exists() && containerFile.isFile()) {
			PatchActionExecutorContainer container = new PatchActionExecutorContainer();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(containerFile);
		        ObjectInputStream ois = new ObjectInputStream(fis);
		        // The file must hold a serialized PatchActionExecutorContainer. Read or
		        // class-resolution failures become PATCH_PATH_READER_CONTAINER_READ_ERR.
		        container = (PatchActionExecutorContainer)ois.readObject();
		        ois.close();
		        return container;
			} catch (IOException | ClassNotFoundException e) {
				throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72081)), OPatchautoBootStrappingConstants.PATCH_PATH_READER_CONTAINER_READ_ERR);
			}
		}else {
			throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72081)), OPatchautoBootStrappingConstants.PATCH_PATH_READER_CONTAINER_FILE_NOT_EXIT);
		}
	}
	
	/**
	 * Pick the patch information location from the command line input
	 * @param arguments
	 * @return
	 * @throws OPatchAutoException 
	 */
	private static String getPatchInformation(String[] arguments) throws OPatchAutoException {
		// A mutable copy is needed because the iterator removes consumed tokens, so args.get(0) is
		// always the first unconsumed token. Example: "apply -oh /h /tmp/p" leaves [/tmp/p] when
		// the scan reaches /tmp/p.
		ArrayList<String> args = new ArrayList<String>(Arrays.asList(arguments));
		//Remove the operation from the command line argument array
		args.remove(0);
		String patchInfo = null;
	    ListIterator<String> litr = args.listIterator();
	    boolean isPatchIDbased = false;
	    while (litr.hasNext()) {
	    	String param = litr.next();
	    	//In case the patch information is optional parameter, it will not present in the options list
	    	//So the param will be getting truth value only if the patch information is optional parameter
	      	if (optionsList.contains(param)) {
	      	  	//If one string in options string list, than remove the next -hope it will be optional param
	      		litr.remove();
	      		// An option that takes a value also consumes the following token.
	      		param = litr.next();
	      		litr.remove();
	      	}
	      	else{
		  		//If one string in switch string list, than remove that -hope it will be optional param
	      		if (switchList.contains(param)) {
	      			//If the patch information is optional parameter but user specfied -h
	      			//Assumption is, if user specified -h it will be the last parameter in the command line
	      			//If patch information is not an optional parameter, -h check will never happened
	      			//So the value will be present in litr and get that from index = 0 of argument list
	      			if (param.equals("-help") || param.equals("-h")) {
	      				// Stops the scan. Tokens after -h stay in args and may be picked by the
	      				// fallback below.
	      				isHelp = true;
						break;
					}
	      			else{
	      				litr.remove();
	      			}
	      		}
	      		else{
	      			if (param.equals("-phBaseDir")) {
						// Get the patch info after -phBaseDir
						litr.remove();
						// The value is not removed, so it stays at the head of args. A later
						// unknown token therefore still returns this value through args.get(0).
						patchInfo = litr.next();
					} 
	      			else if(param.equals("-id")){
	      				// The marker holds only if no free token follows, because a later free
	      				// token is returned instead.
	      				isPatchIDbased = true;
	      				litr.remove();
	      				//Patch Information will be the id, set it to patch_id_rollback
	      				patchInfo = "PATCH_ID_ROLLBACK";
	      			
	      				param = litr.next();
	      				litr.remove();
	      				continue;
	      			}
	      			else{
	      				//parameter not in options list, not even super list or user not specified -h
	      				//So this is the patch information, which will be at the argument array first index(Assumption is in the command line patch info argument will present always)
	      				patchInfo = args.get(0);
	      				return patchInfo;
	      			}
	      		}
	      	}
	    }
	    //If patch information is still in Array List, get the 0th element using the get(0).
	    if(args!=null && args.size()>0 && patchInfo==null){
	    	// After help this may pick -h itself; main ignores the value in that case.
	    	patchInfo = args.get(0);
	    }        
	    //if the patch information is not for patch based, and it is null or empty
	    if(!isPatchIDbased && StringUtil.isNullOrEmpty(patchInfo)){
	    	// The fallback order is PATCH_HOME, then the current directory. A PATCH_HOME naming a
	    	// missing path throws, but the current directory is not checked.
	    	patchInfo = System.getenv("PATCH_HOME");
	    	if(StringUtil.isNullOrEmpty(patchInfo)){
	    		//Use the current directory
	    		File directory = new File(".");
	    		try {
	    		    patchInfo = directory.getCanonicalPath();
	    		}
	    		catch (Exception e) {
	    			// getCanonicalPath can fail on I/O, while getAbsolutePath needs no filesystem
	    			// access.
	    			patchInfo = directory.getAbsolutePath();
	    		}
	    	} else if (!new File(patchInfo).exists()){
	    		throw new OPatchAutoException(Integer.toString(72084), new Object[0]);
	    	}
	    }
		_logger.info("Patch information ::" + patchInfo);
		return patchInfo;
	}
	
	
	/**
	 * Search for bundle.xml, here the path can be either a directory or a file
	 * if it is a directory it will find bundle.xml files inside that directory tree
	 * if it is a single file, nothing is found
	 * @param patchDir
	 * @return
	 * @throws OPatchAutoException 
	 */
	private static String searchBundleXML(File patchDir) throws OPatchAutoException {
		String bundleXMLpath = null;
		//Create a array list
		ArrayList<String> bundlexmlList=new ArrayList<String>();
		//search the path for bundle.xml
		search(patchDir,bundlexmlList);		
		//More than one bundle.xml found in the location
		if(bundlexmlList.size()>1){
			// Finding more than one bundle.xml anywhere in the tree is an error rather than a
			// choice between them.
			throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(72082)), OPatchautoBootStrappingConstants.PATCH_PATH_READER_MULTIPLE_BUNDL_XML);
		}
		//If only one bundle.xml found
		if(bundlexmlList.size() == 1){
			bundleXMLpath = bundlexmlList.get(0);
		}
		_logger.info("Bundle xml file location::"+bundleXMLpath);
		return bundleXMLpath;		
	}
	
	
	/**
	 * Search for bundle.xml files and store their paths in array list
	 * @param patchDir
	 * @param bundleXMLList
	 * @throws OPatchAutoException 
	 */
	private static void search(File patchDir, ArrayList<String> bundleXMLList) throws OPatchAutoException {
		// A non-directory adds nothing. An unreadable directory anywhere in the tree aborts the
		// whole search.
		if(patchDir.isDirectory()){
			if(!patchDir.canRead()){
				throw new OPatchAutoException("No permission to read directory content", OPatchautoBootStrappingConstants.PATCH_PATH_READER_FILE_IO_EXCEPTION);
			}
			File[] tmpFiles = patchDir.listFiles();
			for (File tempFile : tmpFiles){
				
				if(tempFile.isDirectory()){
					search(tempFile,bundleXMLList);
				}
				else {
					// The name match ignores case, so "Bundle.XML" matches. The stored path is
					// absolute.
					if(bundlexml.equals(tempFile.getName().toLowerCase()))
						bundleXMLList.add(tempFile.getAbsoluteFile().toString());
				}
			}
		}
	}
}
