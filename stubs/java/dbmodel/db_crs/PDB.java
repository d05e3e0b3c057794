/* Stand-in for Oracle's system model class dbmodel.db_crs.PDB: a pluggable database of a RAC or single-instance database. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;

public class PDB extends AbstractBaseTarget {

  public void setRACDatabase(RACDatabase value) {
    set("RACDatabase", value);
  }

  public void setSIDatabase(SIDatabase value) {
    set("SIDatabase", value);
  }
}
