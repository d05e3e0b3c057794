/* Stand-in for Oracle OPatch's oracle.opatch.opatchsdk.OPatchPlatform: one platform a patch is built for, by its ARU
   platform id (e.g. "226" for Linux x86-64); from <os_platforms><platform id=".."/> of inventory.xml. */
package oracle.opatch.opatchsdk;

public class OPatchPlatform {

  private final String id;

  public OPatchPlatform(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }
}
