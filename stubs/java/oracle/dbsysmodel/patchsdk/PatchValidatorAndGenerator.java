/* Stand-in for Oracle's oracle.dbsysmodel.patchsdk.PatchValidatorAndGenerator: one kind of patch that PatchFactory
   can recognise ("is this location/archive a patch of my kind?") and turn into a dbmodel.patchmodel.PatchPackage.
   The Map forms take the entry map a ZipStreamMapConstructor or TarArchiveStreamMapConstructor built from an archive. */
package oracle.dbsysmodel.patchsdk;

import dbmodel.patchmodel.PatchPackage;

import java.util.Map;

public interface PatchValidatorAndGenerator {

  boolean isPatchValid(String patchLocation) throws PatchPackageException;

  PatchPackage generate(String patchLocation) throws PatchPackageException;

  String getPatchTool();

  boolean isPatchValid(Map streamMap) throws PatchPackageException;

  PatchPackage generate(Map streamMap) throws PatchPackageException;
}
