package com.oracle.glcm.patch.auto.db.product.summary;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The content of one summary file: the session it belongs to, the target summaries and the
 * general (target-less) summary lines, each kept under its summary id.
 */
@XmlRootElement(name = "patching-summary")
@XmlType(name = "patching-summary", propOrder = {"sessionID", "targetSummaries", "generalSummaries"})
@XmlAccessorType(XmlAccessType.FIELD)
class PatchingSummary {
  @XmlElement(name = "sessionid", required = true)
  String sessionID = "";
  @XmlElement(name = "summary-target-list")
  List<SummaryTargetList> targetSummaries = new ArrayList<SummaryTargetList>();
  @XmlElement(name = "general-summary")
  List<GeneralSummary> generalSummaries = new ArrayList<GeneralSummary>();

  @XmlAccessorType(XmlAccessType.FIELD)
  static class GeneralSummary {
    @XmlAttribute(name = "id")
    SummaryID id;
    @XmlElement(name = "line")
    List<String> lines = new ArrayList<String>();
  }

  SummaryTargetList getTargets(SummaryID id, boolean create) {
    for (SummaryTargetList list : targetSummaries) {
      if (list.id == id) {
        return list;
      }
    }
    if (!create) {
      return null;
    }
    SummaryTargetList list = new SummaryTargetList();
    list.id = id;
    targetSummaries.add(list);
    return list;
  }

  GeneralSummary getGeneral(SummaryID id, boolean create) {
    for (GeneralSummary general : generalSummaries) {
      if (general.id == id) {
        return general;
      }
    }
    if (!create) {
      return null;
    }
    GeneralSummary general = new GeneralSummary();
    general.id = id;
    generalSummaries.add(general);
    return general;
  }
}
