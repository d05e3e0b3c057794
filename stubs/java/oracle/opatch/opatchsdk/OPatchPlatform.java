/* Stand-in for Oracle OPatch's oracle.opatch.opatchsdk.OPatchPlatform: one platform a patch is built for, by its ARU
   platform id (e.g. "226" for Linux x86-64); from <os_platforms><platform id=".." name=".."/> of inventory.xml. */
package oracle.opatch.opatchsdk;

public class OPatchPlatform {

  private final String id;
  private final String name;

  public OPatchPlatform(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getID() {
    return id;
  }

  @Override
  public String toString() {
    return name == null || name.length() == 0 ? id : name + " (" + id + ")";
  }
}
