/*
 * Maps a patch element of the execution plan to its text, the patch ID, which JAXB reads and
 * writes through the field itself.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.exec.api;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A patch the execution plan applies, by ID.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "patch", namespace = "http://oracle.com/schema/opatch/ExecutionPlan")
public class Patch
  implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * Holds the element's whole text content.
   */
  @XmlValue
  private String value;
}
