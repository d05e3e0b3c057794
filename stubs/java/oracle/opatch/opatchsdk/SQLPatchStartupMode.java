/* Stand-in for Oracle OPatch's oracle.opatch.opatchsdk.SQLPatchStartupMode: the database startup mode in which a SQL
   patch's post-install (datapatch) must run; from <sql_patch_database_startup_mode> of the patch's inventory.xml. */
package oracle.opatch.opatchsdk;

public enum SQLPatchStartupMode {
  UPGRADE,
  NORMAL
}
