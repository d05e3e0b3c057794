/* Stand-in for Oracle's oracle.dbsysmodel.patchsdk.TarArchiveStreamMapConstructor: reads a patch shipped as a tar
   stream (commons-compress TarArchiveInputStream) into the entry map the PatchValidatorAndGenerator Map methods read. */
package oracle.dbsysmodel.patchsdk;

import java.util.HashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public interface TarArchiveStreamMapConstructor {

  HashMap<String, Object> ConstructMap(TarArchiveInputStream tarStream) throws PatchPackageException;
}
