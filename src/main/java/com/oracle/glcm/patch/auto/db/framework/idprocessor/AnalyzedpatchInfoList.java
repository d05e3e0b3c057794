/*
 * A JAXB-bound, ordered list of patch infos for one target, written as analyzed-patchinfo elements
 * inside an analyzed-patch-list wrapper.
 */
package com.oracle.glcm.patch.auto.db.framework.idprocessor;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

@XmlAccessorType(XmlAccessType.FIELD)
class AnalyzedpatchInfoList {
  @XmlElementWrapper(name = "analyzed-patch-list")
  @XmlElement(name = "analyzed-patchinfo", required = true)
  private CopyOnWriteArrayList<OPatchPatchInfo> analyzedpatchList = new CopyOnWriteArrayList();

  void addPatchDetailsToList(OPatchPatchInfo patchInfo) {
    this.analyzedpatchList.add(patchInfo);
  }

  /**
   * Relies on OPatchPatchInfo equality through List.contains, so that class decides what counts as
   * a duplicate.
   */
  boolean containsPatchInfo(OPatchPatchInfo patchInfo) {
    return this.analyzedpatchList.contains(patchInfo);
  }

  /**
   * The copy is shallow: the list is new, but the patch info objects are shared.
   */
  CopyOnWriteArrayList<OPatchPatchInfo> getPatchList() {
    return (CopyOnWriteArrayList)this.analyzedpatchList.clone();
  }
}
