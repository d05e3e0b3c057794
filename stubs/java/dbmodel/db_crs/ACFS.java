/* Stand-in for Oracle's system model class dbmodel.db_crs.ACFS: an ACFS file system of a HAS stack. */
package dbmodel.db_crs;

import dbmodel.common.AbstractBaseTarget;

public class ACFS extends AbstractBaseTarget {
}
