/*
 * Drives one opatchauto apply, analyze or rollback run against a sharded-database Oracle home,
 * from building the command line through running it to turning its console output into a result
 * and summary text. execute picks the cluster path (createOhSteps) or the subclass path
 * (createSteps), then hands the command to the subclass's executeSteps, which can use
 * executeAndCollectOutput and the output parsers here. The parsers find failure reasons and log
 * file names by searching the console text for localized marker strings. Before a remote run,
 * prepareRemoteActionExecutionHost fills the executor container with the patch, wallet, OCM
 * response file and home parameters. The fields helper, oracleHomeLoc and patchZipLocation carry
 * state between these methods.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action.sdb;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.topology.DBHomeImpl;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.helper.SDBPatchActionHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.ShardDBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *<pre>
 *This class executes the opatchauto apply/analyze/rollback command
 *for the given Oracle home and do all the necessary operations like 
 *creating the steps, executing the command and returning the result.
 * </pre>
 */

public abstract class SDBCommonPatchAction extends CommonPatchAction
{
  /**
   * Passes the lifecycle goals this action serves to the base action unchanged.
   */
  public SDBCommonPatchAction(Goal... goals)
  {
      super(goals);
  }

  /**
   * Helper shared by all methods; most of them replace it with a fresh instance before use, so it
   * carries no state between calls that can be relied on.
   */
  protected SDBPatchActionHelper helper = null;
  /**
   * Set from the first patch target in prepareRemoteActionExecutionHost and read by
   * getDBTmpLocation, so it stays empty until that method has run.
   */
  protected String oracleHomeLoc = ""; // oracle home location of the patch target
  /**
   * Written by getDBTmpLocation and read by copyPatchToContainer; prepareRemoteActionExecutionHost
   * calls getDBTmpLocation first so the path is ready before the copy step reads it.
   */
  protected String patchZipLocation = "";
  
  /**<pre>
   * Creates and excutes the opatch utomation steps necessary for the 
   * given Oracle home and returns the result.
   *</pre>
   *
   * @param patchTarget  the given patch target
   *
   * @return the result of executing the action
   */  
    public final PatchActionResult execute(PatchTarget patchTarget)
    {
        // Starts as a default result, so a target with no generated step and no exception returns
        // this untouched result.
        PatchActionResult patchActionResult = new PatchActionResult(); 
        String generatedStep = null; 
        // The product type string decides both how the command is built and whether it runs in
        // cluster mode.
        String type = patchTarget.getProductType().getType();
        boolean isCluster = false;
        
        helper = new SDBPatchActionHelper();     
         
        // Only the SIHA and CRS shard types count as cluster; primary, standby, database and OGG
        // database targets take the subclass path.
        if ( type.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())||
             type.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue()))
        {
            isCluster  = true;     
        }        
             
         //create the opatch automation steps       
        try 
        {
            if (isCluster)
            { 
                // Cluster targets use the shared builder here, which reads the SDB parent session
                // id file and skips the single-instance topology option.
                generatedStep = createOhSteps(patchTarget, true);
            }
            else
            {
                // Non-cluster targets delegate command building to the subclass.
                generatedStep = createSteps(patchTarget);  
            }      
        } 
        catch (Exception e)
        {                                 
            _logger.warning("Exception while generating step: " + e.getMessage());            
            // The failure result built here is what the method returns, because generatedStep
            // stays null and the execution block below is skipped.
            patchActionResult = new PatchActionResult(e);                         
            
            _logger.throwing("Detailed Execption while generating steps : " , e.getMessage(), e);
            
            StringBuilder builder = new StringBuilder();
            List<String> details = new ArrayList<String>();
            // The helper formats the exception text into the per-target failure summary that
            // becomes the result's only detail line.
            builder = helper.makeFailureOutput(patchTarget, patchActionResult.getException().toString(), getPatchSession());          
            
            details.add(builder.toString());
            patchActionResult.setDetails(details);
            patchActionResult.isFailure();
        }                
         
        //executed generated step
        if(generatedStep!= null && !generatedStep.isEmpty())
        {     
            try 
            {         
                // Repeats the cluster test so executeSteps gets the same cluster flag the command
                // was built with.
                if (type.equals(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue())||
                    type.equals(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue()))
                {                
                    patchActionResult = executeSteps(generatedStep, patchTarget, true);  
                }   
                else
                {
                    patchActionResult = executeSteps(generatedStep, patchTarget, false);        
                }                          
            } 
            catch (OPatchAutoException e)
            {                                      
                _logger.warning("Execption in execute steps : " + e.getMessage());
                // Only OPatchAutoException is caught here; any other runtime exception from
                // executeSteps leaves this method.
                patchActionResult = new PatchActionResult(e);                         
                
                _logger.throwing("Detailed Execption in execute steps : " , e.getMessage(), e);
                
                StringBuilder builder = new StringBuilder();
                List<String> details = new ArrayList<String>();
                builder = helper.makeFailureOutput(patchTarget, patchActionResult.getException().toString(), getPatchSession());          
                
                details.add(builder.toString());
                patchActionResult.setDetails(details);
                patchActionResult.isFailure();
            }  
        }
        else 
        {              
            _logger.info("No steps found on "+ patchTarget.getHost());
            // Reports the localized no-step message to the user as well as logging it.
            Reporting.report(OPatchAutoHelper.getLocalizedString("PatchAction.no.step.execution") );
        }
        
        return patchActionResult;
    } 
    
    /**
     * Execute the generated steps and collect the output from the command execution.
     * 
     * @param executionStep opatchauto command that need to execute
     * @param patchTarget Oracle home
     * @param isCluster true if it's a cluster configuration else false
     * @param isSdbAction true for "sdb" actions and false for rest of "other" actions
     * 
     * @return the result of the command execution
     */
    protected PatchActionResult executeAndCollectOutput(String executionStep, PatchTarget patchTarget, 
                                                                       boolean isCluster, boolean isSdbAction)
    {      
          // Runs one command through the subclass's executeScript and maps its status to a success
          // or failure result whose details hold one summary string.
          ExecutionResult.CommandExecutionResult result = null;
          PatchActionResult patchActionResult = null;  
          
          List<String> details = new ArrayList<String>();
          StringBuilder builder = new StringBuilder();  
    
          helper = new SDBPatchActionHelper();
          
          try
          {
              // Set only when the console output mentions datapatch and the helper judges that
              // datapatch failure to be a warning.
              boolean isWarning = false;
              result = executeScript(patchTarget, executionStep, isCluster);             
             
              if (result != null)   // check result for error and detect failure
              {                               
                  // The datapatch check runs before the status test so a datapatch-only problem
                  // can turn a failed status into success below.
                  if(result.getMessage().indexOf("datapatch") != -1) 
                  {
                      isWarning = helper.checkDataPatchFailure(result.getMessage());
                  } 
                 
                  _logger.finest("result status : " + result.getStatus());
                  _logger.finest("result message : " + result.getMessage() + " result message end : ");
                  _logger.finest("result error message : " + result.getErrorMessage()+ " result error message end : ");
                  
                  // SUCCESS keeps the raw console message as the detail text.
                  if (result.getStatus().equals(ExecutionResult.ExecutionStatus.SUCCESS))
                  {
                      patchActionResult = new PatchActionResult(PatchActionStatus.success);
                  
                      builder.append(result.getMessage());
                    
                      patchActionResult.isSuccess();
                  }
                  // a warning status or a datapatch warning is treated as success
                  else if (result.getStatus().equals(ExecutionResult.ExecutionStatus.WARNING)|| isWarning)
                  {                  
                      patchActionResult = new PatchActionResult(PatchActionStatus.success);
                      
                      builder.append(result.getMessage());  
                      
                      patchActionResult.isSuccess();
                  } 
                  else 
                  {               
                      patchActionResult = new PatchActionResult(PatchActionStatus.failure);
                      
                      // With blank standard output the error stream is the only clue, so it goes
                      // to the generic failure formatter; otherwise the output is parsed for a
                      // reason.
                      if (StringUtil.isNullOrEmpty(result.getMessage().trim()))
                      {
                          builder.append(helper.makeFailureOutput(patchTarget, result.getErrorMessage(), getPatchSession()));          
                      }
                      else
                      {                          
                          builder.append(processCommandFailure(patchTarget, result.getMessage()));                        
                      }                      
                      patchActionResult.isFailure();
                  }                              
              }    
              // The builder holds exactly one entry, so details always has one element on this
              // path.
              details.add(builder.toString());
              patchActionResult.setDetails(details);                
          } 
          catch(OPatchAutoException e) 
          {              
              _logger.warning("Exception while executing step : " + e.getMessage());        
              patchActionResult = new PatchActionResult(e); 
              
              _logger.throwing("Detailed Execption while executing steps : " , e.getMessage(), e);  
              
              // On exception the failure summary is built from the exception's text rather than
              // command output.
              builder = helper.makeFailureOutput(patchTarget, patchActionResult.getException().toString(), getPatchSession());                        
              
              details.add(builder.toString());                 
              patchActionResult.setDetails(details);
              patchActionResult.isFailure();                            
          }          
          
          return patchActionResult;       
      }
    
    /**
     * Process the generated steps and writes the output to the summary file.
     * 
     * @param summaryCreator Instance of DBPatchingSummaryCreator 
     * @param target  patch target
     * @param outputMsg  output string generated after executing which use for writing to the summary report
     * @param issdb  determines whether it is called for sdb or not
     * @return the summary output
     * @throws OPatchAutoException
     */
    protected StringBuilder processOHCommandOutput(DBPatchingSummaryCreator summaryCreator, PatchTarget target
                                                                          ,  String outputMsg, boolean issdb) throws OPatchAutoException
    {             
        // Builds the per-home summary text from opatchauto console output: subheader, any failure
        // block, summary-report or no-patch text, and the log file line.
        helper = new SDBPatchActionHelper();
        
        // The helper pulls the session log file path out of the console text; a null result just
        // omits the log line at the end.
        String logFile = helper.getLogFileFrmConsole(outputMsg);        
                
        StringBuilder outputBuff = new StringBuilder();          
        
        outputBuff.append(helper.getSummarySubHeader(target, issdb));
         
        // Either the opatchauto-failed marker or the failure-summary marker triggers the detailed
        // failure block; both may be absent on success.
        if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message"))!= -1 || 
            outputMsg.lastIndexOf( getLocalizedString("PatchAction.failure.summary.message")) != -1)
        {
            outputBuff.append(processCommandFailure(target, outputMsg));                      
        }
        
        // "Home:" in the output means per-home results are present, so the helper writes them into
        // the report named "patchingsummary" and into outputBuff.
        if (outputMsg.lastIndexOf("Home:") != -1)
        {
             // Populate Patching summary report with successes and failures.
             String summaryFileName = "patchingsummary";
             helper.populateSummary(summaryCreator, target, outputBuff, summaryFileName);
        }
        else if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.successful.message")) != -1 &&
                 outputMsg.indexOf(getLocalizedString("PatchAction.no.step.execution.message")) != -1)
        {
            if(getPatchSession().isAnalyze())
            {
                outputBuff.append(getLocalizedString("PatchAction.no.patch.analyze.message"));
            }
            else if(getPatchSession().isRollback())
            {
                outputBuff.append(getLocalizedString("PatchAction.no.patch.rollback.message"));
            }
            else
            {
                outputBuff.append(getLocalizedString("PatchAction.no.patch.apply.message"));
            }          
        }    
        
        String fileMsg = "";
        
        if (logFile != null)
        { 
            // The host shown is the target's host name, unlike processCommandFailure, which can
            // use a host name parsed from the output.
            fileMsg = "\n" + getLocalizedString("PatchAction.log.summary.host", target.getHost().getHost(),logFile);  
        }
        
        outputBuff.append(fileMsg) ;             
        
        return outputBuff;          
    }  
    
    /**
     * Finds the reason for the failure and creates the failure summary output
     * 
     * @param target patch target
     * @param outputMsg string which is used for finding the reason for the failure
     * @return  the failure summary output
     */
    protected StringBuilder processCommandFailure(PatchTarget target, String outputMsg)
    {
        // Builds a failure block of target summary, status line, reason line and log file line
        // from raw console output.
        StringBuilder finalResult = new StringBuilder();         
        
        helper = new SDBPatchActionHelper();
        
        String logFile = helper.getLogFileFrmConsole(outputMsg);      
        
        boolean isremote  = false;    
        String hostname = null;
        
        // Cast is required because remote detection and the host name come from the DB-specific
        // home type.
        DBHomeImpl homeImpl = (DBHomeImpl)target.getHome();
        
        try
        {
            // A failed remote check is only logged; isremote stays false and the local host name
            // is used for the log line.
            isremote = homeImpl.getHost().isRemote();
        }
        catch(OPatchAutoException e) 
        {
            _logger.warning("Exception while trying to identify whether remote host: " + e.getMessage()); 
        }
        
        // When the patch-failure marker is present, outputMsg is cut to start there, and every
        // reason search below then works on that shortened text.
        if(outputMsg!= null && outputMsg.indexOf(getLocalizedString("PatchAction.patch.failure.message")) != -1)
        {
          int failureIndex = outputMsg.indexOf(getLocalizedString("PatchAction.patch.failure.message"));
          outputMsg = outputMsg.substring(failureIndex).trim(); 
            
          if (outputMsg.indexOf("host:") != -1)
          { 
            int hostindex = outputMsg.indexOf("host:");
            // Skips one character past "host:" and then takes the text after the next colon up to
            // the first dot. Example: "host: node1.example.com" becomes "ost: node1.example.com",
            // and the next step yields "node1".
            outputMsg = outputMsg.substring(hostindex+1).trim();
              
            if (outputMsg.indexOf(":")!= -1)                 
            {              
              int index = outputMsg.indexOf(":");
              // The host name ends at the first dot after the colon, so only the short host name
              // is kept.
              hostname = outputMsg.substring(index +1,outputMsg.indexOf(".")).trim();                             
            }
          }
        }   
        
        // adding the summary information to final output                  
        finalResult.append(helper.createTargetSummary(target, hostname));      
        // Status wording follows the session mode, with analyze checked before rollback and apply
        // as the default.
        finalResult.append("\nstatus : ");      
        
        //for analyze or rollback failure        
        if(getPatchSession().isAnalyze())
        {
            finalResult.append(getLocalizedString("PatchAction.log.failure.analyze.summary"));
        }
        else if(getPatchSession().isRollback())
        {
            finalResult.append(getLocalizedString("PatchAction.log.failure.rollback.summary"));
        }
        else
        {
            finalResult.append(getLocalizedString("PatchAction.log.failure.apply.summary"));
        }
        
        // The reason comes from the first marker branch below that matches; a matching branch
        // whose inner markers are missing appends nothing, leaving the reason empty.
        finalResult.append("\nreason : ");              
        
        if(outputMsg!= null && outputMsg.indexOf(getLocalizedString("PatchAction.command.failure.message")) != -1)
        {
          int failureIndex = outputMsg.indexOf(getLocalizedString("PatchAction.command.failure.message"));
          // Keeps the text after the first colon that follows the command-failure marker, then
          // cuts it at the fix-advice marker or, failing that, at the opatchauto marker.
          outputMsg = outputMsg.substring(failureIndex).trim(); 
            
          if(outputMsg.indexOf(":") !=-1)
          {
             int index = outputMsg.indexOf(":");
             outputMsg = outputMsg.substring(index+1).trim();                                                     
              
             if(outputMsg.indexOf(getLocalizedString("PatchAction.after.failure.fix.message")) != -1)
             {
                int finalIndex = outputMsg.indexOf(getLocalizedString("PatchAction.after.failure.fix.message"));
                outputMsg = outputMsg.substring(0,finalIndex).trim(); 
                finalResult.append(outputMsg);
             }
             else if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message"))!= -1)
             {
                int finalIndex = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message")); 
                outputMsg = outputMsg.substring(0,finalIndex).trim();                                            
                finalResult.append(outputMsg.trim());
             } 
          }           
        }         
        else if(outputMsg!= null && outputMsg.indexOf(getLocalizedString("PatchAction.failure.summary.message")) != -1)
        {
          int failureIndex = outputMsg.indexOf(getLocalizedString("PatchAction.failure.summary.message"));
          // Failure-summary form: takes the text after the colon up to the first opatchauto
          // marker.
          outputMsg = outputMsg.substring(failureIndex).trim();           
          
          if(outputMsg.indexOf(":") !=-1)
          {
              int index = outputMsg.indexOf(":");
              outputMsg = outputMsg.substring(index+1).trim();        
              
              if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message"))!= -1)
              {
                  int finalIndex = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message")); 
                  outputMsg = outputMsg.substring(0,finalIndex).trim();                                            
                  finalResult.append(outputMsg.trim());
              }
          }          
        } 
        else if(outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.bootstrap.failed.message"))!= -1)
        {
          // Bootstrap failure: the useful text is everything before the marker, so the part from
          // the marker on is dropped.
          int index =  outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.bootstrap.failed.message")); 
          outputMsg = outputMsg.substring(0,index).trim();                                            
          finalResult.append("\n"+outputMsg.trim());
        }        
        else if(outputMsg.lastIndexOf( getLocalizedString("PatchAction.opatchauto.failed.message"))!= -1) 
        {  
            // Within an opatchauto-failed output, an exception marker wins and only the line that
            // starts at it is kept.
            if(outputMsg.lastIndexOf( getLocalizedString("PatchAction.exception.message"))!= -1)   
            {
                int index = outputMsg.indexOf(getLocalizedString("PatchAction.exception.message"));
                outputMsg = outputMsg.substring(index).trim();
                 
                if (outputMsg.indexOf(getLocalizedString("\n"))!=-1)
                {                 
                    // The key passed is a newline, not a resource name, and the returned value is
                    // used as the line-end separator.
                    outputMsg = outputMsg.substring(0,outputMsg.indexOf(getLocalizedString("\n"))).trim();   
                    finalResult.append(outputMsg.trim());
                }  
            }
            else if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.summary.message")) !=-1 )
            {                                                               
                 int index = outputMsg.indexOf(getLocalizedString("PatchAction.summary.message"));
                 // Summary form: drops the summary heading line, then keeps the text up to the
                 // last opatchauto-failed marker.
                 outputMsg = outputMsg.substring(index).trim();
                  
                 if (outputMsg.lastIndexOf("\n")!=-1)
                 {                                                                  
                     int lineindex = outputMsg.indexOf("\n");
                     outputMsg = outputMsg.substring(lineindex).trim();                     
                     
                     if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message"))!=-1)
                     {                         
                        outputMsg = outputMsg.substring(0,outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.failed.message"))).trim();
                        finalResult.append(outputMsg.trim());   
                     }                  
                 }                                   
             }
         } 
         else if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.failures.message"))!=-1)
         {
             // Failures-list form: keeps the text after the first colon up to a "-----" divider
             // line.
             int index = outputMsg.indexOf(getLocalizedString("PatchAction.failures.message"));
             outputMsg = outputMsg.substring(index).trim();
             
             if (outputMsg.lastIndexOf(":")!=-1)
             {            
                 int lineindex = outputMsg.indexOf(":");
                 outputMsg = outputMsg.substring(lineindex+1).trim();
                 
                 if (outputMsg.indexOf("-----")!=-1 )
                 {
                    outputMsg = outputMsg.substring(0,outputMsg.indexOf("-----")).trim();
                    finalResult.append(outputMsg.trim());
                 }
             }
         }
         else if (outputMsg.lastIndexOf(getLocalizedString("PatchAction.opatchauto.message"))!=-1)
         { 
            //for any other failures   
             int index = outputMsg.indexOf(getLocalizedString("PatchAction.opatchauto.message"));
             // Fallback for other failures: keeps the first line after the colon that follows the
             // opatchauto marker.
             outputMsg = outputMsg.substring(index).trim();
              
             if (outputMsg.indexOf(":")!=-1)            
             {
                 int colonIndex = outputMsg.indexOf(":");
                 outputMsg = outputMsg.substring(colonIndex+1).trim();
                 
                 if (outputMsg.indexOf("\n")!= -1)
                 {
                    int finalIndex = outputMsg.indexOf("\n");
                    
                    outputMsg = outputMsg.substring(0,finalIndex).trim();
                    finalResult.append(outputMsg.trim());
                 }
             }            
          }                                  
          
          finalResult.append("\n");
          
          String fileMsg = ""; 
          
          // The log line names the host parsed from the output for a remote home and the home's
          // own host otherwise; with no log file found, no line is added.
          if( logFile != null )
          {
              if (isremote)
              {
                  fileMsg = "\n" + getLocalizedString("PatchAction.log.summary.host", hostname, logFile);
              }
              else
              {
                  fileMsg = "\n" + getLocalizedString("PatchAction.log.summary.host",homeImpl.getHost().getHost(), logFile);                  
              }             
          } 
        
          finalResult.append(fileMsg);
          
          finalResult.append("\n"); 
          
          return finalResult;             
    }  
    
    /**
     * Resolves a resource key and formats it with the given arguments through the shared localized
     * message lookup.
     */
    protected String getLocalizedString(String name, Object... messageFormatting)
    {
        return OPatchAutoHelper.getLocalizedString(name, messageFormatting);
    } 
    
    /**
     * Executes the generated steps; implemented by subclasses.
     * @param executionStep  opatchauto command which that need to executed
     * @param patchTarget patch target
     * @param isCluster if cluster returns true else false
     * @return the result of executing the steps
     * @throws OPatchAutoException
     */
    
    protected abstract PatchActionResult executeSteps(String executionStep,PatchTarget patchTarget
                                                         , boolean isCluster) throws OPatchAutoException;
    /**
     * Executes the given command on the target; implemented by subclasses.
     * @param patchTarget patch target
     * @param executionStep opatchauto command which that need to executed
     * @param isCluster if cluster returns true else false
     * @return  an instance of CommandExecutionResult
     * @throws OPatchAutoException
     */
    protected abstract ExecutionResult.CommandExecutionResult executeScript(PatchTarget patchTarget,
                                                                        String executionStep, boolean isCluster) throws OPatchAutoException;
    /**
     * Creates the opatchauto command based on the given information 
     * @param patchTarget  patch target 
     * @param isCluster if cluster returns true else false
     * @return the opatchauto command
     * @throws OPatchAutoException
     */
    protected String createOhSteps(PatchTarget patchTarget, boolean isCluster) throws OPatchAutoException{
        
        // Builds the full opatchauto command for a home; for a resumed session with an earlier
        // failure it returns a resume command at once.
        String cmd = "";
        
        String oh = patchTarget.getHome().getLocation();
              
        // If request is to resume, then check if previous session has failed action(s);
        // if failure is found, then construct and return the resume command
        if (getPatchSession().getCommand().isResumed()) 
        {
            // Looks up how this same action ended for this target and goal in the earlier session.
            PatchActionStatus status = getPatchSession().getPatchTracking().
                                           getPreviousActionExecutionStatus(this, patchTarget, getCurrentGoal());
            
            // Only a failed earlier action gets a resume command; any other status falls through
            // to a fresh command.
            if (status.equals(PatchActionStatus.failure)) 
            {            
                // Shape is "<home>/<script> resume -parentid <sessionId>", so the resumed run
                // attaches to the tracked session.
                cmd = oh + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " " +   OPatchAutoCommand.resume +" -parentid " + getPatchSession().getPatchTracking().getSessionId();                                
                
                _logger.finer("WARNING: This resume command must not be executed manually in the command line : " + cmd);
                return cmd;
            }
        }     
        
        // Analyze leaves operation empty because neither isApply nor isRollback holds; the analyze
        // flag is added later by getInitialCommand.
        String operation = "";
        
        if (getPatchSession().getCommand().isApply())
        {
            operation = "apply";                           
        } 
        else if (getPatchSession().getCommand().isRollback())
        {
            operation = "rollback";                     
        } 
        
        // for apply , analyze and rollback
        cmd = cmd + getInitialCommand(patchTarget, operation);
        
        helper = new SDBPatchActionHelper();
        
        // to add the parent session id
        if (isCluster)
        {
            // The parent session id comes from a different file for cluster and non-cluster
            // targets, so the child run links to the matching parent session.
            cmd = cmd + " -parentid " + helper.readParentSessionId("parentSDBSessionInfoFile.txt");                      
        }
        else
        {
            cmd += " -parentid " + helper.readParentSessionId("parentDGOGGSessionInfoFile.txt");                      
        } 

        // to add the oracle home location
        String ohKey = getPatchSession().getProductSupportManager().getOptions().getOption("home").getArg(); 
        cmd += " " + ohKey + " " + oh;        
              
        // to add the SIDB topology file if it is SIDB_only
        if (!isCluster)
        {
           // Only non-cluster targets are checked for the single-instance topology type.
           DBHomeImpl homeImpl = (DBHomeImpl)patchTarget.getHome();
           
           String dbName = homeImpl.getTargetName();
           String dbType = homeImpl.getTargetType();           
           
           String localInstanceDir =OPatchAutoHelper.getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_INSTANCE;
           
           String topologyKey = getPatchSession().getProductSupportManager().getOptions().getOption("topology").getArg();             
        
           String topologyFile = "";           
            
           if (!StringUtil.isNullOrEmpty( dbType) && dbType.equalsIgnoreCase("sidb_only"))
           {             
               // Example: database name "orcl" gives the topology file "<opatchauto home><instance
               // dir>opatch_sidb_orcl_config.xml", added with the topology flag and -sidbonly.
               topologyFile = topologyKey + " " + localInstanceDir + "opatch_sidb_" + dbName + "_config.xml ";                              
               cmd = cmd + " " + topologyFile + " " + " -sidbonly ";                 
           } 
        }    
        
        DBHomeImpl home = (DBHomeImpl) patchTarget.getHome();
        
        // When the home owner differs from the connecting user, the command is wrapped to run as
        // the owner, using the credential wallet.
        if(!home.getOwner().equals(patchTarget.getHost().getUsername())) 
        {
            // Pass off to runAsOwner
            File walletFile = getPatchSession().getCredentialManager().getWalletLocation();
            cmd = PatchActionUtil.runAsOwner(cmd, patchTarget, home.getOwner(), walletFile);                                 
        }
       
        //special case added for removing passwords from the logs
        String sudoString = "sudo -S -u " ;
        
        // The logged text starts at the sudo prefix, so whatever the wrapper placed before it is
        // left out of the log.
        if(cmd.contains(sudoString))
        {
           _logger.finer("WARNING: This command must not be executed manually in the command line : " + cmd.substring(cmd.indexOf(sudoString)));
        }
        else
        {
            _logger.finer("WARNING: This command must not be executed manually in the command line : " + cmd);
        }
        
        return cmd;     
    }
    
    /**
     * Returns true becaue analyze is supported for sdb actions.
     */
    
    public boolean isAnalyzeSupported()
    {
        // Subclasses inherit this, so analyze requests reach every action built on this class.
        return true;
    }
    
    /**
     * Returns true becaue rollback is supported for sdb actions.
     */    
    public boolean isRollbackSupported()
    {
        return true;
    }
    
    
    /**
     * @return a set of product types for Database.
     */   
    public Set<String> getSupportedProductTypes()
    {
        // A fresh set is built on each call, listing all six shard product types this action
        // handles.
        HashSet<String> targetList = new HashSet<String>();
        targetList.add(ShardDBProductTypes.PRODUCT_TYPE_PRIMARY.getValue());
        targetList.add(ShardDBProductTypes.PRODUCT_TYPE_STANDBY.getValue());
        targetList.add(ShardDBProductTypes.PRODUCT_TYPE_SIHA_SDB.getValue());
        targetList.add(ShardDBProductTypes.PRODUCT_TYPE_CRS_SDB.getValue());
        targetList.add(ShardDBProductTypes.PRODUCT_TYPE_DATABASE.getValue());
        targetList.add(ShardDBProductTypes.PRODUCT_TYPE_OGG_DATABASE.getValue());
        
        return targetList;
    }  
    
    /**
     * Abstract method. It has to be overridden by derived classes.
     *
     * @param patchTarget  the given patch target
     *
     * @return opatch automation steps
     * @throws OPatchAutoException
     */   
    protected abstract String createSteps(PatchTarget patchTarget) throws OPatchAutoException;
           
        
    /**
     * Prepare Remote Action Execution Host
     */
    @Override
    public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler
                                                 , PatchActionExecutorContainer container) throws RemoteConnectionException
                                                                                                  , PatchActionException 
    {        
        // Uses only the first target in the container; the home location must be stored before
        // getDBTmpLocation reads it.
        oracleHomeLoc = ((PatchTarget)container.getPatchTargets().iterator().next()).getHome().getLocation();
        // The planner's Operation property, not the session command, decides below whether the OCM
        // response file is sent.
        String op = PatchPlanner.getInstance().getOPlanEnv().getProperty("Operation");
        DBHomeImpl homeImpl = (DBHomeImpl)((PatchTarget)container.getPatchTargets().iterator().next()).getHome();        
        String dbName = homeImpl.getTargetName();
        
        // The database name is passed only when the home has one.
        if (null != dbName)
        {
            container.addPatchActionParameter(DBProductParameterConstants.DATABASE_KEY.getValue(), dbName);
        }
        
        // Must run before copyPatchToContainer, because it sets patchZipLocation, which the copy
        // step reads.
        String dbTmpLocation = getDBTmpLocation();
        
        // Rollback by patch id sends only the id; every other case sends the patch location
        // parameters.
        if(getPatchSession().isRollback() && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession()))
        {
            container.addPatchActionParameter("id", getPatchSession().getPatchId());            
        }
        else
        {
            copyPatchToContainer(handler,container);            
        }
        
        writeWalletToContainer(container, dbTmpLocation);
        
        // The OCM response file goes only to a real apply, not to an analyze.
        if (op.equalsIgnoreCase(OPatchAutoCommand.apply.name()) && !getPatchSession().isAnalyze()) 
        {
           writeOCMRFToContainer(container, dbTmpLocation);            
        }  
        
        // Pass the patch file location and GI home to the container.
        String patchWithFiles = System.getProperty("OPatchauto.PATCH_WITH_FILES_FROM_LOC");         
        // Passed even when the system property is unset, unlike the GI home below, which is added
        // only when non-blank.
        container.addPatchActionParameter(DBProductParameterConstants.PATCH_WITH_FILES_FROM_LOC.getValue(), patchWithFiles);
        
        String giHomePath = System.getProperty("OPatchauto.GI_HOME_PATH");
        
        if (!StringUtil.isNullOrEmpty(giHomePath, true))
        {
            container.addPatchActionParameter(DBProductParameterConstants.GRID_HOME.getValue(), giHomePath);
        }
        
        // Always marks the grid home as skipped for these actions.
        container.addPatchActionParameter(DBProductParameterConstants.SKIP_GRID_HOME.getValue(), true);        
    }    
    
    /**
     * Works out the remote temp directory; on the non-rollback-by-id path it also records
     * patchZipLocation as a side effect.
     */
    protected String getDBTmpLocation() 
    { 
        String dbTmpLocation = null;
                
        if (getPatchSession().isRollback() && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())) 
        {
            // Rollback by id has no patch zip, so the temp directory sits directly under the
            // Oracle home.
            dbTmpLocation = oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP;
        }
        else 
        {
            String zipLoc = System.getProperty("patch.zip.location");
            // The zip file name is the last "/"-separated segment. Example: "/stage/p123.zip"
            // gives "p123.zip", placed under the home's session-info directory.
            String[] pathsplit = zipLoc.split("/"); 
            String patchName = pathsplit[pathsplit.length - 1];            
           
            patchZipLocation = oracleHomeLoc + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO + patchName ;        
            
            File localPatchLocationFile = new File(patchZipLocation);  
            
            // The temp directory is taken from the grandparent of that zip path, with the temp-dir
            // constant appended.
            dbTmpLocation = localPatchLocationFile.getParentFile().getParent() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_DIR;
        }
        return dbTmpLocation;
    }
    
    /**
     * Adds the patch zip location and the remote patch location to the container.
     *
     * @param handler remote connection handler
     * @param patchActionExecutorContainer container receiving the parameters
     * @throws PatchActionException
     * @throws RemoteConnectionException
     */    
    private void copyPatchToContainer(RemoteConnectionHandler handler,
                                      PatchActionExecutorContainer patchActionExecutorContainer) throws PatchActionException,
                                                                                                        RemoteConnectionException 
    {
        // The explicit patch location wins; the patch base directory is the fallback, and the
        // parameter key changes to match.
        String patchLocation = getPatchSession().getPatchLocation();
        String parameterKey = "patch.location";
       
        if (StringUtil.isNullOrEmpty(patchLocation, true)) 
        {
            patchLocation = getPatchSession().getPatchBaseDirectory();
            parameterKey = "patch.base.directory";
        }
        
        if (StringUtil.isNullOrEmpty(patchLocation, true)) 
        {
            throw new PatchActionException("The patch location or patch base location were not set.");
        } 
        
        // pass the patch zip file location to the remote host
        String patchZipLocation = System.getProperty("patch.zip.location");
        String destLocation = this.patchZipLocation;
        File destLocationFile = new File(destLocation);         
       
        // Takes the file name up to its first dot. Example: "p123.zip" gives "p123", the directory
        // name used on the remote side.
        String patchName = destLocationFile.getName().split("\\.")[0];
               
        // Built from the same grandparent-plus-temp-dir rule as getDBTmpLocation, so the patch
        // lands under that temp directory.
        String remotePatchLocation = destLocationFile.getParentFile().getParent() + 
                                    DBCommonPatchingConstants.OPATCH_AUTO_DBTMP_DIR + patchName; 
       
        patchActionExecutorContainer.addPatchActionParameter(DBProductParameterConstants.PATCH_ZIP_FILE_LOC.getValue()
                                                                , patchZipLocation);    
       
        // Stored under "patch.location" or "patch.base.directory", whichever source supplied the
        // location above.
        patchActionExecutorContainer.addPatchActionParameter(parameterKey, remotePatchLocation);        
    }
	
    /**
     * Sets up the remote execution environment, then lets the helper add its settings.
     */
    @Override
    public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, 
                                                      PatchActionExecutorContainer container) throws PatchActionException
    {    
       // The base setup runs first, and the helper then adds the SDB-specific settings to the same
       // container.
       super.setupRemoteActionExecutionEnvironment(patchSession, container);
     
       helper = new SDBPatchActionHelper();
        
       helper.setupRemoteActionExecutionEnvironment(patchSession, container);
    } 
 
    /**
     * Sends the wallet's remote path and the credential value holder; with no wallet configured,
     * neither parameter is added.
     */
    protected void writeWalletToContainer(PatchActionExecutorContainer patchActionExecutorContainer, String dbTmpLocation) 
             throws RemoteConnectionException , PatchActionException 
    {
        // Write the wallet file.
        File wallet = getPatchSession().getCredentialManager().getWalletLocation();
        
        if (wallet != null) 
        {
            // "wallet" is appended directly to dbTmpLocation with no separator, so the temp path
            // is expected to end with one.
            String remoteWalletDir = dbTmpLocation + "wallet";
            String remoteWalletLocation = remoteWalletDir + File.separator + wallet.getName();
            
            patchActionExecutorContainer.addPatchActionParameter("wallet", remoteWalletLocation);
            
            try
            {  
                // A failure reading the value holder is rethrown as PatchActionException, matching
                // this method's declared exceptions.
                patchActionExecutorContainer.addPatchActionParameter("value.holder", getPatchSession().getCredentialManager().getValueHolder());
            }
            catch (OPatchAutoException e)
            {
                throw new PatchActionException(e);
            }
        }  
    }  
            
    protected void writeOCMRFToContainer(PatchActionExecutorContainer patchActionExecutorContainer, String dbTmpLocation)
                                         throws RemoteConnectionException
                                         , PatchActionException 
    {
        // Only a non-blank OCM file path is sent, and the remote copy goes under the temp
        // directory's "ocmrf" folder with the same file name.
        String ocmrfFilePath = PatchPlanner.getInstance().getOPlanEnv().getOCMFilePath();
       
        if (!StringUtil.isNullOrEmpty(ocmrfFilePath)) 
        {
            File ocmrfFile = new File(ocmrfFilePath);
            
            String remoteOCMRFDir = dbTmpLocation + "ocmrf";
            String remoteOCMRFLocation = remoteOCMRFDir + File.separator + ocmrfFile.getName();
           
            patchActionExecutorContainer.addPatchActionParameter(DBProductParameterConstants.OCMRF_KEY.getValue()
                                                                 , remoteOCMRFLocation);            
        }       
    }
    
    /**
     * Always true for these actions.
     */
    public boolean isActionRequiredLocalOnly()
    {
        return true;
    } 
    
    /**
     * Builds the core command "<home>/<script> <operation> <patch arg> <wallet flag> <wallet
     * path>", then appends optional flags in a fixed order.
     */
    protected String getInitialCommand(PatchTarget patchTarget,  String operation) throws OPatchAutoException
    {
        helper = new SDBPatchActionHelper();
        
        String patchLocation = DBPatchingHelper.getPatchLocation(getPatchSession());        
        
        String oh = patchTarget.getHome().getLocation();
         
        // Add the wallet location.        
        File wallet = getPatchSession().getCredentialManager().getWalletLocation();
        PatchPlanEnv env = PatchPlanner.getInstance().getOPlanEnv();
        
        String walletKey = getPatchSession().getProductSupportManager().getOptions().getOption("wallet").getArg();
        String patchParam= null;
        
        // Rollback with a patch id uses the id option. Example: id "123" gives "<id flag> 123" in
        // place of a patch location.
        if (getPatchSession().isRollback() && !StringUtil.isNullOrEmpty(getPatchSession().getPatchId())) 
        {    
            patchParam = getPatchSession().getProductSupportManager().getOptions().getOption("id").getArg() +" " +getPatchSession().getPatchId();            
        }
        else 
        {        
            // If a patch base directory is used, pass the patch location with the base directory option
            patchParam = patchLocation;
            
            // When the helper treats the session's base directory as in use, the location is
            // prefixed with the base-directory flag.
            if( helper.isPatchBaseDir(getPatchSession().getPatchBaseDirectory()))
            {            
                patchParam = getPatchSession().getProductSupportManager().getOptions().getOption("patch.base.directory").getArg() +" " +patchLocation;
            }
        }
        
        // for apply , analyze and rollback          
        String cmd = oh + File.separator + DBCommonPatchingConstants.OPATCHAUTO_SCRIPT + " " +   operation +" " + patchParam
                        + " " + walletKey + " " + wallet.getAbsolutePath();
         
        String logLevelKey = getPatchSession().getProductSupportManager().getOptions().getOption(OPatchAutoOptions.LOG_LEVEL_KEY).getArg();
        
        LogFactory logFactory = LogFactory.getFactory();
        
        // The root logger's current level is passed on, so the child run logs at the same level.
        String logLevelValue = logFactory.getRootLevel().toString() ;
             
        if (!StringUtil.isNullOrEmpty(logLevelValue))
        {
            cmd = cmd + " " + logLevelKey + " " + logLevelValue;
        }
         
        // Analyze adds its flag to whatever operation was given, which is empty when called from
        // createOhSteps.
        if (getPatchSession().isAnalyze())
        {
            cmd = cmd + " " +getPatchSession().getProductSupportManager().getOptions().getOption("analyze").getArg(); 
        }
         
        // Add the location of the OCM response file if this is an apply command.
        if (getPatchSession().getCommand().isApply() && env.getOCMFilePath() != null) 
        {
            cmd = cmd + " " + DBCommandParameters.OCMRF.getValue() + " " + env.getOCMFilePath();
        }        
        
        String noRestartKey = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NORESTART_KEY.getValue()).getArg();
        
        // The norestart flag is added only when the option's value parses as true; any other
        // value, including null, leaves it out.
        if (Boolean.parseBoolean(getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NORESTART_KEY.getValue()).getValue()))
        {
            cmd += " " + noRestartKey;                   
        } 
        
        DBHomeImpl homeImpl = (DBHomeImpl)patchTarget.getHome();
        
        // CRS and RAC target types get -remote; other types, or a null type, do not.
        if (homeImpl.getTargetType()!= null && (homeImpl.getTargetType().equalsIgnoreCase("crs") 
                                            || homeImpl.getTargetType().equalsIgnoreCase("rac")))
        {
            cmd = cmd + " -remote ";            
        }
        
        // Shared homes get the non-rolling option, since the flag is appended on that condition
        // alone.
        if (homeImpl.isSharedHome())
        {
            String nonRollingKey = getPatchSession().getProductSupportManager().getOptions().getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).getArg();  
            
            cmd = cmd + " " + nonRollingKey;
        }        
            
        return cmd;
    }
 }
