/*
 * Command-line program that gathers the active patches installed in each listed home and writes
 * them to a file as one serialized OracleHomePatchLevel. main parses its arguments, opens an
 * OPatch context per home and reduces each patch to an OPatchPatchInfo before persisting the whole
 * result. An OPatch or file error is reported and ends the process through System.exit, so partial
 * results are never written. The argument flags match those OracleHomePatchLevelReporter builds
 * for its script.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class OracleHomePatchLevelFinder
{

  /**
   * Registers the message bundles when the class loads, before main runs, so getPublishedMessage
   * can resolve message numbers in the error paths.
   */
  static
  {
    ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/messages");
    ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/opatchauto-db");
    ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");
  }

  public static void main(String[] args)
  {
    List<String> argsList = new ArrayList<String>();
    if (args != null)
    {
      argsList.addAll(Arrays.asList(args));
    }
    String invPtrLoc = null;
    String location = null;
    List<String> ohList = null;
    // Arguments match by prefix and the value is everything after the first '=';
    // "-OHLIST=/u01/a,/u01/b" gives two homes. A repeated flag overrides the earlier one, and an
    // argument with no '=' yields itself, since indexOf returns -1 and substring starts at 0.
    for (int x = 0; x < argsList.size(); x++)
    {
      if (argsList.get(x).startsWith("-INVPTRLOC"))
      {
        String tempArg = argsList.get(x);
        invPtrLoc = tempArg.substring(tempArg.indexOf( '=' )+1, tempArg.length());
      }
      else if (argsList.get(x).startsWith("-OBJECTLOC"))
      {
        String tempArg = argsList.get(x);
        location = tempArg.substring(tempArg.indexOf( '=' )+1, tempArg.length());
      }
      else if (argsList.get(x).startsWith("-OHLIST"))
      {
        String tempArg = argsList.get(x);
        String homeList = tempArg.substring(tempArg.indexOf( '=' )+1, tempArg.length());
        ohList = Arrays.asList(homeList.split(","));
      }
    }
    OracleHomePatchLevel oracleHomePatchLevel = new OracleHomePatchLevel();
    OPatchPatch[] activePatchList;
    for (String oracleHome : ohList)
    {
      try {
        // The earlier context reference is dropped before each getInstance call, so each home is
        // read through its own context in turn.
        OPatchContext.destroyContextReference();
        OPatchContext context = OPatchContext.getInstance(oracleHome, invPtrLoc);
        activePatchList = context.getInstalledActivePatches();
        List<OPatchPatchInfo> patchInfos = new ArrayList<OPatchPatchInfo>();
        for(OPatchPatch patch:activePatchList)
        {
          patchInfos.add(findPatchLevelOnOracleHome(patch));
        }
        oracleHomePatchLevel.addOracleHomePatchLevel(oracleHome, patchInfos);
      } catch (OPatchException e) {
        Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72086),
            new Object[]{e.getMessage()}));
        // The process exits with the exception's error code; the loop stops at the first failing
        // home and nothing is persisted.
        System.exit(Integer.valueOf(e.getErrorCode()));
      }    
    }
    // Reached only after every home has been read.
    persistPatchInfo(location, oracleHomePatchLevel);
  }

  /**
   * Keeps only the patch ID, unique ID and SQL flag, so the written object holds OPatchPatchInfo
   * values and no OPatchPatch objects.
   */
  private static OPatchPatchInfo findPatchLevelOnOracleHome(OPatchPatch patch)
  {
    OPatchPatchInfo patchInfo =  new OPatchPatchInfo();
    patchInfo.setPatchID(patch.getPatchId());
    patchInfo.setUniquePatchID(patch.getUniquePatchIdentifier());
    patchInfo.setSQLPatch(patch.isSqlPatch());
    return patchInfo;
  }

  private static void persistPatchInfo(String location, OracleHomePatchLevel oracleHomePatchLevel)
  {
    // Parent directories are created when missing and an old file is deleted, so the file holds
    // only this run's object.
    File persistFile = new File(location);
    if (!persistFile.getParentFile().exists()){
      persistFile.getParentFile().mkdirs();
    }
    if (persistFile.exists()){
      persistFile.delete();
    }
    
    try
    {
      FileOutputStream fileOut =
      new FileOutputStream(location);
      ObjectOutputStream out = new ObjectOutputStream(fileOut);
      out.writeObject(oracleHomePatchLevel);
      out.close();
      fileOut.close();
    }
    catch (FileNotFoundException e)
    {
      Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72086),new Object[]{e.getMessage()}));
      // File errors exit with -1, unlike OPatch errors, which exit with the exception's own code.
      System.exit(-1);
    } catch (IOException e)
    {
      Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72086),new Object[]{e.getMessage()}));
      System.exit(-1);

    }
  }
}
