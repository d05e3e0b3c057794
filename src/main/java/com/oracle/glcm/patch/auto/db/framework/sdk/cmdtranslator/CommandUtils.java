/*
 * Static helpers that turn patch-plan data into shell commands and execution steps. They quote
 * strings for bash, build dcli and ssh prefixes, create ExecutionSteps whose host and run-as user
 * are resolved from a CommandContext, and pick platform-specific paths and tools for an Oracle
 * home. Most helpers read the shared PatchPlanner singleton, its environment and its patch bag, so
 * the planner must be set up before they are called. Another group gathers the patches that apply
 * to a home from the bundle, engineered-system and generic patch lists, cloning each one and
 * filling an empty location from the per-owner staging map. Skip-target cookies are checked
 * against the current phase and action tag to decide whether dependants still need a step.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import com.oracle.glcm.patch.auto.db.framework.sdk.cookies.SkipTargetCookie;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.ApplicabilityTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackagesBag;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.VariableResolver;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.patchmodel.Bundle;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.EngineeredSystemPatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;

public class CommandUtils {
	private static Logger logger = Logger.getLogger(CommandUtils.class.getName());
	/**
	 * Read once when the class loads, from the JVM running the planner, so isWindowsPlatform
	 * describes this machine rather than the patch target.
	 */
	private static String osName = System.getProperties().getProperty("os.name");
	public static String bashEscape(String cmd) {
		// similar to Python repr, but for bash. Escape a bash string as though we are entering it inside quotes
		
		cmd = cmd.replaceAll("'", "'\\\\''");
		
		return "'"+cmd+"'";
	}
	
	/**
	 * Host names are joined by VariableResolver from each Host's hostName property; the recursive
	 * flag adds --scp=-r so dcli copies directories.
	 */
	public static String dcliCopy(File src, File dst, List<Host> hosts, String user, boolean recursive) {
		String recurse = recursive ? " --scp=-r" : "";
		
		return "dcli -l " + user + " -c " + VariableResolver.resolveTargetPropertyList(hosts, "hostName") + recurse
		+ " -f " + src.getAbsolutePath() + " -d " + dst.getAbsolutePath();
	}
	
	public static String dcliPrefix(String cmd, List<Host> hosts, String user) {
		// The command is quoted with bashEscape so dcli receives it as a single argument and runs
		// it unchanged on every listed host.
		return "dcli -l " + user + " -c " + VariableResolver.resolveTargetPropertyList(hosts, "hostName") + " " + bashEscape(cmd);
	}
	
	public static String sshPrefix(String cmd, Host h, String user) {
		// Same quoting as dcliPrefix, but for one host reached over ssh as the given user.
		return "ssh "+ user +"@" + h.getHostName() + " " + bashEscape(cmd);
	}
    /**
     * The step is created from originalAutomationAction when it is non-null, but the host tag,
     * password flag and run-as user are always taken from automationAction; getStepWithContext
     * passes null, so one action serves for both.
     */
    public static ExecutionStep getBasicExecutionStep(ActionType automationAction, 
                                                      CommandContext context, ActionType originalAutomationAction)  {
        Logger logger = Logger.getLogger(CommandUtils.class.getName());
        ExecutionStep executionStep = null;
        if(originalAutomationAction != null) {
             executionStep = new ExecutionStep(originalAutomationAction);
         }
         else {
              executionStep = new ExecutionStep(automationAction);
         }
        executionStep.setStepProperties(context);
       
        // Only the tag run_on_last_node selects the last Host in the context; every other tag,
        // including null, selects the first.
        if("run_on_last_node".equals(automationAction.getTag()))  {
            executionStep.setHost(context.getLastTarget(Host.class));
        }
        else {
            executionStep.setHost(context.getFirstTarget(Host.class));
        }
        
        // A missing host does not stop the step from being built; it is only logged as severe, and
        // the step is returned with a null host.
        if(executionStep.getHost() == null) {
            // log the step title to help identify the step without a host
             String value = "no title";
             if(executionStep.getReadme() != null && executionStep.getReadme().getTitle() != null) {
                 value = executionStep.getReadme().getTitle().getValue();
            }
            logger.severe("Host is null for exec step:"+value);
        }
        executionStep.setCredentialRequired(automationAction.isCmdRequiresPassword());
        String auto_user = automationAction.getRunAs();
        
        // The run-as value may contain context placeholders, which are resolved against this
        // context before being wrapped in a User.
        String resolved_user = VariableResolver.replaceContextProperties(auto_user, context);
        User user = new User();
        user.setValue(resolved_user);
        executionStep.setUser(user);
        return executionStep;
    }
    
	public static ExecutionStep getStepWithContext(ActionType automationAction,
            ConfigGraph g, AbstractBaseTarget t, Host host){
        // The context is filled from the graph, the target and the host; actions that act on a
        // clone have their context adjusted by fixCloneContext before the step is built.
        CommandContext c = PatchPlanner.getInstance().getOPlanIntgFactory().getContextPopulator()
                .populateContext(g, t, host);
        if(automationAction.isActsOnClone()) {
        	PatchPlanner.getInstance().getOPlanIntgFactory().getContextPopulator().fixCloneContext(c);	
        }
        ExecutionStep step = getBasicExecutionStep(automationAction, c, null);
        return step;
    }
	
	/**
	 * In MIGRATE, SWITCHBACK, POST_MIGRATE and POST_SWITCHBACK phases the result is always true;
	 * in every other phase it follows the primary patch's instance-shutdown flag.
	 */
	public static boolean shouldShutdownRACInstance(PatchingPhase patchingPhase) {
		if (isRunningOnInPlaceAutomation(patchingPhase)) {
			return isInstanceShutdownPatch();
		}
		return true;
	}
	
	/**
	 * Only OPatchSingleton and CompositePatch carry the flag; when it is unset, when the primary
	 * package is of another type, or when there is none, the result defaults to true.
	 */
	private static boolean isInstanceShutdownPatch() {
		PatchPackage patch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
		if (patch instanceof OPatchSingleton) {
			OPatchSingleton siglonPatch = (OPatchSingleton) patch;
			if (siglonPatch.getInstanceShutdownPatch() != null) {
				return siglonPatch.getInstanceShutdownPatch();
			}
		}
		if (patch instanceof CompositePatch) {
			CompositePatch compositePatch = (CompositePatch) patch;
			if (compositePatch.getInstanceShutdownPatch() != null) {
				return compositePatch.getInstanceShutdownPatch();
			}
		}
		return true;
	}
	
	/**
	 * Returns false only for the four phase types listed; any other phase type, including null,
	 * counts as in-place.
	 */
	private static boolean isRunningOnInPlaceAutomation(PatchingPhase patchingPhase) {
		if (PhaseType.MIGRATE.equals(patchingPhase.getPhaseType()) || PhaseType.SWITCHBACK.equals(patchingPhase.getPhaseType())
				|| PhaseType.POST_MIGRATE.equals(patchingPhase.getPhaseType()) || PhaseType.POST_SWITCHBACK.equals(patchingPhase.getPhaseType())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sorts numerically first; if any ID cannot be parsed as a long, Long.valueOf throws and every
	 * patch is re-sorted as text. For example, IDs 9 and 10 give 9, 10, but once an ID like abc is
	 * present the order becomes 10, 9, abc. Patches that share an ID collapse to the last one
	 * seen, which is then listed once per duplicate.
	 */
	public static List<GenericPatch> sortPatchesById(List<GenericPatch> patches) {
		List<GenericPatch> sortedPatches = new ArrayList<GenericPatch>();
		try {
			Map<Long, GenericPatch> patchMap = new HashMap<Long, GenericPatch>();
			List<Long> patchIds = new ArrayList<Long>();
			for (GenericPatch patch : patches) {
				patchMap.put(Long.valueOf(patch.getPatchID()), patch);
				patchIds.add(Long.valueOf(patch.getPatchID()));
			}
			Collections.sort(patchIds);
			for (Long patchId : patchIds) {
				sortedPatches.add(patchMap.get(patchId));
			}
		} catch (NumberFormatException e) {
			// The text fallback compares character by character, so shorter numeric IDs no longer
			// sort before longer ones.
			sortedPatches = new ArrayList<GenericPatch>();
			Map<String, GenericPatch> patchMap = new HashMap<String, GenericPatch>();
			List<String> patchIds = new ArrayList<String>();
			for (GenericPatch patch : patches) {
				patchMap.put(patch.getPatchID(), patch);
				patchIds.add(patch.getPatchID());
			}
			Collections.sort(patchIds);
			for (String patchId : patchIds) {
				sortedPatches.add(patchMap.get(patchId));
			}
		}
		return sortedPatches;
	}
	
	/**
	 * Only a path starting with $ORACLE_HOME is rewritten: the identifier and the single character
	 * after it are replaced by the home path plus a separator. For example,
	 * $ORACLE_HOME/cfgtoollogs with home /u01/db gives /u01/db/cfgtoollogs. intgPath needs at
	 * least one character after the identifier, or substring runs past its end.
	 */
	public static String getCustomLogDir(String intgPath, String oracleHomePath) {
		String OH_IDENTIFIER = "$ORACLE_HOME";
		String customLogPath = intgPath;
		if (intgPath.startsWith(OH_IDENTIFIER)) {
			// File.separator belongs to the machine running this code, not to the home's platform.
			String ohPath = oracleHomePath.endsWith(File.separator) ? oracleHomePath : oracleHomePath + File.separator;
			customLogPath = ohPath + intgPath.substring(OH_IDENTIFIER.length() + 1);
		}
		return customLogPath;
	}

	public static List<String> getPatchIDs (List<GenericPatch> patches) {
		List<String> patchIDList = new ArrayList<String>();
		for (GenericPatch patch : patches) {
			patchIDList.add(patch.getPatchID());
		}
		return patchIDList;
	}
	
	/**
	 * IDs are stored in input order under the context property patchIDs.
	 */
	public static void storePatchIDsInContext(CommandContext context, List<GenericPatch> patches) {
		List<String> patchIDList = getPatchIDs(patches);
		context.addProperty("patchIDs", patchIDList);
	}
	/* To know whether it is a windows command, we first check the platform of the home; if it is not a windows platform,
	 * we fall back to whether the environment reports the target as being on windows
	 * */
	public static boolean isWindows(OracleHome oh) {
		boolean isWindows = false;
		// A null home is treated as non-Windows without checking the environment.
		if (oh == null)
			return isWindows;
		String platform = oh.getPlatform();
		if (platform != null && platform.toLowerCase().contains("win")) {
			isWindows = true;
		} else if (PatchPlanner.getInstance().getOPlanEnv().isTargetOnWindows()) {
			isWindows = true;
		}
		return isWindows;
	}
	
	public static boolean isWindowsPlatform(){
		// matches() must cover the whole name, so it has to start with W or w followed by indow;
		// for example, Windows 10 matches and Linux does not.
		return osName.matches("[W|w]indows*.*");
	}
	
	/**
	 * The separator, copy tool and grep tool all switch on the same isWindows test, so they stay
	 * consistent for one home.
	 */
	public static String getFileSeparator(OracleHome oh) {
		String FILE_SEPARATOR = "/";
		if (isWindows(oh)) {
			FILE_SEPARATOR = "\\";
		}
		return FILE_SEPARATOR;
	}
	
	public static String getCopyCommand (OracleHome oh) {
		String COPY_COMMAND = "cp";
		if (isWindows(oh)) {
			COPY_COMMAND = "copy";
		}
		return COPY_COMMAND;
	}
	
	public static String getGrepCommand (OracleHome oh) {
		String GREP_COMMAND = "grep";
		if (isWindows(oh)) {
			GREP_COMMAND = "findstr";
		}
		return GREP_COMMAND;
	}
	
	public static String getOPatchPath (OracleHome oh) {
		String FILE_SEPARATOR = getFileSeparator(oh);
		// For example, home /u01/db on a non-Windows target gives /u01/db/OPatch/opatch.
		String opatchPath = oh.getPath() + FILE_SEPARATOR + "OPatch" + FILE_SEPARATOR + "opatch";
		return opatchPath;
	}

	public static String getOPatchAutoPath (OracleHome oh) {
		String FILE_SEPARATOR = getFileSeparator(oh);
		String opatchPath = oh.getPath() + FILE_SEPARATOR + "OPatch" + FILE_SEPARATOR + "opatchauto";
		return opatchPath;
	}
	
	//Add inventory pointer option for UNIX platforms
	public static String getInvPtrOption(OracleHome oh) {
		String invPtrOption = "";
		if (isWindows(oh)) {
			return invPtrOption;
		}
		//first get the inv ptr loc from the oplan environment
		String invPtrPath = PatchPlanner.getInstance().getOPlanEnv().getProperty("invPtrLoc");
		// The planner environment's invPtrLoc property takes precedence; the home's own
		// oraInst.loc is used only when that property is absent.
		if (invPtrPath == null) {
			String FILE_SEPARATOR = getFileSeparator(oh);
			invPtrPath = oh.getPath() + FILE_SEPARATOR + "oraInst.loc";
		}
		invPtrOption += " -invPtrLoc " + invPtrPath;
		return invPtrOption;
	}
	
	public static String getApplicabilityTargetType(String homeType) {
		ApplicabilityTarget appTarget = PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget();
		// Maps a home type to the target name used in patch applicability lists, through the
		// integration factory's ApplicabilityTarget.
		return appTarget.valueof(homeType);
		
	}
	
	/**
	 * Returns true when there are no dependants or at least one of them is not skipped; it returns
	 * false only when every dependant has a skip cookie matching this command.
	 */
	public static boolean shouldIncludeTargetCosDependantsNotSkipped(Command command, 
			ConfigGraph g, AbstractBaseTarget abt, List<? extends AbstractBaseTarget> dependants) {
		if (dependants == null || dependants.isEmpty()) {
			logger.log(Level.FINER, "There are no dependants hence returning true." );
			return true;
		}
		
		logger.log(Level.FINER, "Checking for dependants: " + dependants + " of: " + abt + " to see if they are being skipped");
		for (AbstractBaseTarget depT : dependants) {
			if (!isSkipTargetCookieSet(command, depT)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Checks run in order: no cookie means not skipped; an empty but non-null phase list skips
	 * every phase; a listed phase matching the command's phase skips; a listed action tag matching
	 * the command's tag skips; anything else is not skipped.
	 */
	public static boolean isSkipTargetCookieSet(Command command, AbstractBaseTarget abt) {
		SkipTargetCookie stc = (SkipTargetCookie) abt.getProperty(SkipTargetCookie.class);
		
		if (stc == null) {
			logger.log(Level.FINEST, "Target: " + abt + " does not have a SkipTargetCookie. Returning false");
			return false;
		}
		
		if (stc.getApplicablePhaseTypes() != null && stc.getApplicablePhaseTypes().isEmpty()) {
			logger.log(Level.FINEST, "Target: " + abt + " has a SkipTargetCookie applicable to all phases. Current phase type: " + 
					command.getPatchingPhase().getPhaseType() +". Returning true");
			return true;
		}
		
		// A null phase list does not skip by phase and falls through to the action tag check.
		if (stc.getApplicablePhaseTypes() != null && !stc.getApplicablePhaseTypes().isEmpty() &&
				stc.getApplicablePhaseTypes().contains(command.getPatchingPhase().getPhaseType())) {
			logger.log(Level.FINEST, "Target: " + abt + " has a SkipTargetCookie applicable to phases: " + 
					stc.getApplicablePhaseTypes()+" current phase type: " + 
					command.getPatchingPhase().getPhaseType() +" matches. Returning true");
			return true;
			
		}
		
		if (stc.getApplicableActionTag() != null && !stc.getApplicableActionTag().isEmpty() && 
			stc.getApplicableActionTag().contains(command.getAutomationAction().getTag())) {
			logger.log(Level.FINEST, "Target: " + abt + " has a SkipTargetCookie applicable to action " + 
					stc.getApplicableActionTag() +" current Action type: " + 
					command.getAutomationAction().getType() +" matches. Returning true");
			return true;
		}
				
		logger.log(Level.FINEST, "Target: " + abt + " has a SkipTargetCookie applicable to phases: " + stc.getApplicablePhaseTypes() +
				" current phase type: " + command.getPatchingPhase().getPhaseType() + " does not match matches. Returning false");
		return false;

	}

    /**
     * A non-empty location on the package wins. Otherwise the staging directory is looked up by
     * patch ID and then by the home owner; for example, stage /stage for owner oracle and patch
     * 123 on Unix gives /stage/123. PatchPlanInternalException is thrown when either lookup finds
     * no entry.
     */
    public static String getPatchLocationByOHOwner(PatchPackage patchPackage, OracleHome oh) {
    	PatchPackagesBag bag = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag();
    	if (patchPackage.getPatchLocation() == null || patchPackage.getPatchLocation().equals("")) {
    		Map<String, Map<String, String>> userPatchLocationMapForPatchID = bag.getUserPatchLocationMapForPatchID();
        	logger.info("Fetching patch location for patch "+ patchPackage.getPatchID());
    		if (userPatchLocationMapForPatchID.containsKey(patchPackage.getPatchID())) {
        		logger.info("Exist patch location Map for patch "+ patchPackage.getPatchID() + ". Now need to get patch stage location with user" + oh.getOwner());
        		Map<String, String> userPatchLocationMap = userPatchLocationMapForPatchID.get(patchPackage.getPatchID());
        		if (userPatchLocationMap.containsKey(oh.getOwner())) {
        			if (patchPackage instanceof Bundle) {
        				logger.info("Current patch is a Bundle patch need to check if it have a top lever dir");
	        			// check if there is any sub folder in order to see if we need to add sub folder after stageLoction as subdir can be used to narrow down the applicable patch.
	        			Bundle bundlePatch = (Bundle) patchPackage;
	        			// A slash in bundleXmlLoc means the bundle XML sits under a top-level
	        			// directory, which is named after the patch ID and is appended to the
	        			// stage path.
	        			if (bundlePatch.getBundleXmlLoc() != null && bundlePatch.getBundleXmlLoc().indexOf("/") != -1) {
	        				logger.info("this is a bundle patch with bundle xml "+ bundlePatch.getBundleXmlLoc());
	        				//this bundle patch hae bundle xml with style /OPATCH_LOC/top_lever/xml_file.xml
	        				return userPatchLocationMap.get(oh.getOwner())+getFileSeparator(oh)+patchPackage.getPatchID();
	        			} else {
	        				// it only have bundle.xml directly at the top level of the patch zip loaction
	        				return userPatchLocationMap.get(oh.getOwner());
	        			}
        			} else {
        				return userPatchLocationMap.get(oh.getOwner())+getFileSeparator(oh)+patchPackage.getPatchID();
        			}
        		}
        	} 
    		logger.info("userPatchLocationMapForPatchID is "+userPatchLocationMapForPatchID);
        	throw new PatchPlanInternalException("Can not find patchlocation for patch "+patchPackage.getPatchID()+ " for user "+oh.getOwner());
    	} else {
    		return patchPackage.getPatchLocation();
    	}
    }
    
    /**
     * Results from the three sources are concatenated in order: bundle sub-patches, then
     * engineered-system sub-patches, then generic patches. Each helper checks for duplicates only
     * within its own list.
     */
    public static  List<GenericPatch> getPatchesByOHOwnerForEM(OracleHome oh) {
    	assert oh!=null;
    	// The home type is mapped once to a target name, which every patch's applicable targets
    	// are then compared against without regard to case.
    	String target = PatchPlanner.getInstance().getOPlanIntgFactory().getApplicabilityTarget().valueof(oh.getHomeType());
    	List<GenericPatch> patches = new ArrayList<GenericPatch>();
    	patches.addAll(getApplicablePatchesFromBundlePatches(target, oh));
    	patches.addAll(getApplicablePatchesFromEsystemPatches(target, oh));
    	patches.addAll(getApplicablePatchesFromGenericPatches(target, oh));
    	StringBuffer patchLocations = new StringBuffer();
    	for(GenericPatch p:patches){
    		patchLocations.append(p.getPatchLocation());
    	}
    	return patches;
    }
    
    private static List<GenericPatch> getApplicablePatchesFromBundlePatches(String target, OracleHome oh) {
    	List<GenericPatch> patches = new ArrayList<GenericPatch>();
    	List<PatchBundle> bundlePatches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getBundlePatches();
    	for (PatchBundle bundlePatch : bundlePatches) {
    		for (GenericPatch p: bundlePatch.getSubPatches()) {
    			if (isPatchApplicableForTarget(p, target)) {
    				if (!patches.contains(p)) {
    					// A clone is modified instead of the bag's patch, so resolving the
    					// location for this home's owner leaves the shared patch bag untouched.
    					GenericPatch patch = clonePatch(p);
    					// When the bundle has no location of its own, the sub-patch location is
    					// appended to the owner-resolved bundle location with no separator added.
    					if (shouldReplacePatchLocation(bundlePatch)) {
    						patch.setPatchLocation(getPatchLocationByOHOwner(bundlePatch, oh) + p.getPatchLocation());
    					}
    					patches.add(patch);
    				}
    			}
    		}
    		
    	}
    	return patches;
    }
    
    private static List<GenericPatch> getApplicablePatchesFromEsystemPatches(String target, OracleHome oh) {
    	List<GenericPatch> patches = new ArrayList<GenericPatch>();
    	List<EngineeredSystemPatch> esysPatches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getEngineeredSystemPatches();
    	for (EngineeredSystemPatch esysPatch: esysPatches) {
    		for (GenericPatch p: esysPatch.getSubPatches()) {
    			if (isPatchApplicableForTarget(p, target)) {
    				if (!patches.contains(p)) {
    					GenericPatch patch = clonePatch(p);
    				
	    				// Same resolution as for bundles: the engineered-system patch's
	    				// owner-resolved location is prefixed to the sub-patch location.
	    				if (shouldReplacePatchLocation(esysPatch)) {
	    					patch.setPatchLocation(getPatchLocationByOHOwner(esysPatch, oh) + p.getPatchLocation());
	    				}
    					patches.add(patch);
    				}
    			}
    		}
    	}
    	return patches;
    }
    
    private static List<GenericPatch> getApplicablePatchesFromGenericPatches(String target, OracleHome oh) {
    	List<GenericPatch> patches = new ArrayList<GenericPatch>();
    	List<GenericPatch> genericPatches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getGenericPatches();
    	for (GenericPatch genericPatch: genericPatches) {
    		 if (isPatchApplicableForTarget(genericPatch, target)) {
    			 if (!patches.contains(genericPatch)) {
    				GenericPatch patch = clonePatch(genericPatch);
    				
 					if (shouldReplacePatchLocation(genericPatch)) {
 						// A generic patch has no parent, so its empty location is replaced
 						// outright by the owner-resolved one.
 						patch.setPatchLocation(getPatchLocationByOHOwner(genericPatch, oh));
 					}
    				patches.add(patch);
    			}
    		}
    	}
    	return patches;
    }
    
    /**
     * True when the package has no location of its own, either null or empty, so it must be
     * resolved per home owner.
     */
    private static boolean shouldReplacePatchLocation(PatchPackage patchPackage) {
    	if (patchPackage.getPatchLocation() == null || patchPackage.getPatchLocation().equals("")) {
			return true;
		}
    	return false;
    }
    
    /**
     * Only the location, patch tool, ID and applicable targets are carried over, plus the rollback
     * patch ID for composite patches; the concrete type is kept for OPatchSingleton and
     * CompositePatch, and any other subtype becomes a plain GenericPatch.
     */
    private static GenericPatch clonePatch(GenericPatch patch) {
    	GenericPatch clonePatch;
    	if (patch instanceof OPatchSingleton) {
    		clonePatch = new OPatchSingleton();
		} else if (patch instanceof CompositePatch) {
			clonePatch = new CompositePatch();
			((CompositePatch)clonePatch).setPatchIdOfRollbackPatch(((CompositePatch)patch).getPatchIdOfRollbackPatch());
		} else {
			clonePatch = new GenericPatch();
		}
    	clonePatch.setPatchLocation(patch.getPatchLocation());
		clonePatch.setPatchTool(patch.getPatchTool());
		clonePatch.setPatchID(patch.getPatchID());
		clonePatch.setApplicableTargets(patch.getApplicableTargets());
		return clonePatch;
    }
	
    private static boolean isPatchApplicableForTarget(GenericPatch patch, String target){
    	// Returns at the first target that matches without regard to case; a patch with no
    	// applicable targets is never applicable.
    	for (String at: patch.getApplicableTargets()) {
			if (target.equalsIgnoreCase(at)) {
				return true;
			}
		}
    	return false;
    }
}
