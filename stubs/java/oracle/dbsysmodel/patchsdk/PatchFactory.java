/* Stand-in for Oracle's oracle.dbsysmodel.patchsdk.PatchFactory: a chain of PatchValidatorAndGenerators. Given a patch
   directory, or a zip or tar stream (first read into an entry map by the registered map constructor), it asks each
   registered validator in the order added and returns the patch model of the first one that says the patch is valid;
   null if none does. */
package oracle.dbsysmodel.patchsdk;

import dbmodel.patchmodel.PatchPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class PatchFactory {

  private final List<PatchValidatorAndGenerator> validators = new ArrayList<PatchValidatorAndGenerator>();
  private ZipStreamMapConstructor zipMapConstructor;
  private TarArchiveStreamMapConstructor tarMapConstructor;

  public void addPatchValidatorAndGenerator(PatchValidatorAndGenerator validator) {
    validators.add(validator);
  }

  public void addZipStreamMapConstructor(ZipStreamMapConstructor constructor) {
    zipMapConstructor = constructor;
  }

  public void addTarArchiveStreamMapConstructor(TarArchiveStreamMapConstructor constructor) {
    tarMapConstructor = constructor;
  }

  public PatchPackage getInstance(String patchLocation) throws PatchPackageException {
    for (PatchValidatorAndGenerator validator : validators) {
      if (validator.isPatchValid(patchLocation)) {
        return validator.generate(patchLocation);
      }
    }
    return null;
  }

  public PatchPackage getInstance(ZipInputStream zipStream) throws PatchPackageException {
    if (zipMapConstructor == null) {
      throw new PatchPackageException("No zip stream map constructor was added to the patch factory.");
    }
    return getInstance(zipMapConstructor.ConstructMap(zipStream));
  }

  public PatchPackage getInstance(TarArchiveInputStream tarStream) throws PatchPackageException {
    if (tarMapConstructor == null) {
      throw new PatchPackageException("No tar archive stream map constructor was added to the patch factory.");
    }
    return getInstance(tarMapConstructor.ConstructMap(tarStream));
  }

  private PatchPackage getInstance(HashMap<String, Object> streamMap) throws PatchPackageException {
    for (PatchValidatorAndGenerator validator : validators) {
      if (validator.isPatchValid(streamMap)) {
        return validator.generate(streamMap);
      }
    }
    return null;
  }
}
