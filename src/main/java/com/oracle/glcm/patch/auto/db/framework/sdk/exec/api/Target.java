/*
 * Maps a target element of the execution plan to its text, the target name, which JAXB binds
 * through the field.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A target the execution plan applies to, by name.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "target", namespace = "http://oracle.com/schema/opatch/ExecutionPlan")
public class Target
  implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Null on a new instance until JAXB fills it from the element's text.
   */
  @XmlValue
  private String value;

  public String getValue() {
    return value;
  }
}
