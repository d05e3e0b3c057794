/*
 * Holds, per patch target, the ordered list of analyzed patch infos along with the session ID they
 * belong to. It is the JAXB root that PatchIDProcessor reads from and writes to an XML file.
 * storePatchInformation creates a target's list on first use and then appends, skipping entries
 * the list already contains. Readers get a copy of a target's list or a live view of the targets;
 * init sets the session, and clear empties only the map.
 */
package com.oracle.glcm.patch.auto.db.framework.idprocessor;

import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

/**
 * propOrder fixes the XML order: the session ID first, then the per-target map.
 */
@XmlType(name = "analyzed-patchid-details", propOrder =
        {"sessionID", "patchInformation"}
        )
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "analyzed-patchid-details")
class AnalyzedPatchInfoStore {
  @XmlElement(name = "sessionid",  required = true)
  private String sessionID = "";
  @XmlElement(name = "patching-information-list",  required = true)
  @XmlElementWrapper(name="patching-information-list")
  private ConcurrentMap<PatchApplicableTarget, AnalyzedpatchInfoList> patchInformation = new
      ConcurrentHashMap();

  void init(String sessionID) {
    this.sessionID = sessionID;
  }

  // Two calls with the same target and an equal patch info leave one entry. A different patch info
  // for that target is appended after the earlier ones, so first-seen order is kept.
  void storePatchInformation(PatchApplicableTarget target, OPatchPatchInfo patchInfo) {
    if(this.patchInformation.containsKey(target)) {
      AnalyzedpatchInfoList appliedPatchList = this.patchInformation.get(target);
      if(!appliedPatchList.containsPatchInfo(patchInfo)) {
        appliedPatchList.addPatchDetailsToList(patchInfo);
      }
    } else {
      AnalyzedpatchInfoList analyzedList = new AnalyzedpatchInfoList();
      analyzedList.addPatchDetailsToList(patchInfo);
      patchInformation.put(target, analyzedList);
    }

  }

  // A known target yields a clone, so the caller's edits do not reach the store. An unknown target
  // yields a new empty list rather than null.
  CopyOnWriteArrayList<OPatchPatchInfo> getListofAppliedPatches(PatchApplicableTarget target) {
    CopyOnWriteArrayList<OPatchPatchInfo> patchList = new CopyOnWriteArrayList();
    if(this.patchInformation.containsKey(target)) {
      patchList = (this.patchInformation.get(target)).getPatchList();
    }
    return patchList;
  }

  // Returns the map's live key-set view, so targets stored later can appear during iteration, and
  // removing a key here removes it from the store.
  Set<PatchApplicableTarget> getPatchTargetList() {
    return this.patchInformation.keySet();
  }

  String getSessionID() {
    return this.sessionID;
  }

  // Leaves sessionID unchanged; the caller resets it through init.
  void clear() {
    this.patchInformation.clear();
  }

  // Counts targets, not patches: two patches stored for one target give 1.
  public int  size() {
    return this.patchInformation.size();
  }
}
