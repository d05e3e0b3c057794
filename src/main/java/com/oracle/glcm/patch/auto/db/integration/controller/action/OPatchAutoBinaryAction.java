/*
 * Runs the opatchauto binary commands on a patch target during the init goal, which uses an
 * analyze session file, and the offline binary_patching goal, which uses an apply/rollback one.
 * generateSteps gets the commands and a per-target session result file from BinaryPatchCommand and
 * records that file in a map. executeSteps puts the patch location or patch ID into each command,
 * runs it as the home owner, and deserializes the session file into SessionResults. From those
 * results it builds an error summary, a status-plus-text execution summary, and a
 * BinaryActionResultData holding patch IDs or placeholder-based locations. When patch tracking is
 * on, postExecute passes that data to the patch-ID processor, the patching information store, the
 * patch level manager and the summary creator. For remote runs the target-to-file map is computed
 * on the controlling host and handed over through the executor container, and clones share one
 * map.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.PatchActionStatus;
import com.oracle.glcm.patch.auto.db.framework.idprocessor.PatchIDProcessor;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingInformationStore;
import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.util.PatchPlanUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.model.action.BinaryActionResultData;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.executor.ExecutionResult;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.patchlevel.PatchLevelInfoManager;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchingExecutionModeValidator;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.InitPhase;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.patchmodel.GenericPatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionResults;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

public class OPatchAutoBinaryAction extends DBCommonPatchAction {

  /**
   * Status-then-text pairs appended by createSummary and set as result details, so
   * retrieveSummaryDetails can read the first entry as the status; stays null until a summary is
   * first created.
   */
  private List<String> executionSummary = null;
  /**
   * Builds the command lines and the session result file names; generateSteps and
   * prepareRemoteActionExecutionHost both use it to derive the file names.
   */
  private BinaryPatchCommand binaryCommand = null;
  /**
   * Maps each target to the session result file passed to its command; filled by generateSteps or
   * replaced from the container on a remote host, and read by executeSteps. Clones share it and
   * local parallel execution is declared supported, hence a concurrent map.
   */
  private Map<PatchTarget, String> sessionResultFileList = new ConcurrentHashMap<PatchTarget, String>();
  /**
   * Container parameter key under which the controlling host hands the target-to-file map to the
   * remote executor.
   */
  private static final String APPLY_ROLLBACK_SESSION_RESULT_FILE = "APPLY_ROLLBACK_SESSION_RESULT_FILE";

  public OPatchAutoBinaryAction() {
    // Registered for both goals; the current goal later picks the message, the session file kind,
    // whether a summary is kept and which result data is filled.
    super(InitPhase.Goal.init, OfflinePhase.Goal.binary_patching);
    binaryCommand = new BinaryPatchCommand();
  }

  /**
   * Only these four product types are listed.
   */
  public Set<String> getSupportedProductTypes() {
    HashSet<String> targetList = new HashSet<String>();
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIHA.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_SIDB.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_RAC.getValue());
    targetList.add(DBProductTypes.PRODUCT_TYPE_CRS.getValue());
    return targetList;
  }

  /**
   * Only database home targets are asked whether the command must run; every other target always
   * gets the action. An OPatchAutoException from that check is rethrown wrapped in a
   * PatchActionException.
   */
  public boolean isActionRequired(final PatchTarget patchTarget) throws PatchActionException {
    boolean isActionRequired = true;

    if (DBPatchingHelper.isDatabaseHomeTarget(patchTarget)) {
      try {

        isActionRequired = isCommandNeedsToBeExecuted(patchTarget);
      } catch (OPatchAutoException e) {

        throw new PatchActionException(e);
      }
    }
    return isActionRequired;
  }

  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  protected PatchActionResult executeSteps(List<ExecutionStep> executionSteps,
      PatchTarget patchTarget) throws OPatchAutoException {
    // Runs before the step-command check below, so the AIX library unload happens even when
    // commands are only generated.
    prepareHomeForPatching(patchTarget);
    // RAC shared and nonshared targets are reported under the RAC type; any other type is shown as
    // is, upper-cased for the message.
    String type =
        (!patchTarget.getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue()) && !patchTarget
            .getType().equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())) ? patchTarget
            .getType() : DBProductTypes.PRODUCT_TYPE_RAC.getValue();
    type = type.toUpperCase();
    // Init gets the analyze-style message; otherwise the message names the operation through
    // getSessionString, applying or rolling back.
    if (getCurrentGoal().equals(InitPhase.Goal.init)) {
      Reporting.report(getLocalizedString("OPatchCoreBinaryAction.execution.message", type));
    } else {
      Reporting.report(getLocalizedString("BinaryAction.patch.execution.message",
          getSessionString(), type));
    }

    // With step-command generation the parent class handles the steps, and none of the storage,
    // substitution or result reading below takes place.
    if (DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
      // generateStepCommand
      return super.executeSteps(executionSteps, patchTarget);
    }

    PatchActionResult patchActionResult = new PatchActionResult();
    int returnCode = 0;
    String errorMsg = "";
    // For rollback by patch ID the value put into commands is the patch ID, otherwise the patch
    // location; the same value is later stripped from result locations in
    // fillSuccessfulPatchDetails.
    boolean isPatchID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
    String patchInformation = null;
    if (isPatchID) {
      patchInformation = getPatchSession().getPatchId();
    } else {
      patchInformation = DBPatchingHelper.getPatchLocation(getPatchSession());

    }
    if (!DBPatchingHelper.isGenerateStepCommand(getPatchSession().getOptions())) {
      // create patching storage folder
      createPatchStorage(patchTarget);
      // Only a location, never a patch ID, can be swapped for the updated location derived from
      // the steps.
      if (!(isPatchID) && isUpdatedPatchLocationRequired(executionSteps)) {
        patchInformation = findUpdatedPatchLocation(executionSteps, patchTarget);
      }
    }
    // Holds the last results read; only the final command's results and return code reach the
    // result data and summary below.
    SessionResults results = null;
    long startTime = System.currentTimeMillis();
    for (ExecutionStep executionStep : executionSteps) {
      List<ExecutionStep.Command> commands = executionStep.getCommand();
      for (ExecutionStep.Command cmd : commands) {
        // Any TEMP_PATCH_LOC placeholder is replaced and written back through setValue, so the
        // step holds the real value afterwards.
        cmd.setValue(cmd.getValue().replace(DBCommandParameters.TEMP_PATCH_LOC.getValue(),
            patchInformation));
        // Commands run as the owner of oraInst.loc in the target home, with the target's password,
        // through GISystemCall.
        String ohOwner =
            OUIDriver
                .checkFileOwner(new File(patchTarget.getHome().getLocation(), "oraInst.loc"));
        _logger.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[] {
            ohOwner, cmd.getValue()}));
        GISystemCall.ExecReturn ret =
            GISystemCall.process(cmd.getValue(), ohOwner, getPassword(patchTarget));
        returnCode = ret.getReturnCode();
        errorMsg = ret.getErrorMessage();
        _logger.info("Opatchcore binary return code=" + returnCode);
        _logger.info("Opatchcore binary output=" + ret.getNormalMessage());
        _logger.info("Opatchcore binary error message=" + errorMsg);
        // The file name comes from the map filled by generateSteps or by the remote setup; every
        // command of the target reads the same file, and readResult deletes it in analyze and
        // binary_patching runs.
        String sessionFile = sessionResultFileList.get(patchTarget);
        results = readResult(sessionFile);
        // In analyze mode a non-zero return code still counts as success and later commands still
        // run; the code and message only flow into createSummary.
        if (getPatchSession().isAnalyze()) {
          patchActionResult = new PatchActionResult(PatchActionStatus.success);
          continue;
        } else {
          StringBuilder builder = new StringBuilder();
          if (returnCode == 0) {

            patchActionResult = new PatchActionResult(PatchActionStatus.success);
          } else {
            patchActionResult = new PatchActionResult(PatchActionStatus.failure);
            // Without a session result the raw standard output goes into the error summary;
            // otherwise the session's fail summary replaces it, and the error output is passed in
            // both cases.
            if (results == null) {
              builder =
                  generateErrorSummary(patchTarget, executionStep, cmd.getValue(),
                      ret.getNormalMessage(), ret.getErrorMessage());
            } else {
              builder =
                  generateErrorSummary(patchTarget, executionStep, cmd.getValue(),
                      results.collectFailSummary(), ret.getErrorMessage());
            }
            List<String> details = new ArrayList<String>();
            details.add(builder.toString());
            patchActionResult.setDetails(details);
            // A failure stops at the first failing command and returns before createSummary, so
            // the details hold only this one error summary with no status entry.
            return patchActionResult;
          }
        }
      }
    }
    // Timing is logged only at FINEST; e.g. a run of 125000 ms is logged as 125 seconds, since
    // toSeconds truncates.
    long endTime = System.currentTimeMillis();
    if (_logger.isLoggable(Level.FINEST)) {
      long duration = (endTime - startTime);
      _logger
          .finest("Time taken for execution of steps opatchauto binary step :: "
              + TimeUnit.MILLISECONDS.toSeconds(duration) + " seconds");
    }
    // Result data is attached only when session results were read and the last return code is 0;
    // in analyze mode a non-zero code therefore yields details but no result data.
    if (results != null) {
      _logger.info(results.collectSessionSummary());
      if (returnCode == 0) {
        BinaryActionResultData resultData = new BinaryActionResultData();
        fillAdditionalPatchDetails(results, patchInformation, resultData);
        patchActionResult.setResultData(resultData);
      }
    }
    // A summary is recorded only if there is something to report; e.g. a zero return code with no
    // session results and an empty error message leaves no details.
    if (results != null || !StringUtil.isNullOrEmpty(errorMsg)) {

      createSummary(returnCode, results, errorMsg);
    }
    // Replaces the details with the status-then-text list that retrieveSummaryDetails expects.
    if (executionSummary != null && !executionSummary.isEmpty()) {
      patchActionResult.setDetails(executionSummary);
    }
    return patchActionResult;
  }

  private void prepareHomeForPatching(PatchTarget target) throws OPatchAutoException {

    // Only binary_patching on AIX unloads shared libraries; analyze and other platforms do
    // nothing, and a false result from the unload is not reported.
    if ((getPatchSession().getCurrentGoal()).equals((OfflinePhase.Goal.binary_patching))) {
      // slibclean to prepare shared library home for patching
      if (DBPatchingUtil.isAIXPlatform()) {
        boolean issuccessful = DBPatchingHelper.unloadAIXfiles(target, getPassword(target));
        if (issuccessful) {
          Reporting.report(OPatchAutoHelper.getLocalizedString(
              "BinaryAction.slbin.command.success", new Object[] {"/usr/sbin/slibclean"}));
        }

      }
    }

  }

  private String getSessionString() {
    String sessionVal =
        getPatchSession().isRollback() ? getLocalizedString("rollingback.value")
            : getLocalizedString("applying.value");
    return sessionVal;
  }

  @Override
  protected List<ExecutionStep> generateSteps(PatchTarget patchTarget) throws OPatchAutoException {
    ArrayList<ExecutionStep> executionList = new ArrayList<ExecutionStep>();
    // A shared home in binary_patching may need no run; then an empty step list is returned and no
    // session file is recorded for the target.
    if ((patchTarget.getHome().isSharedHome())
        && (getCurrentGoal()).equals((OfflinePhase.Goal.binary_patching))) {
      // bypass the patching step
      boolean isRequired = isStepExecutionRequiredForSharedHome(patchTarget);
      if (!isRequired) {
        Reporting.report(getLocalizedString("BinaryAction.binary.patching.skipped",
            patchTarget.getProductType().getType()));
        return executionList;
      }
    }
    String sessionResultFile = null;
    // Init uses the analyze session file and other goals the apply/rollback one;
    // prepareRemoteActionExecutionHost makes the same choice.
    if (getCurrentGoal().equals(InitPhase.Goal.init)) {
      sessionResultFile = binaryCommand.getSessionFileName(patchTarget, BinaryPatchCommand.ANALYZE_SESSION);
    } else {
      sessionResultFile = binaryCommand.getSessionFileName(patchTarget, BinaryPatchCommand.APPLY_ROLLBACK_SESSION);

    }

    executionList =
        binaryCommand.generateCommand(patchTarget, getCurrentGoal(),
            getPatchSession(), sessionResultFile);
    // Recorded after the command is built so executeSteps can look up the file that was passed to
    // generateCommand.
    sessionResultFileList.put(patchTarget, sessionResultFile);
    return executionList;
  }

  public boolean isRollbackSupported() {
    return true;
  }

  /**
   * Analyze is offered only while the current goal is init.
   */
  public boolean isAnalyzeSupported() {
    boolean isAnalyzeSupported = false;

    if (getCurrentGoal().equals(InitPhase.Goal.init)) {
      isAnalyzeSupported = true;
    }
    return isAnalyzeSupported;
  }

  public boolean isLocalParallelExecutionSupported() {
    return true;
  }

  /**
   * The weight is 90 for every goal.
   */
  public int getOrderingWeight(Goal goal) {
    return 90;
  }

  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
      PatchActionExecutorContainer container) throws RemoteConnectionException, PatchActionException {
    super.prepareRemoteActionExecutionHost(handler, container);
    // This local map shadows the field; it is built from the container's targets and only
    // published when non-empty.
    Map<PatchTarget, String> sessionResultFileList = new HashMap<PatchTarget, String>();
    for (PatchTarget patchTarget : container.getPatchTargets()) {
      String sessionResultFile = null;
      if (getCurrentGoal().equals(InitPhase.Goal.init)) {
        sessionResultFile = binaryCommand.getSessionFileName(patchTarget, BinaryPatchCommand.ANALYZE_SESSION);
      } else {
        sessionResultFile = binaryCommand.getSessionFileName(patchTarget, BinaryPatchCommand.APPLY_ROLLBACK_SESSION);

      }
      sessionResultFileList.put(patchTarget, sessionResultFile);
    }
    if (!sessionResultFileList.isEmpty()) {
      container.addPatchActionParameter(APPLY_ROLLBACK_SESSION_RESULT_FILE,
          sessionResultFileList);
    }
  }

  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
      PatchActionExecutorContainer container) throws PatchActionException {
    super.setupRemoteActionExecutionEnvironment(patchSession, container);
    // On the remote host the field is replaced by the published map, so executeSteps there finds
    // the file names chosen on the controlling host.
    sessionResultFileList =
        (Map<PatchTarget, String>) container.getPatchActionParameterValue(APPLY_ROLLBACK_SESSION_RESULT_FILE);
  }

  @Override
  public PatchAction clone() throws CloneNotSupportedException {
    PatchAction patchAction = super.clone();
    ((OPatchAutoBinaryAction) patchAction).sessionResultFileList = sessionResultFileList;
    return patchAction;
  }

  @Override
  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult)
      throws OPatchAutoException {
    super.postExecute(patchTarget, patchActionResult);

    // Failed results stop here and get no stored info or summary.
    if (patchActionResult.isFailure()) {
      return;
    }

    // All follow-up, the summary included, depends on patch tracking; without it nothing is
    // stored.
    if (getPatchSession().getPatchTracking() != null) {
      retrieveAdditionalInfo(patchTarget, patchActionResult);
      if (isCreateSummary()) {
        retrieveSummaryDetails(patchTarget, patchActionResult);
      }
    }

  }

  private void retrieveSummaryDetails(PatchTarget patchTarget,
      PatchActionResult patchActionResult) {

    List<String> detailsList = patchActionResult.getDetailsList();
    if (detailsList == null || detailsList.isEmpty()) {
      return;
    }
    DBPatchingSummaryCreator summaryCreator =
        (((DBProductSupport) getPatchSession().getProductSupportManager().getProductSupport(
            "db")).getDBPatchingSummaryCreator(getPatchSession()
            .getCommand()));
    StringBuilder summary = new StringBuilder();
    // the first entry carries the execution status, the rest is the summary text
    String statusID = detailsList.get(0);

    // FAILURE maps to status 1; anything else, e.g. SUCCESS, maps to 0.
    int status = 0;
    if (statusID.equals(ExecutionResult.ExecutionStatus.FAILURE.toString())) {
      status = 1;
    }

    // Removes the first element equal to the status, which is the status entry at index 0 itself,
    // from the list obtained above.
    detailsList.remove(statusID);

    for (String tmp : patchActionResult.getDetailsList()) {
      summary.append(tmp);
    }

    // Analyze runs are stored under patching_analyze, all others under binary_patching.
    if (getPatchSession().isAnalyze()) {
      summaryCreator.storePatchingSummary(status, SummaryID.patching_analyze, patchTarget,
          summary.toString());
    } else {
      summaryCreator.storePatchingSummary(status, SummaryID.binary_patching, patchTarget,
          summary.toString());
    }

  }

  private void retrieveAdditionalInfo(PatchTarget patchTarget, PatchActionResult result)
      throws OPatchAutoException {
    // Data exists only when executeSteps read session results and the last return code was 0.
    BinaryActionResultData resultData =
        (result).getTypedResultData(BinaryActionResultData.class);
    if (resultData != null) {

      // Rollback by patch ID in init hands over the analyzed patch list; binary_patching records
      // what was patched. A null or empty list is treated as nothing to do.
      if (getPatchSession().isRollback()
          && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())
          && getCurrentGoal().equals(InitPhase.Goal.init)) {
        retrieveRollbackPatchIDDetails(patchTarget, resultData.getPatchInfoList());
      }
      if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
        retrieveSuccessfulPatchList(patchTarget, resultData.getSuccessfulPatchList());
      }
    }
  }

  private void retrieveRollbackPatchIDDetails(PatchTarget patchTarget,
      List<OPatchPatchInfo> patchInfoList) throws OPatchAutoException {
    // get patch details data. If it exists then update patchbag
    if (patchInfoList != null && patchInfoList.size() > 0) {
      PatchIDProcessor.getInstance().updateAnalyzedPatchDetails(patchTarget, patchInfoList);

      // Only CRS and RAC targets get the patching mode check.
      if ((patchTarget.getProductType()).getType().equals(
          (DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
          || (patchTarget.getProductType()).getType().equals(
              (DBProductTypes.PRODUCT_TYPE_RAC.getValue()))) {
        validatePatchingModeForRollbackWithID();
      }
    }

  }

  private void validatePatchingModeForRollbackWithID() throws OPatchAutoException {
    PatchingExecutionModeValidator executionModeValidator = new PatchingExecutionModeValidator();
    ValidationParam param = new ValidationParam();
    // Parameters are set by the ordinal of their key: the planner's patch bag and the value of the
    // non-rolling option.
    param.set(ValidationParamKey.PATCHPACKAGESBAG.ordinal(), PatchPlanner.getInstance()
        .getOPlanEnv().getPatchesBag());
    param.set(ValidationParamKey.NONROLLING_OPTION.ordinal(), getPatchSession()
        .getProductSupportManager().getOptions()
        .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue()).getValue());
    MultipleValidationResult resultList = executionModeValidator.validate(param);
    List<ValidationResult> validationResultList = resultList.getValidationResultList();
    // The first FAILED result aborts with the published message for its error code; other statuses
    // pass.
    for (ValidationResult result : validationResultList) {
      if (result.getStatus() == ValidationResult.ValidationStatus.FAILED) {
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(
            Integer.toString(result.getFailureReason().getErrorCode()), new Object[] {}),
            new Object[] {});
      }
    }

  }

  private void retrieveSuccessfulPatchList(PatchTarget patchTarget,
      List<String> successfulPatchList) {
    // store the IDs of the successfully patched entries for this target
    if (successfulPatchList != null && successfulPatchList.size() > 0) {
      // The store key is built from the host name, home location and target type.
      PatchApplicableTarget target = new PatchApplicableTarget();
      target.setHost((patchTarget.getHost()).getHost());
      target.setHome((patchTarget.getHome()).getLocation());
      target.setTargetType(patchTarget.getType());
      PatchingInformationStore patchInfoStore = PatchingInformationStore.getInstance();
      ArrayList<String> patchListToStore = new ArrayList<String>();
      boolean isRollbackUsingID = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
      List<GenericPatch> genericPatches =
          PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getAllPatches();
      for (String patch : successfulPatchList) {
        // Results of a patch-ID rollback already hold IDs and are stored as they are.
        if (isRollbackUsingID) {
          patchListToStore.add(patch);
          continue;
        }
        // Other entries carry the TEMP_PATCH_LOC placeholder put in by fillSuccessfulPatchDetails;
        // inserting the stored patch location without its trailing separator lets them match bag
        // locations, e.g. with placeholder T and stored location /stage/p/ the entry T/111 becomes
        // /stage/p/111.
        patch =
            patch.replace(DBCommandParameters.TEMP_PATCH_LOC.getValue(),
                PatchPlanUtils.removeFileSeperatorAtEnd(patchInfoStore.getPatchLocation()));
        // Each bag patch whose location equals the entry adds its ID; an entry matching none adds
        // nothing, and several matches add several IDs.
        for (GenericPatch subPatch : genericPatches) {
          if (subPatch.getPatchLocation().equals(patch)) {
            patchListToStore.add(subPatch.getPatchID());
          }
        }
      }
      patchInfoStore.storePatchInformation(target, patchListToStore);
      if (DBPatchingUtil.isVersionEqalOrlater(PatchPlanner.getInstance().getConfigGraph()
          .getRootVertex().getVersion(), "12.2.0.0")
          && ((DBProductSupport) getPatchSession().getProductSupportManager().getProductSupport(
              "db")).isGIPatchingRequested()
          && ClusterInformationLoader.getInstance().getCRSType()
              .equals(ClusterInformationLoader.CrsType.CRS)) {
        PatchLevelInfoManager.getInstance().updatePatchLevelInfo(
            patchTarget.getHost(),
            patchTarget.getHome(),
            patchListToStore,
            (getPatchSession().isRollback()) ? OPatchAutoCommand.rollback
                : OPatchAutoCommand.apply);

      }
    }

  }

  private SessionResults readResult(String sessionResultFile) {
    FileInputStream inputStream;
    _logger.info("Reading session result from " + sessionResultFile);
    ObjectInputStream objectInputStream;
    SessionResults results = null;
    // A file that cannot be found or opened is logged as a warning and gives null, which
    // executeSteps takes as no session result and falls back to raw output.
    try {
      inputStream = new FileInputStream(sessionResultFile);
      objectInputStream = new ObjectInputStream(inputStream);
      results = new SessionResults();
      results.readExternal(objectInputStream);
      objectInputStream.close();
      inputStream.close();
      // delete session file generated by opatchauto binary command
      deleteSesionFile(sessionResultFile);
    } catch (FileNotFoundException e) {
      _logger.warning(e.getMessage());
    } catch (IOException e) {
      _logger.warning(e.getMessage());
    } catch (ClassNotFoundException e) {
      _logger.warning(e.getMessage());
    }
    return results;

  }


  private void deleteSesionFile(String sessionFilePath) {
    // Deletes only in analyze runs or in the binary_patching goal; in any other case the file
    // stays.
    if (getPatchSession().isAnalyze()) {
      File sessionFile = new File(sessionFilePath);
      sessionFile.delete();
    } else if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
      File sessionFile = new File(sessionFilePath);
      sessionFile.delete();
    }
  }

  private void createSummary(int returnCode, SessionResults results, String errorMsg) {
    // Nothing is kept unless the run is analyze or binary_patching; each call appends one status
    // entry followed by one text entry.
    boolean createSummary = isCreateSummary();
    if (createSummary) {
      if (executionSummary == null) {
        executionSummary = new ArrayList<String>();
      }
      // Success text prefers the session summary and falls back to the error message; failure text
      // prefers the fail summary and falls back likewise.
      if (returnCode == 0) {
        executionSummary.add(ExecutionResult.ExecutionStatus.SUCCESS.toString());
        executionSummary.add(results == null ? errorMsg : results.collectSessionSummary());
      } else {
        executionSummary.add(ExecutionResult.ExecutionStatus.FAILURE.toString());
        if (results == null) {
          executionSummary.add(errorMsg);
        } else {
          executionSummary.add(results.collectFailSummary());
        }
      }
    }
  }

  private boolean isCreateSummary() {
    boolean createSummary = false;
    // Same condition as file deletion: analyze runs or the binary_patching goal.
    if (getPatchSession().isAnalyze()) {
      createSummary = true;
    } else if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
      createSummary = true;
    }
    return createSummary;
  }


  private void fillAdditionalPatchDetails(SessionResults sessionResult, String patchInformation,
      BinaryActionResultData resultData) {

    // Mirrors retrieveAdditionalInfo: rollback by ID in init carries the analyzed patches,
    // binary_patching the successful ones.
    if (getPatchSession().isRollback()
        && DBPatchingHelper.isRollbackUsingPatchId(getPatchSession())
        && getCurrentGoal().equals(InitPhase.Goal.init)) {
      fillRollbackPatchIdDetails(sessionResult, resultData);
    }
    if (getCurrentGoal().equals(OfflinePhase.Goal.binary_patching)) {
      fillSuccessfulPatchDetails(sessionResult, patchInformation, resultData);
    }

  }

  private void fillRollbackPatchIdDetails(SessionResults sessionResult,
      BinaryActionResultData resultData) {
    ArrayList<OPatchPatchInfo> patchList = sessionResult.getAnalyzedOpatchPatchList();
    // A null or empty list is left unset, so retrieveRollbackPatchIDDetails finds nothing to
    // process.
    if (patchList != null && patchList.size() > 0) {
      resultData.setPatchInfoList(patchList);
    }
  }

  private void fillSuccessfulPatchDetails(SessionResults results, String patchLoc,
      BinaryActionResultData resultData) {
    ArrayList<PatchResult> patchResultList = results.getSuccessfulPatches();
    if (patchResultList != null && patchResultList.size() > 0) {
      boolean isPatchIDBasedRollback = DBPatchingHelper.isRollbackUsingPatchId(getPatchSession());
      ArrayList<String> successfulPatches = new ArrayList<String>();
      for (PatchResult result : patchResultList) {
        // For ID rollback the IDs are kept; otherwise this run's patch location is replaced by the
        // placeholder, e.g. with patchLoc /stage/p/ the location /stage/p/111 becomes T/111, so
        // the entry no longer depends on the location this run used.
        if (isPatchIDBasedRollback) {
          successfulPatches.add(result.getPatchID());
          continue;
        }
        String tempPatchLoc = result.getPatchLocn();
        tempPatchLoc =
            tempPatchLoc.replace(PatchPlanUtils.removeFileSeperatorAtEnd(patchLoc),
                DBCommandParameters.TEMP_PATCH_LOC.getValue());
        successfulPatches.add(tempPatchLoc);
      }
      if (successfulPatches.size() > 0) {
        resultData.setSuccessfulPatchList(successfulPatches);
      }
    }

  }

  private void createPatchStorage(PatchTarget patchTarget) {
    File patchStorage =
        new File(DBPatchingUtil.getPatchStorageDirectoryPath(patchTarget.getHome().getLocation()));
    // Storage is created with mode 700 or reset to 700, as root, then given recursively to the
    // home owner and that user's group, with the output discarded.
    byte[] pass = getPassword(patchTarget);
    if (!patchStorage.exists()) {
      GISystemCall.process("mkdir -p -m 700 " + patchStorage.getAbsolutePath(), "root", pass);
    } else {
      GISystemCall.process("chmod 700 " + patchStorage.getAbsolutePath(), "root", pass);
    }
    // The owner is taken from oraInst.loc in the home, the same rule executeSteps uses to run
    // commands.
    String user =
        OUIDriver.checkFileOwner(new File(patchTarget.getHome().getLocation(), "oraInst.loc"));
    String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(user);

    GISystemCall.process(" chown -R " + user + ":" + group + " " + patchStorage.getAbsolutePath()
        + "  > /dev/null", "root", pass);
  }
}
