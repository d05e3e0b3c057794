/*
 * Maps each patch target to the patch locations recorded for it in one session. It is the JAXB
 * root that PatchingInformationStore writes to an XML file. Locations are appended per target
 * without repeats, and reads return copies. clear empties the map but keeps the session ID until
 * init sets a new one.
 */
package com.oracle.glcm.patch.auto.db.framework.patchinfostore;

import com.oracle.glcm.patch.auto.db.framework.patchtarget.PatchApplicableTarget;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder writes the session ID before the map.
 */
@XmlType(name = "patching-information-list", propOrder =
        {"sessionID", "patchInformation"}
        )
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "patching-information-list")
public class PatchingInformation {
  @XmlElement(name = "sessionid",  required = true)
  private String sessionID = "";
  @XmlElementWrapper(name = "patching-information")
  private ConcurrentMap<PatchApplicableTarget, PatchList> patchInformation = new
      ConcurrentHashMap();

  void init(String sessionID) {
    this.sessionID = sessionID;
  }

  // The first location for a target creates its list; later ones are appended unless an equal
  // string is already there, so storing the same path twice keeps one entry.
  void storePatchInformation(PatchApplicableTarget target, String patchLoc) {
    if(this.patchInformation.containsKey(target)) {
      PatchList appliedPatchList = this.patchInformation.get(target);
      if(!appliedPatchList.containsObject(patchLoc)) {
        appliedPatchList.addPatchDetailsToList(patchLoc);
      }
    } else {
      PatchList patchList = new PatchList();
      patchList.addPatchDetailsToList(patchLoc);
      patchInformation.put(target, patchList);
    }

  }

  // Returns a copy for a known target and a new empty list otherwise, never null.
  CopyOnWriteArrayList<String> getSuccessfulPatchList(PatchApplicableTarget target) {
    CopyOnWriteArrayList<String> patchList = new CopyOnWriteArrayList();
    PatchList appliedpatches = null;
    if(this.patchInformation.containsKey(target)) {
      appliedpatches = this.patchInformation.get(target);
      patchList = appliedpatches.getPatchList();
    }
    return patchList;
  }

  String getSessionID() {
    return this.sessionID;
  }

  void clear() {
    this.patchInformation.clear();
  }
}
