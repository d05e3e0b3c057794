/*
 * Identifies a summary by host name, Oracle home location and product type, and serves as the key
 * of SummaryTargetList's map, so targets equal in all three strings address the same entry.
 */
package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The host, home and product type a summary belongs to.
 */
@XmlType(name = "summary-target", propOrder = {"host", "home", "productType"})
@XmlAccessorType(XmlAccessType.FIELD)
public class SummaryTarget {
  @XmlElement(name = "host")
  private String host;
  @XmlElement(name = "home")
  private String home;
  @XmlElement(name = "product-type")
  private String productType;

  // JAXB needs this no-argument constructor to build instances when reading summary files.
  public SummaryTarget() {
  }

  // Copies only plain strings out of the patch target, so two different PatchTarget objects with
  // the same values give equal keys.
  SummaryTarget(PatchTarget target) {
    this.host = target.getHost().getHost();
    this.home = target.getHome().getLocation();
    this.productType = target.getType();
  }

  public String getHost() {
    return host;
  }

  public String getHome() {
    return home;
  }

  public String getProductType() {
    return productType;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SummaryTarget)) {
      return false;
    }
    SummaryTarget other = (SummaryTarget) o;
    // Null fields compare equal to null, so targets missing the same element still match.
    return Objects.equals(host, other.host) && Objects.equals(home, other.home)
        && Objects.equals(productType, other.productType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(host, home, productType);
  }
}
