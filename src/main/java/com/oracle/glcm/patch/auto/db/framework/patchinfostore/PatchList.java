/*
 * An ordered list of patch location strings for one target, copied out on read so callers cannot
 * change the stored list.
 */
package com.oracle.glcm.patch.auto.db.framework.patchinfostore;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlElementWrapper;

public class PatchList {
  @XmlElementWrapper(name = "patch-list")
  private CopyOnWriteArrayList<String> patchlocation = new CopyOnWriteArrayList();

  void addPatchDetailsToList(String patchLoc) {
    this.patchlocation.add(patchLoc);
  }

  /**
   * Matching uses exact String equality, so two spellings of the same path count as different.
   */
  boolean containsObject(String patchLoc) {
    return this.patchlocation.contains(patchLoc);
  }

  CopyOnWriteArrayList<String> getPatchList() {
    return (CopyOnWriteArrayList) this.patchlocation.clone();
  }
}
