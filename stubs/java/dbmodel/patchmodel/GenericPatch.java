/* Stand-in for Oracle's patch model class dbmodel.patchmodel.GenericPatch: a single patch. */
package dbmodel.patchmodel;

public class GenericPatch extends PatchPackage {
}
