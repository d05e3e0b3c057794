/*
 * Groups the summaries for one SummaryID by target and is written as XML, with the id as an
 * attribute and the entries inside a summary-list wrapper.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The target summaries stored under one summary id, in the order they were first stored.
 */
@XmlType(name = "summary-target-list", propOrder = {"summaryList"})
@XmlAccessorType(XmlAccessType.FIELD)
public class SummaryTargetList {
  @XmlAttribute(name = "id")
  SummaryID id;
  // Storing an equal SummaryTarget again replaces its summary but keeps the entry's first
  // position.
  @XmlElementWrapper(name = "summary-list")
  private LinkedHashMap<SummaryTarget, Summary> summaryList = new LinkedHashMap<SummaryTarget, Summary>();

  // Returns the live map rather than a copy; callers add and replace summaries through it.
  public Map<SummaryTarget, Summary> getSummaryList() {
    return summaryList;
  }
}
