/*
 * Checks the shard catalog data held by each single-instance and RAC database target of the system
 * instance. Missing shard properties and bad shard property values are collected per shard name.
 * Before those findings are reported, the wallet is checked for an SSH credential for each host.
 * Unless PatchActionUtil.isOgg is true, it also checks that each data guard set has a primary and
 * that at least one shard is primary; lacking a primary shard returns early and skips the
 * catalog-data reports. All results go into one MultipleValidationResult, so results added by the
 * earlier checks stay in it whichever way the method returns.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;
import com.oracle.glcm.patch.auto.db.framework.validation.IValidator;
import com.oracle.glcm.patch.auto.db.framework.validation.MultipleValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult.ValidationStatus;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no state besides the logger, so each validate call builds its own maps and result object.
 */
public class CatalogDataValidator implements IValidator
{
  private Logger logger = Logger.getLogger(CatalogDataValidator.class
      .getName());

  @Override
  public MultipleValidationResult validate(final ValidationParam params)
  {
    logger
        .log(
            Level.FINE,
            "Invoking catalog home validation to check whether supplied catalog details are correct or not.");
    // Parameters are looked up by the ordinal of their ValidationParamKey, and each cast relies on
    // the caller having stored that type under that slot.
    final SystemInstance systemInst = (SystemInstance) params
        .get(ValidationParamKey.SYSTEM_INST.ordinal());
    final String walletLoc = (String) params
        .get(ValidationParamKey.WALLET_LOC.ordinal());
    final boolean isOgg = PatchActionUtil.isOgg(systemInst);

    // Single-instance targets come first and RAC targets second; both expose a ShardProperty that
    // is read the same way below.
    final List<AbstractBaseTarget> databases = new ArrayList<AbstractBaseTarget>();
    databases.addAll(systemInst.getTargetsOfType(SIDatabase.class));
    databases.addAll(systemInst.getTargetsOfType(RACDatabase.class));

    // shardEmptyMap maps a shard name to the property names that were null or empty;
    // shardImproperMap maps a shard name to the property name and offending value. Both are keyed
    // by shard name, so a later database with the same shard name replaces the earlier entry.
    HashMap<String, List<String>> shardEmptyMap = new HashMap<String, List<String>>();
    HashMap<String, HashMap<String,String>> shardImproperMap = new HashMap<String, HashMap<String,String>>();
    // Set when any shard reports isPrimary "Y" while not in OGG mode; a false value later ends
    // validation with NO_PRIMARY_SHARD.
    boolean hasPrimary = false;

    for (final AbstractBaseTarget database : databases) {
      final HashMap<String,String> valueMap = new HashMap<String,String>();
      final ArrayList<String> valueList = new ArrayList<String>();
      ShardProperty shardProp = null;
      // Stays empty when the database has no shard property; both collections then stay empty too,
      // so nothing is recorded for it.
      String dbname  = "";
      if (database instanceof SIDatabase) {
        SIDatabase sidb = (SIDatabase) database;
        shardProp = sidb.getShardProperty();
      }
      else if (database instanceof RACDatabase) {
        RACDatabase racdb = (RACDatabase) database;
        shardProp = racdb.getShardProperty();
      }
      //Iterating through each and every property to see if its null or empty and forming valueList
      if (shardProp != null) {
        dbname = shardProp.getShardName();
        if ( shardProp.getShardHost() == null || shardProp.getShardHost().equals("") )  valueList.add("DB_HOST");
        if ( shardProp.getShardVersion() != null && !shardProp.getShardVersion().equals("") ) {
          if (shardProp.getShardVersion().equalsIgnoreCase("-1"))
            valueMap.put("VERSION",shardProp.getShardVersion());
          else if ( shardProp.getShardVersion().startsWith("12.1") || shardProp.getShardVersion().startsWith("11") ) {
            String message = BundleUtils.getMessage(
            CatalogDataValidator.class,
            "SKIP_LOWER_VERSION_SHARDS",shardProp.getShardName(),shardProp.getShardVersion());
            Reporting.report(message);
          }
        }
        else  valueList.add("VERSION");
        if ( shardProp.getOraceHomePath() == null || shardProp.getOraceHomePath().equals("") )  valueList.add("ORACLE_HOME");
        // The DG_BROKER_ID requirement applies only outside OGG mode.
        if ( !isOgg && shardProp.getDrsetNumber() == null ) valueList.add("DG_BROKER_ID");
        // A non-empty status other than GSM_SET_UP or REPLICATON_CONFIGURED (compared
        // case-insensitively, spelled as in the code) is recorded as improper.
        if ( shardProp.getStatus()  != null && !shardProp.getStatus().equals("")) {
            if ( !shardProp.getStatus().equalsIgnoreCase("GSM_SET_UP") && !(shardProp.getStatus().equalsIgnoreCase("REPLICATON_CONFIGURED") ))
              valueMap.put("STATUS",shardProp.getStatus());
        }
        else
            valueList.add("STATUS");
        // A database type of "UNKNOWN" counts as improper, an empty type counts as missing, and
        // any other value passes.
        if ( shardProp.getDbType() != null && !shardProp.getDbType().equals(""))  {
            if ( shardProp.getDbType() != null && shardProp.getDbType().equalsIgnoreCase("UNKNOWN") ) 
              valueMap.put("RAC_TYPE",shardProp.getDbType());
        }
        else
          valueList.add("RAC_TYPE");
        if ( !isOgg && "Y".equalsIgnoreCase(shardProp.getIsPrimary()) )
          hasPrimary = true;
      }
     
      // Findings are stored only under a non-null shard name and only when at least one property
      // was flagged.
      if ( dbname != null && valueList != null && valueList.size() > 0 )
        shardEmptyMap.put(dbname, valueList);
      
      if ( dbname != null && valueMap != null && valueMap.size() > 0 )
        shardImproperMap.put(dbname, valueMap);
        
      
    } //for loop ends

    final MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    //Validation the user credentials
    validateWalletEntries(walletLoc, systemInst,multipleValidationResult);
    
    if (!isOgg) {
      validateDataguard(systemInst, multipleValidationResult);
    }

    // Returns before the catalog-data maps are reported, so those findings are not shown in this
    // case.
    if (!isOgg && hasPrimary == false) {
      String message = BundleUtils.getMessage(CatalogDataValidator.class,
                                              "NO_PRIMARY_SHARD");
      Reporting.report(message);
      multipleValidationResult
          .addValidationResult(new ValidationResult(
              ValidationStatus.FAILED,
              DBValidationFailureReason.NO_PRIMARY_SHARD, null));
      return multipleValidationResult;
    }

    boolean isError = false;
    if ( shardEmptyMap != null && shardEmptyMap.size() > 0) {
      isError = true;
      Iterator itr = shardEmptyMap.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry)itr.next();
        String key = (String) entry.getKey();
        List<String> value  = (List<String>) entry.getValue();
        // The list is formatted by its toString, so a shard with two missing values yields
        // "[DB_HOST, STATUS]".
        String message = BundleUtils.getMessage(CatalogDataValidator.class, "EMPTY_CATALOG_DATA", key.toString(), value.toString());
        Reporting.report(message);
      }
    }
    if ( shardImproperMap != null && shardImproperMap.size() > 0) {
      isError = true;
      Iterator itr = shardImproperMap.entrySet().iterator();
      while (itr.hasNext()) {
        Map.Entry entry = (Map.Entry)itr.next();
        String key = (String) entry.getKey();
        HashMap<String,String> value  = (HashMap<String,String>) entry.getValue();
        // The value map is formatted by its toString, for example "{VERSION=-1}".
        String message = BundleUtils.getMessage(CatalogDataValidator.class, "IMPROPER_CATALOG_DATA", key.toString(), value.toString());
        Reporting.report(message);
      }
    }

    // Any finding in either map produces a single FAILED result with IMPROPER_CATALOG_DATA; a
    // SUCCESS result is added only when both maps are empty.
    if (isError == true) {
      multipleValidationResult
          .addValidationResult(new ValidationResult(
              ValidationStatus.FAILED,
              DBValidationFailureReason.IMPROPER_CATALOG_DATA, null));
    } else {
      multipleValidationResult
          .addValidationResult(new ValidationResult(
              ValidationStatus.SUCCESS, null, null));
    }
    return multipleValidationResult;
  
  }
    /**
     * For each host with a name, opens the wallet at walletLoc with a null password and looks up
     * the "ssh" credential keyed by host name. Any exception, including a missing credential, adds
     * a FAILED EMPTY_SHARD_CREDENTIAL result naming the host.
     */
    private void validateWalletEntries(String walletLoc,
                                          SystemInstance systemInst, final MultipleValidationResult  multipleValidationResult)
  {

    String userID = null;
    String password = null;
 
    List<Host> hosts = systemInst.getTargetsOfType(Host.class); 
    List<String> hostlist = new ArrayList<String>();
    for (Host host : hosts) {
      if (host.getHostName() != null && host.getHostName() != "" && !hostlist.contains(host.getHostName())) {  
        try {
          // A fresh CredentialManager and wallet load are made for every host checked.
          CredentialManager credentialManager = new CredentialManager();
          char[] pwd = null;
          credentialManager.setWallet(new File(walletLoc),
            pwd);
          String key = credentialManager
            .getCredentialKey(host.getHostName(),  "ssh");
          Credential credential = credentialManager
            .getCredentialByKey(key);
          userID = credential.getUsername();
          password = new String(credential.getPassword());
          // This throw sends a credential without a username or password into the same catch as a
          // lookup failure.
          if (userID == null || password == null)
            throw new OPatchAutoException(
              "Invalid Credential for host");
        } catch (Exception e) {
          logger
            .throwing(
              "Detailed Exception while reading the wallet file : ",
              e.getMessage(), e);
          String message = BundleUtils.getMessage(CatalogHomeConnectionValidator.class,
              "EMPTY_SHARD_CREDENTIAL", host.getHostName());
           Reporting.report(message);
          // Only failed hosts are remembered, so a repeated host name that has already failed is
          // not reported twice.
          hostlist.add(host.getHostName());
          multipleValidationResult
          .addValidationResult(new ValidationResult(
                        ValidationStatus.FAILED,
                        DBValidationFailureReason.EMPTY_SHARD_CREDENTIAL, host.getHostName()));
         
        } 
      }
    }
  } 
  // Check to ensure every DG set has a primary DB.
  private void validateDataguard(final SystemInstance systemInst,
                                 final MultipleValidationResult multipleValidationResult)
  {
    // Records every data guard set number seen, plus each set number that has a primary database.
    // Databases without a shard property or a drset number are skipped.
    final List<AbstractBaseTarget> databases = new ArrayList<AbstractBaseTarget>();
    databases.addAll(systemInst.getTargetsOfType(SIDatabase.class));
    databases.addAll(systemInst.getTargetsOfType(RACDatabase.class));
    final List<Integer> drsetList = new ArrayList<Integer>();
    final List<Integer> primaryList = new ArrayList<Integer>();

    for (final AbstractBaseTarget database : databases) {
      boolean isPrimary = false;
      int drsetNumber = -1;
      if (database instanceof RACDatabase) {
        RACDatabase racDatabase = (RACDatabase) database;
        if (racDatabase.getShardProperty() == null
            || racDatabase.getShardProperty().getDrsetNumber() == null)
          continue;
        // Primary status here comes from the database's getPrimary, not from the shard property's
        // isPrimary flag used by validate.
        isPrimary = racDatabase.getPrimary();
        drsetNumber = racDatabase.getShardProperty().getDrsetNumber();
      } else if (database instanceof SIDatabase) {
        SIDatabase siDatabase = (SIDatabase) database;
        if (siDatabase.getShardProperty() == null
            || siDatabase.getShardProperty().getDrsetNumber() == null)
          continue;
        isPrimary = siDatabase.getPrimary();
        drsetNumber = siDatabase.getShardProperty().getDrsetNumber();
      }

      // Both lists act as ordered sets of set numbers.
      if (!drsetList.contains(drsetNumber)) {
        drsetList.add(drsetNumber);
      }
      if (isPrimary && !primaryList.contains(drsetNumber)) {
        primaryList.add(drsetNumber);
      }
    }

    // If sets 1 and 2 were seen but only set 1 has a primary, one NO_PRIMARY_SHARD_IN_DG result is
    // added, carrying 2.
    for (final int drsetNum : drsetList) {
      if (!primaryList.contains(drsetNum)) {
        String message = BundleUtils.getMessage(
          CatalogDataValidator.class, "NO_PRIMARY_SHARD_IN_DG",
            drsetNum);
        Reporting.report(message);
        multipleValidationResult
          .addValidationResult(new ValidationResult(
            ValidationStatus.FAILED,
            DBValidationFailureReason.NO_PRIMARY_SHARD_IN_DG,
            drsetNum));
      }
    }
  }
  
}
