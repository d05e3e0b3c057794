/*
 * Serializable map from each home path to the patch infos found on it; OracleHomePatchLevelFinder
 * writes it to a file and OracleHomePatchLevelReporter reads it back. Adding the same home twice
 * replaces its earlier list.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

public class OracleHomePatchLevel implements Serializable{
  
  private static final long serialVersionUID = 1L;
  
  private Map<String, List<OPatchPatchInfo>> oracleHomePatchLevel = new HashMap<String, List<OPatchPatchInfo>>();
  
  public void addOracleHomePatchLevel(String oracleHome, List<OPatchPatchInfo> patchBeans){
    oracleHomePatchLevel.put(oracleHome, patchBeans);
  }
  
  public Map<String, List<OPatchPatchInfo>> getOracleHomePatchLevel(){
    return oracleHomePatchLevel;
  }

}
