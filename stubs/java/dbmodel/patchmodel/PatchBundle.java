/* Stand-in for Oracle's patch model class dbmodel.patchmodel.PatchBundle: an OPatch bundle patch (bundle.xml, automation/, sub-patch
   directories). */
package dbmodel.patchmodel;

public class PatchBundle extends Bundle {
}
