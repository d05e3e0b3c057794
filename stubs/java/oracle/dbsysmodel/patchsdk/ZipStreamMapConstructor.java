/* Stand-in for the zip counterpart of Oracle's oracle.dbsysmodel.patchsdk.TarArchiveStreamMapConstructor (its name is
   not visible in the plug-in; this is the type PatchFactory.addZipStreamMapConstructor takes): reads a patch shipped
   as a zip stream into the entry map the PatchValidatorAndGenerator Map methods read. */
package oracle.dbsysmodel.patchsdk;

import java.util.HashMap;
import java.util.zip.ZipInputStream;

public interface ZipStreamMapConstructor {

  HashMap<String, Object> ConstructMap(ZipInputStream zipStream) throws PatchPackageException;
}
