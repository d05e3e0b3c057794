/*
 * Adds database details to a topology home: a set number, target name and type, primary, Ogg and
 * Dg flags, shard group, space and type, and an owner. The copy constructor promotes a plain
 * HomeImpl, and getShallowCopy reuses that constructor before it carries the added fields across.
 */
package com.oracle.glcm.patch.auto.db.framework.topology;

import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.HomeImpl;

public class DBHomeImpl extends HomeImpl
{
  /**
   * Boxed, so it stays null until set, while the boolean flags default to false.
   */
  private Integer _drsetNumber;
  private String _targetName;
  private boolean _primary;
  private boolean _isOgg;
  private boolean _isDg;
  private String _shardGroupName;
  private String _shardSpaceName;
  private String _shardingType;
  private String _targetType;
  private String _owner;

  public DBHomeImpl()
  {
  }

  /**
   * Copies only the location, inventory pointer, product types, shared home list and host from the
   * given home; every added field keeps its default of null or false.
   */
  public DBHomeImpl(HomeImpl home)
  {
    super.setLocation(home.getLocation());
    super.setInvPtrLoc(home.getInvPtrLoc());
    super.setProductTypes(home.getProductTypes());
    super.setSharedHomeList(home.getSharedHomeList());
    super.setHost(home.getHost());
  }

  public Integer getDrsetNumber() {
    return this._drsetNumber;
  }

  public void setDrsetNumber(Integer _drsetNumber) {
    this._drsetNumber = _drsetNumber;
  }

  public String getTargetName() {
    return this._targetName;
  }

  public void setTargetName(String _targetName) {
    this._targetName = _targetName;
  }

  public boolean isPrimary() {
    return this._primary;
  }

  public void setPrimary(boolean _primary) {
    this._primary = _primary;
  }

  public boolean isOgg() {
    return this._isOgg;
  }

  public void setOgg(boolean _isOgg) {
    this._isOgg = _isOgg;
  }

  public boolean isDg() {
    return this._isDg;
  }

  public void setDg(boolean _isDg) {
    this._isDg = _isDg;
  }

  public String getShardGroupName() {
    return this._shardGroupName;
  }

  public void setShardGroupName(String _shardGroupName) {
    this._shardGroupName = _shardGroupName;
  }

  public String getShardSpaceName() {
    return this._shardSpaceName;
  }

  public void setShardSpaceName(String _shardSpaceName) {
    this._shardSpaceName = _shardSpaceName;
  }

  public String getShardingType() {
    return this._shardingType;
  }

  public void setShardingType(String _shardingType) {
    this._shardingType = _shardingType;
  }

  public String getTargetType() {
    return this._targetType;
  }

  public void setTargetType(String _targetType) {
    this._targetType = _targetType;
  }

  public String getOwner() {
    return this._owner;
  }

  public void setOwner(String owner) {
    this._owner = owner;
  }

  /**
   * Casts the superclass copy to HomeImpl, so a ClassCastException follows if that copy is another
   * Home type. It then copies all ten added fields by reference.
   */
  public Home getShallowCopy()
  {
    Home home = super.getShallowCopy();
    DBHomeImpl dbHome = new DBHomeImpl((HomeImpl)home);

    dbHome._drsetNumber = _drsetNumber;
    dbHome._targetName = _targetName;
    dbHome._targetType = _targetType;
    dbHome._primary = _primary;
    dbHome._isOgg = _isOgg;
    dbHome._isDg = _isDg;
    dbHome._shardGroupName = _shardGroupName;
    dbHome._shardSpaceName = _shardSpaceName;
    dbHome._shardingType = _shardingType;
    dbHome._owner = _owner;

    return dbHome;
  }

  /**
   * Shows only the location, product types, target name and primary flag, separated by spaces.
   */
  public String toString() {
    return getLocation() +
      " " + 
      getProductTypes() +
      " " + 
      getTargetName() + " primary:" + isPrimary();
  }
}
