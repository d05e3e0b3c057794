/* Stand-in for Oracle's patch model enum dbmodel.patchmodel.PatchType: kind of a singleton patch. */
package dbmodel.patchmodel;

public enum PatchType {
  EXALOGIC_ONEOFF
}
