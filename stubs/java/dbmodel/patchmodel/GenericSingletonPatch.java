/* Stand-in for Oracle's patch model class dbmodel.patchmodel.GenericSingletonPatch: a one-off patch of a patching tool. */
package dbmodel.patchmodel;

public class GenericSingletonPatch extends GenericPatch {

  private PatchType patchType;

  public void setPatchType(PatchType patchType) {
    this.patchType = patchType;
  }
}
