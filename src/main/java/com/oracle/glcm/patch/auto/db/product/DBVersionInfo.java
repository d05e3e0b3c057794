/*
 * Reports plugin version strings by key; each requested key adds its entry to one sorted map that
 * is returned to the caller.
 */
package com.oracle.glcm.patch.auto.db.product;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DBVersionInfo {

  public static enum VersionKey 
  {
    OPATCHAUTODB
  }

  Map<String,String> versionMap = new TreeMap<String,String>();
  public DBVersionInfo()
  {

  }
  
  /**
   * Returns the field itself, not a copy, so entries from earlier calls stay, and asking for a key
   * again only overwrites its value.
   */
  public Map<String, String> getPluginVersions(List<VersionKey> versionKeyList)
  {
    for(VersionKey versionKey : versionKeyList) 
    {
      switch(versionKey) 
      {
        case OPATCHAUTODB :
          getOpatchAutoDBVersion();
    }
  }
  return versionMap;
  }

  private void getOpatchAutoDBVersion()
  { 
    String ver = "12.2.0.1.6";
    versionMap.put("OpatchautoDB",ver);
  }


}
