/* Stand-in for Oracle's patch model enum dbmodel.patchmodel.PatchingTool: the tool that applies a (sub-)patch. */
package dbmodel.patchmodel;

public enum PatchingTool {
  OPATCH, EXAPATCH, NONOPATCH
}
