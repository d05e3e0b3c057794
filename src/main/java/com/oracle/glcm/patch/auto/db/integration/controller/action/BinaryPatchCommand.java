package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.EMtargetTypes;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DBInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatch.system.db.automation.jaxb.ActionType;

/**
 * This class is used to generate the execution steps for binary patching
 */
public class BinaryPatchCommand {
    /**
     * Session type codes for getSessionFileName; any value other than APPLY_ROLLBACK_SESSION is
     * treated as an analyze session.
     */
    public static final byte APPLY_ROLLBACK_SESSION = 0;
    public static final byte ANALYZE_SESSION = 1;
    protected final Logger _logger = Logger.getLogger(BinaryPatchCommand.class.getName());

    /**
     * 
     * @param patchTarget
     * @param goal
     * @param patchSession
     * @param sessionResultFile --> Apply/Rollback Session result file path
     * @return
     * @throws OPatchAutoException
     * This method return an ExecutionStep List (which includes command,user,host) for patching
     */
    public ArrayList<ExecutionStep> generateCommand(PatchTarget patchTarget,Goal goal,PatchSession patchSession,
                                                    String sessionResultFile) throws OPatchAutoException {
        ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
        String operation = patchSession.isRollback() ? OPatchAutoCommand.rollback.name() :
                                                      OPatchAutoCommand.apply.name();
        String patchParam = null;
        // Only a rollback with a patch id passes the id option; a rollback without an id falls
        // through and uses the temporary patch location, just as apply does.
        if(patchSession.isRollback() && patchSession.getPatchId() != null){
            patchParam = patchSession.getProductSupportManager().getOptions().getOption("id").getArg() + " " + patchSession.getPatchId();
        }else {
            patchParam = DBCommandParameters.TEMP_PATCH_LOC.getValue();
            //If patchbasedir is provided, pass it along with the temporary patch location
            if (isPatchBaseDir(patchSession)) {
                patchParam = patchSession.getProductSupportManager().getOptions().getOption("patch.base.directory").getArg() + " " + DBCommandParameters.TEMP_PATCH_LOC.getValue();
            }
        }
        // The trailing separator is stripped before File.separator and the script name are added,
        // while the -home argument gets the location exactly as given.
        String cmd =
        PatchPlanUtils.removeFileSeperatorAtEnd(patchTarget.getHome().getLocation()) + File.separator +
        DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " " + operation + " " + patchParam + " " +
        patchSession.getOptions().getOption("home").getArg() + " " +
        patchTarget.getHome().getLocation() + " " + "-target_type" + " " + getTargetType(patchTarget) + " " +
        "-binary";
        
        //pass the invPtrLoc to opatchauto
        String invPtrLoc = null;
        OPatchAutoOption invPtrOpt = patchSession.getProductSupportManager().getOptions().getOption("inventory.pointer.location");
        invPtrLoc = invPtrOpt.getValue();
        // The -invPtrLoc flag is added only when the option has a non-empty value.
        if (!StringUtil.isNullOrEmpty(invPtrLoc)) {
            cmd = cmd + " " + "-invPtrLoc" + " " + invPtrLoc;
        }
        
        // Computed once here because the analyze result file name below depends on the same target
        // info that getSessionFileName uses.
        String targetInfoToAppend=getTargetInfoToAppend(patchTarget);
        //update the analyze logic based on the goal
        if(goal.equals(InitPhase.Goal.init)){
            //specify the session result serial file to opatchauto
            cmd =
            cmd + " " + "-persistresult" + " " + sessionResultFile + " " +
            patchSession.getOptions().getOption("analyze").getArg()+" "+"-online";
        } else {
            // pass the analyze session result file, named after the target it was executed for
            String analyzeResultFile =getSessionFileName(patchTarget,ANALYZE_SESSION, targetInfoToAppend);
            cmd =
                    cmd + " " + "-persistresult" + " " + sessionResultFile + " " +
                    "-analyzedresult" + " " + analyzeResultFile;
        }
        //Checking for force conflict argument, if it is enabled add it to binary patching command
        if(patchSession.getProductSupportManager().getOptions().getOption("force.conflict").isSwitchEnabled()) {
          cmd += " " + patchSession.getProductSupportManager().getOptions().getOption("force.conflict").getArg();
        }
        _logger.fine("Command generated ::"+cmd);
        ExecutionStep executionStep = new ExecutionStep(new ActionType());
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        /*If it is not a static configuration then fetch oh owner from oraInst.loc
         * Otherwise assign present logged in user to the
         * ExecutionStep
         */
        String ohOwner = null;
		// For a non-static configuration the step runs as the owner of oraInst.loc under the home;
		// for a static one it runs as the user running this JVM.
		if (!DBPatchingHelper.isStaticConfiguration(patchSession.getOptions())) {
			ohOwner = OUIDriver.checkFileOwner(new File(patchTarget.getHome().getLocation(), "oraInst.loc"));
		} else {
			ohOwner = System.getProperty("user.name");
		}
        
        User user =new User();
        user.setValue(ohOwner);
        executionStep.setUser(user);
        Host host=new Host();
        // The same host string is used for both the display name and the name.
        host.setDisplayName(patchTarget.getHost().getHost());
        host.setName(patchTarget.getHost().getHost());
        executionStep.setHost(host);
        executionList.add(executionStep);
        return executionList;
    }
    
    /**
     * @param patchTarget
     * @param sessionType
     * @return
     * This method will return a session file path for both Apply/Rollback & analyze session
     */
    public String getSessionFileName(PatchTarget patchTarget,byte sessionType){
        String targetInfo=getTargetInfoToAppend(patchTarget);
        String sessionFile= getSessionFileName(patchTarget, sessionType, targetInfo);
        return sessionFile;
    }
    
    /**
     * @param patchTarget
     * @return
     * This method iterates the graph as per instance information from patchtarget.
     * And return string like 'catcdb1' to append session file name.
     */
    private String getTargetInfoToAppend(PatchTarget patchTarget) {
        // This stays null for any type other than SIHA, CRS, SIDB or RAC, and when no instance
        // matches the home and host.
        String targetInfoToAppend =null;
        // it's CRS or HAS type no need to iterate the graph
        if (DBProductTypes.PRODUCT_TYPE_SIHA.getValue().equals(patchTarget.getType()) ||
            DBProductTypes.PRODUCT_TYPE_CRS.getValue().equals(patchTarget.getType())) {
            // For SIHA and CRS the type string itself is the suffix, so no graph lookup is needed.
            targetInfoToAppend = patchTarget.getType();
        } else if (DBProductTypes.PRODUCT_TYPE_SIDB.getValue().equals(patchTarget.getType()) ||
                   DBProductTypes.PRODUCT_TYPE_RAC.getValue().equals(patchTarget.getType())) {

            //Fetching ConfigGraph from PatchPlanner instance to find the instance for current patchtarget
            ConfigGraph configGraph = PatchPlanner.getInstance().getConfigGraph();
            String act_on =
                DBProductTypes.PRODUCT_TYPE_SIDB.getValue().equals(patchTarget.getType()) ?
                "SIDatabase" : "RACDBInstance";
            Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(act_on);
            List<? extends AbstractBaseTarget> targets =
                configGraph.getSystemInstance().getTargetsOfType(type);
            for (AbstractBaseTarget target : targets) {
                // Only DBInstance targets are considered; others of the requested type are
                // skipped.
                if (target instanceof DBInstance) {
                    OracleHome oh = ((DBInstance) target).getRuns_from();
                    //  find the instance based on home, host information
                    if (oh.getPath().equals(patchTarget.getHome().getLocation()) &&
                        ((DBInstance) target).getHost().getHostName().equals(patchTarget.getHost().getHost())) {
                        // if oracle home and host is matching means we found Instance for the patch target
                        targetInfoToAppend = ((DBInstance) target).getInstanceName();
                        // The first matching instance wins.
                        break;
                    }
                }
            }
        }
        return targetInfoToAppend;
    }

	/**
	 * @param target
	 * @return
	 * Method to get targetType for binary patching of target
	 */
    private String getTargetType(PatchTarget target) {
          String currentType = target.getType();
          String targetType = null;
          // Returns null for any product type not listed.
          if (DBProductTypes.PRODUCT_TYPE_CRS.getValue().equals(currentType))
              targetType = EMtargetTypes.cluster.toString();
          else if(DBProductTypes.PRODUCT_TYPE_RAC.getValue().equals(currentType))
              targetType = EMtargetTypes.rac_database.toString();
          else if(DBProductTypes.PRODUCT_TYPE_SIHA.getValue().equals(currentType))
              targetType = EMtargetTypes.has.toString();
          else if(DBProductTypes.PRODUCT_TYPE_SIDB.getValue().equals(currentType))
              targetType = EMtargetTypes.oracle_database.toString();
          return targetType;
      }
    
    /**
     * @param patchTarget
     * @param sessionType
     * @param targetInfoToAppend
     * @return
     * This method based on few conditaions,returns the session file string
     */
    private String getSessionFileName(PatchTarget patchTarget, byte sessionType,
                                      String targetInfoToAppend) {
        String sessionResultFile="sessionresult.ser";

        // Without target info the result is the bare name sessionresult.ser, with no session info
        // directory.
        if (targetInfoToAppend != null) {
            String sessionInfoDir =
                PatchPlanUtils.removeFileSeperatorAtEnd(patchTarget.getHome().getLocation()) +
                DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
            // The apply/rollback name joins host and target info directly, while the analyze name
            // puts an underscore between them. For host node1 and instance orcl1 this gives
            // sessionresult_node1orcl1.ser and sessionresult_analyze_node1_orcl1.ser.
            if (sessionType == APPLY_ROLLBACK_SESSION) {
                sessionResultFile =
                        sessionInfoDir + "sessionresult_" + patchTarget.getHost().getHost() + targetInfoToAppend + ".ser";
            } else {
                sessionResultFile =
                        sessionInfoDir + "sessionresult_analyze_" + patchTarget.getHost().getHost() + "_" + targetInfoToAppend +
                        ".ser";
            }
        }
        return sessionResultFile;
    }
    
    /**
     * @param session
     * @return
     * This method returns true if patchbasedirectory option is provided.
     * Else return false.
     */
    private boolean isPatchBaseDir(PatchSession session){
        boolean isPatchbaseDir =false;
        if(!StringUtil.isNullOrEmpty(session.getPatchBaseDirectory())){
            isPatchbaseDir = true;
        }
        return isPatchbaseDir;
    }
}
