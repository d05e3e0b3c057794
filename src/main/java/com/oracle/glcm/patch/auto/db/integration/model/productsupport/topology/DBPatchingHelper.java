/*
 * Static helpers for database patching, grouped in one place. They set the installer's JVM-wide
 * system properties from a home path and read command-line options to answer yes/no questions.
 * They also map a patch target's product type to labels and stripe names, run the slibclean
 * command, and look up the current node's database instance in the planner's configuration graph.
 * Nothing is stored in fields apart from the logger. Several methods read the PatchPlanner
 * singleton, so its primary patch version or configuration graph must be filled in before those
 * methods are called.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductTypes;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.executor.GISystemCall;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.sysman.oii.oiix.OiixPathOps;

public class DBPatchingHelper
{
  /**
   * Shared logger, written to only by the slibclean runner below.
   */
  private static final Logger _logger = Logger.getLogger(DBPatchingHelper.class
      .getName());

  /**
   * The installer location comes from the OPatch.OUI_LOCATION system property when that has
   * non-blank text; otherwise it is the home path plus the separator plus "oui", so "/u01/db"
   * gives "/u01/db/oui" on Unix. The same value goes into both oui_loc and startup_location.
   */
  public static void setupEnvironment(String oracleHomePath,
      String invPtrStr)
  {
    StringBuffer ouiLocation = null;

    String cmdOuiLocation = System.getProperty("OPatch.OUI_LOCATION");
    // A value made only of spaces counts as absent, but a non-blank value is used as given,
    // untrimmed.
    if (cmdOuiLocation != null && !(cmdOuiLocation.trim().length() == 0))
    {
      ouiLocation = new StringBuffer(cmdOuiLocation);
    }
    else
    {
      ouiLocation = new StringBuffer(oracleHomePath);
      ouiLocation.append(File.separator);
      ouiLocation.append("oui");
    }
    System.setProperty("oracle.installer.oui_loc", ouiLocation.toString());
    System.setProperty("oracle.installer.startup_location",
        ouiLocation.toString());

    // The library location is the installer location, then "lib", then the current platform's
    // directory name, converted to native path form, e.g. "/u01/db/oui/lib/<platform dir>".
    String sLibraryLoc = OiixPathOps.concatPath(ouiLocation.toString(), "lib");
    String dirName = OUIDriver.Platform.getCurrentPlatformDirectoryName();
    sLibraryLoc = OiixPathOps.concatPath(sLibraryLoc, dirName);
    sLibraryLoc = OiixPathOps.getNativeForm(sLibraryLoc);
    System.setProperty("oracle.installer.library_loc", sLibraryLoc);

    // The inventory pointer is set only when one is given; otherwise any value already in the
    // property is left as it was.
    if (!StringUtil.isNullOrEmpty(invPtrStr))
    {
      System.setProperty("oracle.installer.invPtrLoc", invPtrStr);
    }
  }

  /**
   * Returns true only when the option's value equals "true" exactly, since the comparison is
   * case-sensitive and untrimmed, so "TRUE" or " true" gives false; a failed option lookup also
   * gives false.
   */
  public static boolean isGenerateStepCommand(OPatchAutoOptions options)
  {
    boolean isGenerateStep = false;
    try
    {
      if (options != null)
      {
        OPatchAutoOption generateStep = options
            .getOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
        if (generateStep != null
            && Boolean.TRUE.toString().equals(generateStep.getValue()))
        {
          isGenerateStep = true;
        }
      }
    }
    catch (OPatchAutoException e)
    {
      isGenerateStep = false;
    }
    return isGenerateStep;
  }

  /**
   * Static configuration is inferred purely from a non-empty snapshot file path option; the file
   * itself is not checked here.
   */
  public static boolean isStaticConfiguration(OPatchAutoOptions options)
  {
    boolean staticConfig = false;
    try 
    {
      if (options != null)
      {
        OPatchAutoOption snapShotFileOpt = options
            .getOption(DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());
        if (snapShotFileOpt != null
            && !StringUtil.isNullOrEmpty(snapShotFileOpt.getValue()))
        {
          staticConfig = true;
        }
      }
    }
    catch (OPatchAutoException e)
    {
      staticConfig = false;
    }
    return staticConfig;
  }

  /**
   * Unlike the generate-steps check, the value is trimmed and parsed with parseBoolean, so "TRUE"
   * and " true " both count as non-rolling.
   */
  public static boolean isNonRollingMode(OPatchAutoOptions options)
  {
    boolean isNonRolling = false;
    try
    {
      if (options != null)
      {
        OPatchAutoOption nonRollingMode = options
            .getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
        if (nonRollingMode != null)
        {
          isNonRolling = Boolean.parseBoolean((nonRollingMode.getValue()).trim());
        }
      }
    }
    catch (OPatchAutoException e)
    {
      isNonRolling = false;
    }
    return isNonRolling;
  }

  /**
   * The no-restart option is honoured only when the primary patch version held by the PatchPlanner
   * singleton passes the version-twelve check; a failed option lookup gives false.
   */
  public static boolean isNoRestartEnable(OPatchAutoOptions options)
  {
    boolean isEnable = false;
    try
    {
      if (options != null)
      {
        OPatchAutoOption noRestart = options.getOption(DBProductParameterConstants.NORESTART_KEY
            .getValue());
        isEnable = Boolean.parseBoolean(noRestart.getValue());
        if(isEnable)
        {
          String primarypatchVersion = PatchPlanner.getInstance()
              .getPrimaryPatchVersion();
          boolean isTwelveVersion = DBPatchingUtil
              .isDBVersionTweleve(primarypatchVersion);
          // isEnable is always true on this line, so the result is exactly the outcome of the
          // version check.
          isEnable = isEnable && isTwelveVersion;
        }
      }
    }
    catch (OPatchAutoException e)
    {
      isEnable = false;
    }
    return isEnable;
  }

  /**
   * Returns true when the home option has a value or the database option is non-empty; option
   * lookup failures are passed on to the caller.
   */
  public static boolean isOHOrDatabaseOptionSpecified(OPatchAutoOptions options)
      throws OPatchAutoException
  {
    boolean isOHOrDatabaseOptionSpecified = false;
    String no_Oh = "NO_OH";
    OPatchAutoOption oh = options.getOption("home");
    // The "NO_OH" default is a sentinel that tells an unset home apart from a real path; when the
    // home is unset, the option is explicitly set to null so later readers do not see a value.
    String home = oh.getValue(no_Oh);

    OPatchAutoOption database = options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue());
    String db = database.getValue();

    if (!home.equals(no_Oh))
    {
      isOHOrDatabaseOptionSpecified = true;
    }
    else
    {
      oh.setValue(null);
    }

    // An empty database value does not count as specified.
    if (!StringUtil.isNullOrEmpty(db, true))
    {
      isOHOrDatabaseOptionSpecified = true;
    }
    return isOHOrDatabaseOptionSpecified;
  }

  /**
   * A LinkedHashSet keeps the bundle paths in the order they were added, so callers iterate them
   * in this order.
   */
  public static Set<String> getDBResourceBundles()
  {
    LinkedHashSet<String> bundles = new LinkedHashSet<String>();
    bundles.add("resources/opatchautodb/usage");
    bundles.add("resources/opatchautodb/messages");
    bundles.add("resources/opatchautodb/opatchauto-db");
    bundles.add("resources/opatchautodb/Bundle");
    bundles.add("resources/opatchautodb/AutomationBundle");
    bundles.add("resources/opatchautodb/readme/Bundle");
    return bundles;
  }

  /**
   * The word is placed into the regex without escaping, so regex metacharacters in it act as
   * pattern syntax; matches() must cover the whole string, and the leading and trailing lazy
   * wildcards allow any text around the word. For example, "opatch apply" with "apply" gives true,
   * while "opatchauto apply" with "opatch" gives false because no word boundary follows "opatch".
   */
  public static boolean findWholeWord(String command, String word)
  {
    return command.matches(".*?\\b" + word + "\\b.*?");
  }

  /**
   * Only DBInstance and RACDatabase targets yield a version; a null target or any other target
   * type gives null.
   */
  public static String getDBVersion(AbstractBaseTarget target)
  {
    String version = null;

    if (target == null)
      return version;

    if (target instanceof DBInstance)
    {
      version = ((DBInstance) target).getVersion();
    }
    else if (target instanceof RACDatabase)
    {
      version = ((RACDatabase) target).getVersion();
    }

    return version;
  }

  /**
   * Reads the same "binary" option as isAutoBinaryOption, but a failed lookup is passed on here
   * instead of giving false.
   */
  public static boolean isCustomPlan(OPatchAutoOptions options)
      throws OPatchAutoException
  {
    boolean isCustom = false;
    OPatchAutoOption binary = options.getOption("binary");
    if (Boolean.parseBoolean(binary.getValue()))
    {
      isCustom = true;
    }
    return isCustom;
  }

  public static boolean isAutoBinaryOption(OPatchAutoOptions options)
  {
    boolean isAutoBinary = false;
    try
    {
      OPatchAutoOption binary = options.getOption("binary");
      if (Boolean.parseBoolean(binary.getValue()))
      {
        isAutoBinary = true;
      }
    }
    catch (OPatchAutoException e)
    {
    }
    return isAutoBinary;
  }

  /**
   * Falls back to the session's patch base directory when no patch location is set.
   */
  public static String getPatchLocation(PatchSession session)
  {
    String patchLocation = session.getPatchLocation();
    if (StringUtil.isNullOrEmpty(patchLocation, true))
    {
      patchLocation = session.getPatchBaseDirectory();
    }

    return patchLocation;
  }
  
  /**
   * True only when the session is a rollback and names a non-empty patch id.
   */
  public static boolean isRollbackUsingPatchId(PatchSession session)
  {
    boolean isPatchID = false;
    if(session.isRollback() && !StringUtil.isNullOrEmpty(session.getPatchId()))
    {
      isPatchID = true;
    }
    return isPatchID;
  }

  /**
   * Maps the target's product type to a short home label; the three RAC variants all give "rac",
   * and an unrecognised type gives null.
   */
  public static String getTargetHomeFromProductType(PatchTarget target)
  {
    String targetHome = null;
    String type = target.getProductType().getType();
    if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()))
    {
      targetHome = "rac";
    }
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue()))
    {
      targetHome = "sidb";
    }
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
    {
      targetHome = "siha";
    }
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
    {
      targetHome = "crs";
    }
    return targetHome;
  }

  /**
   * Reads target.getType() rather than the product type used above; RAC variants and
   * single-instance databases share the "oracle.server" stripe, and an unrecognised type gives
   * null.
   */
  public static String getStripeName(PatchTarget target)
  {
    String stripeName = null;
    String type = target.getType();
    if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue()))
    {
      stripeName = "oracle.server";
    }
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue()))
    {
      stripeName = "oracle.server";
    }
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_SIHA.getValue()))
    {
      stripeName = "oracle.siha";
    }
    else if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue()))
    {
      stripeName = "oracle.crs";
    }
    return stripeName;
  }

  /**
   * Database homes are the three RAC variants and single-instance databases; SIHA and CRS types
   * give false.
   */
  public static boolean isDatabaseHomeTarget(PatchTarget target)
  {
    boolean isDBTarget = false;
    String type = target.getType();
    if (type.equals(DBProductTypes.PRODUCT_TYPE_RAC.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_NONSHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_RAC_SHARED.getValue())
        || type.equals(DBProductTypes.PRODUCT_TYPE_SIDB.getValue()))
    {
      isDBTarget = true;
    }

    return isDBTarget;
  }

  /**
   * Runs /usr/sbin/slibclean through GISystemCall with the given password bytes. It returns true
   * on success and throws on any failure, so it never returns false.
   */
  public static boolean unloadAIXfiles(PatchTarget patchTarget, byte[] password)
      throws OPatchAutoException
  {
    String command = "/usr/sbin/slibclean";
    boolean isSuccessful = false;
    try
    {
      _logger.log(Level.INFO, "Executing command: \n" + command);
      GISystemCall.ExecReturn er = GISystemCall.process(command, password);
      String normalMsg = er.getNormalMessage();
      if (!er.isOK())
      {
        String errorMsg = er.getErrorMessage();
        _logger.log(Level.WARNING, "\nCOMMAND EXECUTION FAILURE :\n"
            + normalMsg + "\nERROR:\n" + errorMsg);
        StringBuffer errorBuff = new StringBuffer("Command \"" + command
            + "\" execution failed");
        if ((errorMsg != null) && (!errorMsg.equals("")))
        {
          errorBuff.append(": \n");
          errorBuff.append(errorMsg.trim() + "\n");
        }
        else
        {
          errorBuff.append(".\n");
        }
        // This exception is caught by the Throwable handler below and rethrown as a new
        // OPatchAutoException whose text names the command first, then adds the published message.
        throw new OPatchAutoException(
            OPatchAutoHelper.getPublishedMessage(Integer.toString(72042)));
      }
      else
      {
        isSuccessful = true;
      }

      _logger.log(Level.INFO, "Output from the command:");
      _logger.log(Level.INFO, normalMsg);
      _logger.log(Level.INFO, "\nSuccessfully executed the command: \n"
          + command + "\n");
    }
    catch (Throwable t)
    {
      _logger.log(Level.WARNING, "\nEXCEPTION CAUGHT:\n" + t.getMessage());
      _logger.log(Level.WARNING, "Failed to run this command :\n" + command);
      StringBuffer errorBuff = new StringBuffer(
          "Failed to run the command :\n" + command + "\n");
      if ((t.getMessage() != null) && (!t.getMessage().equals("")))
      {
        errorBuff.append(t.getMessage() + "\n");
      }
      OPatchAutoException re = new OPatchAutoException(errorBuff.toString());
      // Copying the stack trace keeps the original throw site visible in the rethrown exception.
      re.setStackTrace(t.getStackTrace());
      throw re;
    }
    return isSuccessful;
  }

  /**
   * Scans every RACDatabase in the planner's configuration graph for an instance whose runs-from
   * path equals the target home location and whose host name equals the target host. The break
   * leaves only the inner loop, so when several databases match, the last match wins. The result
   * is true only if that instance's database type is "racone"; with no match it is false.
   */
  public static boolean isRacOneDatabase(PatchTarget target)
  {
    boolean isRacOneDB = false;
    RACDBInstance racDBInstanceOnCurrentNode = null;

    for (BaseClass bc : PatchPlanner.getInstance().getConfigGraph()
        .getSystemInstance().getEntities())
    {
      if (bc instanceof RACDatabase)
      {
        RACDatabase racDB = (RACDatabase) bc;
        for (RACDBInstance racDBInst : racDB.getDbInstances())
        {
          if (racDBInst.getRuns_from().getPath()
              .equals(target.getHome().getLocation())
              && racDBInst.getHost().getHostName()
                  .equals(target.getHost().getHost()))
          {
            racDBInstanceOnCurrentNode = racDBInst;
            break;
          }
        }
      }
    }
    if (racDBInstanceOnCurrentNode != null
        && "racone".equals(racDBInstanceOnCurrentNode.getDbRAC()
            .getDatabaseType()))
    {
      isRacOneDB = true;
    }
    return isRacOneDB;
  }

}
