/*
 * Holds a caller-chosen name, path and Oracle base location for a clone home;
 * MakeCloneHome.getHomeClone reads it from a home's properties and rejects it when the path is
 * null.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cookies;

public class CloneCookie
{

  String clonePath = null;

  String cloneName = null;

  String cloneOracleBaseLocation = null;

  public void setClonePath(String clonePath)
  {
    this.clonePath = clonePath;
  }

  public String getClonePath()
  {
    return clonePath;
  }

  public void setCloneName(String cloneName)
  {
    this.cloneName = cloneName;
  }

  public String getCloneName()
  {
    return cloneName;
  }

  public void setCloneOracleBaseLocation(String oracleBaseLocation)
  {
    this.cloneOracleBaseLocation = oracleBaseLocation;
  }

  public String getCloneOracleBaseLocation()
  {
    return cloneOracleBaseLocation;
  }

}
