/* Stand-in for Oracle's system model class dbmodel.common.OUIComponent: an installed OUI component of an Oracle
   home (name such as "oracle.crs", "oracle.server", and version). */
package dbmodel.common;

public class OUIComponent extends AbstractBaseTarget {
}
