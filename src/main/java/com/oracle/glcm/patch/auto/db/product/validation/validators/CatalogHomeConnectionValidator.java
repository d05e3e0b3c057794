/*
 * Verifies that the catalog database can be reached and holds shard data, in three stages that
 * stop at the first failure. First a wallet location must be given. Next the "jdbc" credential
 * keyed by the SID is read from that wallet. Finally an SDBCatalogConnection is opened with the
 * host, port, SID and those credentials, and the rows of the shard view are counted. Each failing
 * stage reports a message and adds one FAILED result with its own reason. Otherwise one SUCCESS
 * result is added.
 */
package com.oracle.glcm.patch.auto.db.product.validation.validators;

import com.oracle.cie.common.util.StringUtil;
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
import com.oracle.glcm.patch.auto.db.product.driver.jdbc.util.SDBCatalogConnection;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationFailureReason;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CatalogHomeConnectionValidator implements IValidator
{
  private Logger logger = Logger.getLogger(CatalogHomeConnectionValidator.class
                                           .getName());

  @Override
  public MultipleValidationResult validate(final ValidationParam params)
  {
    logger.log(Level.FINE, "Invoking catalog home validation to check whether supplied catalog details are correct or not.");
    // Host, SID and port are all read as strings from the params by ordinal.
    final String catalogDBHost = (String) params.get(ValidationParamKey.CATALOG_DB_HOST
      .ordinal());
    final String sid = (String) params.get(ValidationParamKey.SID
      .ordinal());
    final String port = (String) params.get(ValidationParamKey.PORT
      .ordinal());
     
    final String walletLoc = (String) params
      .get(ValidationParamKey.WALLET_LOC.ordinal());
    final MultipleValidationResult multipleValidationResult = new MultipleValidationResult();
    // Empty placeholders that are replaced from the wallet before any connection attempt.
    String userID = "";
    String password = "";

    // Without a wallet there are no credentials, so the check stops here with NO_WALLET_FILE.
    if (StringUtil.isNullOrEmpty(walletLoc)) {
      String message = BundleUtils.getMessage(
        CatalogHomeConnectionValidator.class, "NO_WALLET_FILE");
      Reporting.report(message);
      multipleValidationResult
        .addValidationResult(new ValidationResult(
          ValidationStatus.FAILED,
          DBValidationFailureReason.NO_WALLET_FILE, null));
      return multipleValidationResult;
    }
    else {
      try {
        CredentialManager credentialManager = new CredentialManager();
        char[] pwd = null;
        // The wallet is opened with a null password.
        credentialManager.setWallet(new File(walletLoc),
          pwd);
        // The catalog credential is looked up by SID under the "jdbc" kind, whereas the shard host
        // checks use host names under "ssh".
        String key = credentialManager
          .getCredentialKey(sid, "jdbc");
        Credential credential = credentialManager
          .getCredentialByKey(key);
        userID = credential.getUsername();
        password = new String(credential.getPassword());
      }
      catch (OPatchAutoException e) {
        // Credential errors from the patching framework get the same report and
        // INVALID_CATALOG_CREDENTIALS reason as any other error below; only the log text differs.
        logger
        .throwing(
            "Detailed OPatchAutoException : ",
            e.getMessage(), e);
       
        String message = BundleUtils.getMessage(
          CatalogHomeConnectionValidator.class,
          "INVALID_CATALOG_CREDENTIAL", sid);
        Reporting.report(message);
        multipleValidationResult
          .addValidationResult(new ValidationResult(
            ValidationStatus.FAILED,
            DBValidationFailureReason.INVALID_CATALOG_CREDENTIALS, sid));
        return multipleValidationResult;

      }
      catch (Exception e) {
        // Catches any other failure from loading the wallet or reading the credential, including a
        // missing credential entry.
        logger
          .throwing(
            "Detailed Exception : ",
            e.getMessage(), e);
       
        String message = BundleUtils.getMessage(
          CatalogHomeConnectionValidator.class,
          "INVALID_CATALOG_CREDENTIAL", sid);
        Reporting.report(message);
        multipleValidationResult
          .addValidationResult(new ValidationResult(
            ValidationStatus.FAILED,
            DBValidationFailureReason.INVALID_CATALOG_CREDENTIALS, sid));
        
        return multipleValidationResult;
      }
    }
    // Declared outside the try so the view query after it can reuse the same connection.
    SDBCatalogConnection sdbCatalogConnection = null;
    try {
      logger.info("Going to verify connection to database : "+ sid);
      sdbCatalogConnection = new SDBCatalogConnection(
      catalogDBHost, port, sid, userID, password);
      // A failure to connect is reported as CATALOG_CONNECT_ERROR with SID, host and port, under
      // the INVALID_CATALOG_DETAILS reason.
      sdbCatalogConnection.connectToCatalogDB();
    }
    catch (Exception e) {
      logger
      .throwing(
        "Detailed Exception : ",
        e.getMessage(), e);
      try {
        // A SQLException from closing is only logged, so the original connection error is still
        // reported.
        sdbCatalogConnection.closeConnection();
      }
      catch (SQLException se) {
        logger
          .throwing(
            "Detailed SQLException : ",
            e.getMessage(), e);
        
      }
      String message = BundleUtils.getMessage(
        CatalogHomeConnectionValidator.class,
        "CATALOG_CONNECT_ERROR",  sid, catalogDBHost, port);
      Reporting.report(message);
      multipleValidationResult.addValidationResult(new ValidationResult(
        ValidationStatus.FAILED,
        DBValidationFailureReason.INVALID_CATALOG_DETAILS, sid));
      return multipleValidationResult;
    }
    if (null == sdbCatalogConnection) {
      logger.warning("Catalog database connection is null");
      String message = BundleUtils.getMessage(
        CatalogHomeConnectionValidator.class,
        "CATALOG_CONNECT_ERROR", sid, catalogDBHost, port);
      Reporting.report(message);
      multipleValidationResult.addValidationResult(new ValidationResult(
        ValidationStatus.FAILED,
        DBValidationFailureReason.INVALID_CATALOG_DETAILS, sid));
      return multipleValidationResult;
    }
    
    // A zero row count means the view is empty and gives EMPTY_CATALOG_DB_VIEW; any other count
    // passes. An exception from the query is reported as INCORRECT_CATALOG_DB instead.
    int noOfRows = 0;
    try {
      noOfRows = sdbCatalogConnection.getShardViewDesc();
      if (noOfRows == 0) {
        String message = BundleUtils.getMessage(
          CatalogHomeConnectionValidator.class,
          "EMPTY_CATALOG_DB_VIEW");
        Reporting.report(message);
        multipleValidationResult
          .addValidationResult(new ValidationResult(
            ValidationStatus.FAILED,
            DBValidationFailureReason.EMPTY_CATALOG_DB_VIEW,
            sid));
      }
      else {
        multipleValidationResult.addValidationResult(new ValidationResult(
          ValidationStatus.SUCCESS, null, null));
      }
    }
    catch (Exception e) {
      logger
      .throwing(
        "Detailed Exception : ",
        e.getMessage(), e);
      try {
        sdbCatalogConnection.closeConnection();
      }
      catch (SQLException se) {
        logger
          .throwing(
            "Detailed SQLException : ",
            e.getMessage(), e);
        
      }
      String message = BundleUtils.getMessage(
        CatalogHomeConnectionValidator.class,
        "INCORRECT_CATALOG_DB", sid);
      Reporting.report(message);
      multipleValidationResult
        .addValidationResult(new ValidationResult(
          ValidationStatus.FAILED,
          DBValidationFailureReason.INCORRECT_CATALOG_DB,
         sid));

    }

    // Whichever stage ends the method, exactly one result has been added by this point.
    return multipleValidationResult;

  }

}
