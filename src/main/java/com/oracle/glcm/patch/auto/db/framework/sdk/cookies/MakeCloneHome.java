/*
 * Builds one clone OracleHome per source home and caches the resulting list in cloneMap, so
 * repeated requests return the same clone objects. getHomeClone takes name, path and base location
 * from a CloneCookie property when present. Otherwise it derives a new name and directory by
 * incrementing a trailing _N suffix. addCloneHome copies the source with copyHome, then overwrites
 * its identity fields. Derived names and paths are cached per original and added to sets seeded
 * lazily from localInfo's homes, so later derivations skip values already handed out.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cookies;

import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;

import dbmodel.common.OracleHome;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriverException;

public class MakeCloneHome
{
  final Logger                      logger            = Logger.getLogger(MakeCloneHome.class.getName());

  /**
   * The loop runs while the count of on-disk collisions is at most this value, so up to 16
   * existing directories are skipped before the timestamp fallback; candidates skipped as known
   * homes are not counted.
   */
  final int                         MAX_NO_OF_ITERATIONS = 15;

  protected ProductDriver           productDriver;

  protected ConfigGraph             graph;

  LocalInfo localInfo;

  /**
   * Maps each original path to its derived clone path, so an original gets one derived path per
   * instance.
   */
  Map<String, String>               clonePathMap      = new HashMap<String, String>();

  protected Map<OracleHome, List<OracleHome>> cloneMap = new HashMap<OracleHome, List<OracleHome>>();

  /**
   * Null until the first subCloneHomeDir call, which seeds it with every local home path; derived
   * paths are added as they are handed out.
   */
  Set<String>                       homePaths         = null;

  Map<String, String>               cloneNameMap      = new HashMap<String, String>();

  /**
   * Null until the first subCloneHomeName call, which seeds it with every local home name; derived
   * names are added as handed out.
   */
  Set<String>                       homeNames         = null;

  public MakeCloneHome(ConfigGraph cg, LocalInfo localInfo)
  {
    this.graph = cg;
    this.localInfo = localInfo;
  }

  @Deprecated
  public MakeCloneHome(ProductDriver pd, ConfigGraph cg)
  {
    // Only this constructor sets productDriver; the other leaves it null.
    this.productDriver = pd;
    this.graph = cg;
    this.localInfo = pd.getLocalInfo();
  }

  public List<OracleHome> getHomeClone(OracleHome oh)
  {
    // On repeat calls the cached list is returned, so a CloneCookie is read only the first time a
    // home is seen.
    if (cloneMap.containsKey(oh))
    {
      return cloneMap.get(oh);
    }

    logger.finest("Creating clone of " + oh.getPath());

    List<OracleHome> cloneHomes = new ArrayList<OracleHome>();

    // With a cookie, a null name falls back to the _clone default in addCloneHome, while a null
    // path is rejected.
    if (oh.getProperty(CloneCookie.class) != null)
    {
      if (((CloneCookie) oh.getProperty(CloneCookie.class)).getClonePath() == null)
      {
        throw new ProductDriverException("CloneCookie should not be set with a null clone path.");
      }
      addCloneHome(cloneHomes, oh,
          ((CloneCookie) oh.getProperty(CloneCookie.class)).getCloneName(),
          ((CloneCookie) oh.getProperty(CloneCookie.class)).getClonePath(),
          ((CloneCookie) oh.getProperty(CloneCookie.class)).getCloneOracleBaseLocation());
    } else
    {
      // Without a cookie, the base location stays as copied from the source, because addCloneHome
      // only overrides it when non-null.
      addCloneHome(cloneHomes, oh, subCloneHomeName(oh.getHomeName()),
          subCloneHomeDir(oh.getPath()), null);
    }
    cloneMap.put(oh, cloneHomes);
    return cloneHomes;
  }

  protected void addCloneHome(List<OracleHome> cloneHomes, OracleHome oh, String cloneName,
      String clonePath, String cloneOracleBaseLocation)
  {
    // Skip if a clone with this path is already in the list
    for (OracleHome cloneHome : cloneHomes)
    {
      if (cloneHome.getPath().equalsIgnoreCase(clonePath))
      {
        return;
      }
    }
    // copyHome gives the clone a fresh random id; the setters below replace the copied identity
    // fields.
    OracleHome clone = copyHome(oh);
    // Fall back to a default name when none is given
    if ((cloneName != null) && !cloneName.isEmpty())
    {
      clone.setName(cloneName);
    } else
    {
      // For example, a source named dbhome_1 with no name given yields a clone named
      // dbhome_1_clone.
      cloneName = oh.getHomeName() + "_clone";
      clone.setName(cloneName);
    }
    clone.setDescription("Clone of " + oh.getHomeName());
    clone.setHomeName(cloneName);
    clone.setDisplayName(cloneName);
    clone.setPath(clonePath);
    // Replaces the original-home link that copyHome copied, pointing the clone at its direct
    // source.
    clone.setOriginalOracleHome(oh);
    // Check if oracleBaseLocation is null before setting it in the clone oracle
    // home
    if (cloneOracleBaseLocation != null)
    {
      clone.setOracleBaseLocation(cloneOracleBaseLocation);
    }
    cloneHomes.add(clone);
  }

  public String subCloneHomeDir(String original_path)
  {
    if (homePaths == null)
    {
      homePaths = new HashSet<String>();
      for (OracleHome oh : localInfo.getOracleHomes())
      {
        homePaths.add(oh.getPath());
      }
    }
    if (clonePathMap.containsKey(original_path))
    {
      return clonePathMap.get(original_path);
    } else
    {
      // The lazy prefix plus optional _digits suffix splits /u01/db_1 into /u01/db and 1, giving
      // /u01/db_2 first. /u01/db has no numeric suffix, so v stays 1 and it also yields /u01/db_2.
      Pattern p = Pattern.compile("(.*?)(?:_(\\d+))?");
      Matcher m = p.matcher(original_path);
      if (!m.matches())
      {
        throw new RuntimeException("subCloneHomePath pattern doesn't match");
      }
      String constant = m.group(1);
      String variable = m.group(2);
      int v = 1;
      if (variable != null && variable.length() != 0)
      {
        v = Integer.parseInt(variable);
      }
      int no_of_iterations = 0;
      String next_path = null;
      while (no_of_iterations <= MAX_NO_OF_ITERATIONS)
      {
        String path = constant + "_" + String.valueOf((v + 1));
        // Known home paths are skipped without incrementing no_of_iterations, so only directories
        // found on disk count toward the cap.
        if (homePaths.contains(path))
        {
          v++;
          continue;
        }
        File cloneDir = new File(path);
        // The first candidate that is neither a known home nor an existing directory is chosen.
        if (!cloneDir.exists())
        {
          next_path = path;
          break;
        }
        no_of_iterations = no_of_iterations + 1;
        v++;
      }
      if (next_path == null)
      {
        logger.log(Level.FINE, "Finished iterating but couldn't find a unique clone path. "
            + "Creating path with original path with the current timestamp.");
        Date date = new Date();
        Timestamp ts = new Timestamp(date.getTime());
        // After the cap is passed, the path is the original, an underscore and the current
        // Timestamp text, with no further checks.
        next_path = original_path + "_" + ts.toString();
      }
      // Recording the result keeps later originals from choosing it, and the map makes repeat
      // calls for this original return it.
      homePaths.add(next_path);
      clonePathMap.put(original_path, next_path);
      return next_path;
    }
  }

  /**
   * Uses the same suffix scheme as subCloneHomeDir but checks only known names, not the file
   * system, and has no cap. For example, dbhome_1 becomes dbhome_2, or dbhome_3 if dbhome_2 is
   * taken.
   */
  protected String subCloneHomeName(String original_name)
  {
    if (homeNames == null)
    {
      homeNames = new HashSet<String>();
      for (OracleHome oh : localInfo.getOracleHomes())
      {
        homeNames.add(oh.getHomeName());
      }
    }
    if (cloneNameMap.containsKey(original_name))
    {
      return cloneNameMap.get(original_name);
    } else
    {
      Pattern p = Pattern.compile("(.*?)(?:_(\\d+))?");
      Matcher m = p.matcher(original_name);
      if (!m.matches())
      {
        throw new RuntimeException("subCloneHomeName pattern doesn't match");
      }
      String constant = m.group(1);
      String variable = m.group(2);
      int v = 1;
      if (variable != null && variable.length() != 0)
      {
        v = Integer.parseInt(variable);
      }
      // The name is only made unique among the known homes and the clones of
      // this run, so it stays predictable.
      while (true)
      {
        String next_name = constant + "_" + String.valueOf((v + 1));
        if (homeNames.contains(next_name))
        {
          v++;
          continue;
        }

        homeNames.add(next_name);
        cloneNameMap.put(original_name, next_name);
        return next_name;
      }
    }
  }

  /**
   * Copies fields one by one. Only the installed component list is placed in a new ArrayList;
   * other getter results go straight to the setters. The id is replaced with a new random UUID.
   */
  public OracleHome copyHome(OracleHome oh)
  {
    OracleHome clone = new OracleHome();
    clone.setDescription(oh.getDescription());
    clone.setDisplayName(oh.getDisplayName());
    clone.setName(oh.getName());
    clone.setHomeName(oh.getHomeName());
    clone.setARUId(oh.getARUId());
    clone.setPath(oh.getPath());
    clone.setOriginalOracleHome(oh.getOriginalOracleHome());
    clone.setARUId(oh.getARUId());
    clone.setCentralInvPtr(oh.getCentralInvPtr());
    clone.setHomeGuid(oh.getHomeGuid());
    clone.setHomeType(oh.getHomeType());
    clone.setHosts(oh.getHosts());
    clone.setInstalledSWComponents(new ArrayList<>(oh.getInstalledSWComponents()));
    clone.setOCM(oh.getOCM());
    clone.setOwner(oh.getOwner());
    clone.setPatches(oh.getPatches());
    clone.setOracleBaseLocation(oh.getOracleBaseLocation());
    clone.setPlatform(oh.getPlatform());
    clone.setTopComponents(oh.getTopComponents());
    clone.setTopLevelOUI(oh.getTopLevelOUI());
    clone.setType(oh.getType());
    clone.setVersion(oh.getVersion());
    clone.setVersionOPatch(oh.getVersionOPatch());
    clone.setId(UUID.randomUUID().toString());
    return clone;
  }

}
