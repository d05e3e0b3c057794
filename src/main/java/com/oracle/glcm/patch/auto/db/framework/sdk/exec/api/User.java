/*
 * Maps a user element of the execution plan to its text, which JAXB binds through the field; the
 * setter lets code build one for marshalling.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * The OS user an execution step runs as ("root" for root steps).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "user", namespace = "http://oracle.com/schema/opatch/ExecutionPlan")
public class User
  implements Serializable
{

  private static final long serialVersionUID = 1L;

  @XmlValue
  private String value;

  public String getValue() {
    return value;
  }

  /**
   * The string is stored as given, with no trimming or check.
   */
  public void setValue(String value) {
    this.value = value;
  }
}
