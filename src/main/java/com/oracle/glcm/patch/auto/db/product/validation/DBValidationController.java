/*
 * Picks the validators for one phase of database patching, runs them and returns only the results
 * that failed. The caller's ValidationParam names the phase. invoke switches on that phase to a
 * builder that reads mode flags and the config graph from the same params. Each chosen validator
 * then runs against those params. While building the build-topology list, the CRS and SIHA
 * builders may store a method validation filter into the params before any validator runs.
 */
package com.oracle.glcm.patch.auto.db.product.validation;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidationController;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.product.validation.data.CRSValidationFilterForPatching;
import com.oracle.glcm.patch.auto.db.product.validation.data.SIHAValidationFilterForPatching;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSExecutionModeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSLogicalStandbyNotUsedValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSObjectValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSPlatformAsRequestedValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSRACsConfigValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CRSversionGreaterValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CatalogDataValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CatalogHomeConnectionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.CheckForNullValuesValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.DBStatusValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.GIAppplicabilityValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.GIHomeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OCMConfigValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OPatchVersionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OracleHomePathValidation;
import com.oracle.glcm.patch.auto.db.product.validation.validators.OracleHomeTypeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchApplicableValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.PatchingExecutionModeValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACOneVersionValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACVersionGreaterValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.RACversionCRSValidator;
import com.oracle.glcm.patch.auto.db.product.validation.validators.UserCredentialValidator;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Purpose : DB product Specific Validation Controller 
 *               to build lists of validators for different phases
 *
 */
public class DBValidationController implements IValidationController{
  /**
   * Logger for each instance; invoke logs every result's status at fine level and the reason for
   * each failure at info level.
   */
  Logger logger = Logger.getLogger(DBValidationController.class.getName());
  
  @Override
  public List<ValidationResult> invoke(ValidationParam params){
    // The phase is cast from the params with no null check, so a missing phase makes the switch
    // throw NullPointerException; any phase without a case leaves the list empty and invoke
    // returns an empty list.
    ValidationPhase validationPhase = (ValidationPhase)params.get(ValidationParamKey.VALIDATION_PHASE.ordinal());
    List<IValidator> validationList = new ArrayList<IValidator>();
    switch(validationPhase){
      case PRODUCT_INITIALISATION:
        validationList.addAll(getProductInitialiationValidatorList(params));
        break;
      case BUILD_TOPOLOGY:
        validationList.addAll(getTopologyBuildValidatorList(params));
        break;
      case POST_TOPOLOGY:
        validationList.addAll(getPostTopolgyValidatorList(params));
        break;
      default: 
        break;
    }

    // Only FAILED results are kept, so an empty return means every result passed or no validator
    // was chosen.
    List<ValidationResult> failedValidations = new ArrayList<ValidationResult>();
    MultipleValidationResult multipleValidationResult = null;
    for(IValidator validator : validationList){
      // Validators run in list order and a failure does not stop the loop; every validator runs
      // and each may return several results.
      multipleValidationResult = validator.validate(params);
      for (ValidationResult validationResult :multipleValidationResult.getValidationResultList()) {
        logger.fine("Validation status :: " + validationResult.getStatus());
        if (validationResult.getStatus().equals(ValidationResult.ValidationStatus.FAILED)) {
          logger.info("Validation failed with reason  :: " + validationResult.getFailureReason());
          failedValidations.add(validationResult);
        }
      }
    }
    return failedValidations;
  }

  /**
   * The post-topology phase always runs the same two validators, a user credential check then an
   * OPatch version check.
   */
  private Collection<? extends IValidator> getPostTopolgyValidatorList(ValidationParam params) {
    List<IValidator> validationList = new ArrayList<IValidator>();
    validationList.add(new UserCredentialValidator());
    validationList.add(new OPatchVersionValidator());
    return validationList;
  }

  /**
   * Builds the product-initialisation list from optional boolean flags; each flag counts as false
   * when its key is absent.
   */
  private Collection<? extends IValidator> getProductInitialiationValidatorList(ValidationParam params) {
    List<IValidator> validationList = new ArrayList<IValidator>();

    boolean isSdbMode = false;
    if (params.get(ValidationParamKey.SDB_OPTION.ordinal()) != null) {
      isSdbMode = (boolean) params.get(ValidationParamKey.SDB_OPTION.ordinal());
    }
    
    boolean isDgMode = false;
    if(params.get(ValidationParamKey.DG_OPTION.ordinal()) != null){
      isDgMode = (boolean) params.get(ValidationParamKey.DG_OPTION.ordinal());
    }
    
    boolean isShardGrpMode = false;
    boolean isShardSpcMode = false;
    // Shard space is read only when the shard group value is null. For example, group false and
    // space true leaves both shard flags false, so the three home checks below are still added.
    if (params.get(ValidationParamKey.SHARD_GROUP.ordinal()) != null) {
      isShardGrpMode = (boolean) params.get(ValidationParamKey.SHARD_GROUP.ordinal()); 
    } else if (params.get(ValidationParamKey.SHARD_SPACE.ordinal()) != null) {
      isShardSpcMode = (boolean) params.get(ValidationParamKey.SHARD_SPACE.ordinal());       
    }

    if (isSdbMode) {
      // The catalog home connection check is added only in SDB mode and runs before any other
      // initialisation validator.
      validationList.add(new CatalogHomeConnectionValidator());
    }
    
    boolean isSidbOnlyMode = false;
    if (params.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
      isSidbOnlyMode = (boolean) params.get(ValidationParamKey.SIDB_ONLY.ordinal());
    }

    // Skip validations in SIDB-only, SDB, DG and shard modes
    if (!isSidbOnlyMode && !isSdbMode && !isDgMode && !isShardGrpMode && !isShardSpcMode) {
      // These three checks are added only when all five mode flags (SIDB-only, SDB, DG, shard
      // group, shard space) are false.
      validationList.add(new OracleHomePathValidation());
      validationList.add(new OCMConfigValidation());
      validationList.add(new GIAppplicabilityValidation());
    }
  
    return validationList;
  }

  /*
   * Build topology specific list of validators 

   * @param param  
   * @return returns list of validators for build topology phase
   */    

  private List<IValidator> getTopologyBuildValidatorList(ValidationParam param){
    // Left null here and assigned in both branches below, so the method never returns null.
    List<IValidator> validationList = null;
    // A fixed set of six platform identifiers given to the platform validator on both the CRS and
    // the SIHA path.
    Set<String> platforms = new HashSet<String>();
    platforms.add("267");
    platforms.add("226");
    platforms.add("23");
    platforms.add("212");
    platforms.add("197");
    platforms.add("209");
    boolean isSdbMode = false;
    if(param.get(ValidationParamKey.SDB_OPTION.ordinal()) != null){
      isSdbMode = (boolean) param.get(ValidationParamKey.SDB_OPTION.ordinal());
    }  
    if (!isSdbMode) {

      // First determine product type (CRS or SIHA) from graph
      ConfigGraph graph = (ConfigGraph)param.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
      // One home of type "crs" (case ignored) is enough to choose the CRS list; otherwise the SIHA
      // list is used.
      List<OracleHome> homes = graph.getTargets(OracleHome.class);
      boolean hasCrs = false;
      for (OracleHome home : homes) {
        if (home.getHomeType().equalsIgnoreCase("crs")) {
          hasCrs = true;
          break;
        }
      }
      
      if (hasCrs) {
    	validationList = getCRSValidatorList(param);
    	// Inserting at index 0 makes the platform check run first, ahead of every validator from
    	// getCRSValidatorList; the true flag marks the CRS path.
    	validationList.add(0, new CRSPlatformAsRequestedValidator(platforms, true)); 
      } else {
    	validationList = getSIHAValidatorList(param);
    	// The same platform check is used with false for the SIHA path, again placed first.
    	validationList.add(0, new CRSPlatformAsRequestedValidator(platforms, false));
      }
      // The patch applicability check goes last on both CRS and SIHA paths, so it runs after all
      // home and status checks.
      validationList.add(new PatchApplicableValidator());
    } else { // for sdb mode, only CatalogDataValidator is run
      validationList = new ArrayList<IValidator>();
      validationList.add(new CatalogDataValidator());
    }
    
    return validationList;
  }

  private List<IValidator> getCRSValidatorList(ValidationParam param) {
    List<IValidator> validationList = new ArrayList<IValidator>();

    // Validations on home paths
    if (!(boolean)param.get(ValidationParamKey.HOME_KEY_OPTION.ordinal())) {
      // HOME_KEY_OPTION is unboxed without a null check, so the key must be present here. When it
      // is false, the null-value check is added and the CRS filter is written into the params that
      // invoke later passes to every validator.
      validationList.add(new CheckForNullValuesValidator());
      param.set(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal(), CRSValidationFilterForPatching.getObjectsToValidate());
    }

    // The home type check is added on every CRS path, whatever the flags.
    validationList.add(new OracleHomeTypeValidator());
    
    // Next check for cluster info, e.g. either crs[.rac[.racinstance]] or rac[.racinstance]
    ConfigGraph graph = (ConfigGraph)param.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
    // The graph is scanned again to record separately whether any "crs" and any "rac" homes exist.
    List<OracleHome> homes = graph.getTargets(OracleHome.class);
    boolean hasCrs = false;
    boolean hasRac = false;
    for (OracleHome home : homes) {
      if (home.getHomeType().equalsIgnoreCase("crs")) {
        hasCrs = true;
      } else if (home.getHomeType().equalsIgnoreCase("rac")) {
        hasRac = true;
      }
    }
    
    if (hasCrs) {
      // Add CRS validations
    	if ((graph.getRootVertex().getVersion().startsWith("12")) || (graph.getRootVertex().getVersion().
    	  startsWith("11") && (boolean)param.get(ValidationParamKey.REMOTE_PATCHING.ordinal()))) {
    	  validationList.add(new CRSExecutionModeValidator());
    	}
      validationList.add(new CRSObjectValidator());
      validationList.add(new GIHomeValidator());
      validationList.add(new CRSversionGreaterValidator("11.2.0.2"));

      // Then add RAC validations
      if (hasRac) {
        // The RAC checks in this block are added only when both CRS and RAC homes exist.
        validationList.add(new CRSRACsConfigValidator());
        validationList.add(new RACversionCRSValidator());
        validationList.add(new RACOneVersionValidator("12.1.0.1.0"));
        validationList.add(new CRSLogicalStandbyNotUsedValidator());
      }
    } else if (hasRac) {
      // Add RAC-only validations
      validationList.add(new RACVersionGreaterValidator("11.2.0.2"));
      // With RAC but no CRS home, the RAC version check is used in place of the CRS one, and the
      // RAC One and logical standby checks follow as in the CRS case.
      validationList.add(new RACOneVersionValidator("12.1.0.1.0"));
      validationList.add(new CRSLogicalStandbyNotUsedValidator());
    }

    // Record whether DB is running or not in the clusterware
    boolean isSidbOnlyMode = false;
    // SIDB_ONLY is optional here and counts as false when absent.
    if (param.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
      isSidbOnlyMode = (boolean) param.get(ValidationParamKey.SIDB_ONLY.ordinal());
    }
    if (!isSidbOnlyMode) {
      // The database status check runs for "crs" and the execution mode check follows; in
      // SIDB-only mode neither is added.
      validationList.add(new DBStatusValidation("crs"));
      validationList.add(new PatchingExecutionModeValidator());
    }
    return validationList;
  }

  /**
   * Builds the SIHA path list; the platform check at index 0 and the patch applicability check at
   * the end are added by the caller.
   */
  private List<IValidator> getSIHAValidatorList(ValidationParam param){
    List<IValidator> validationList = new ArrayList<IValidator>();

    // First check for cluster info, e.g. either siha[.sidb] or sidb
    ConfigGraph graph = (ConfigGraph)param.get(ValidationParamKey.CONFIG_GRAPH.ordinal());
    List<OracleHome> homes = graph.getTargets(OracleHome.class);
    boolean hasSIHA = false;
    boolean hasSIDB = false;
    for (OracleHome home : homes) {
      if (home.getHomeType().equalsIgnoreCase("siha")) {
        hasSIHA = true;
      } else if (home.getHomeType().equalsIgnoreCase("sidb")) {
        hasSIDB = true;
      }
    }
    // With both SIHA and SIDB homes the filter is built with true, and with SIDB alone it is built
    // with false. A SIHA-only graph, or one with neither type, gets no filter and no null-value
    // check, but still gets the home type check.
    if (hasSIHA && hasSIDB) {
      param.set(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal(), SIHAValidationFilterForPatching.getObjectsToValidate(true));
      validationList.add(new CheckForNullValuesValidator());
    } else if (hasSIDB) {
      param.set(ValidationParamKey.METHOD_VALIDATION_FILTER.ordinal(), SIHAValidationFilterForPatching.getObjectsToValidate(false));
      validationList.add(new CheckForNullValuesValidator());
    }

    // Then check the home type 
    validationList.add(new OracleHomeTypeValidator());

    // Record whether DB is running or not in the clusterware
    boolean isSidbOnlyMode = false;
    // As on the CRS path, SIDB-only mode leaves out the database status check.
    if (param.get(ValidationParamKey.SIDB_ONLY.ordinal()) != null) {
      isSidbOnlyMode = (boolean) param.get(ValidationParamKey.SIDB_ONLY.ordinal());
    }
    if (!isSidbOnlyMode) {
    	// Unlike the CRS list, only the status check is added here, with "siha" as its argument.
    	validationList.add(new DBStatusValidation("siha"));
    }
 
    return validationList;
  }
}
