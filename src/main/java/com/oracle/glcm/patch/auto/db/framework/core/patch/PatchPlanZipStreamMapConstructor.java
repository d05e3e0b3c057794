package com.oracle.glcm.patch.auto.db.framework.core.patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.ZipStreamMapConstructor;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Builds the map of a zipped patch (the same PatchConstants keys as for a tar patch). The entries are matched by
 * TarArchiveInputStreamMapConstructor itself, which reads them through ZipEntries, a tar view of the zip stream.
 */
public class PatchPlanZipStreamMapConstructor implements ZipStreamMapConstructor {

  @Override
  public HashMap<String, Object> ConstructMap(ZipInputStream zis) throws PatchPackageException {
    if (zis == null) {
      throw new PatchPackageException("The input stream of OPatch compatible patch is <null>. Please check input.");
    }
    return new TarArchiveInputStreamMapConstructor().ConstructMap(new ZipEntries(zis));
  }

  /*
   * The entries of a zip stream as tar entries (name, and size when the zip knows it), with their data: the two
   * calls (getNextTarEntry, read) TarArchiveInputStreamMapConstructor makes on its stream.
   */
  private static class ZipEntries extends TarArchiveInputStream {
    private final ZipInputStream zis;

    ZipEntries(ZipInputStream zis) {
      super(new ByteArrayInputStream(new byte[0]));
      this.zis = zis;
    }

    @Override
    public TarArchiveEntry getNextTarEntry() throws IOException {
      ZipEntry zipEntry = zis.getNextEntry();
      if (zipEntry == null) {
        return null;
      }
      TarArchiveEntry entry = new TarArchiveEntry(zipEntry.getName(), true);
      if (zipEntry.getSize() >= 0) {
        entry.setSize(zipEntry.getSize());
      }
      return entry;
    }

    @Override
    public int read(byte[] buf, int offset, int len) throws IOException {
      return zis.read(buf, offset, len);
    }
  }
}
