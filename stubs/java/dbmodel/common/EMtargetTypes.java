/* Stand-in for Oracle's system model enum dbmodel.common.EMtargetTypes: Enterprise Manager target type names used as
   patch applicability targets. */
package dbmodel.common;

public enum EMtargetTypes {
  cluster, has, oracle_database, rac_database, sample_app
}
