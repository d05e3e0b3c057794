package com.oracle.glcm.patch.auto.db.product.summary;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The summary of one target: its status (0 ok, 1 failed, 2 stored again on resume) and its text.
 */
@XmlType(name = "summary", propOrder = {"status", "summaryDetails"})
@XmlAccessorType(XmlAccessType.FIELD)
public class Summary {
  @XmlElement(name = "status")
  private int status;
  @XmlElement(name = "summary-details")
  private String summaryDetails;

  public Summary() {
  }

  Summary(int status, String summaryDetails) {
    this.status = status;
    this.summaryDetails = summaryDetails;
  }

  public int getStatus() {
    return status;
  }

  public String getSummaryDetails() {
    return summaryDetails;
  }
}
