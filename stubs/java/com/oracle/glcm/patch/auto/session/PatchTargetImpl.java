/* Stand-in for opatchauto's patch target: pairs a home (on its host) with one of its product types; remote when its host is. */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.Serializable;

public class PatchTargetImpl implements PatchTarget, Serializable {

  private static final long serialVersionUID = 1L;

  private final Home home;
  private final ProductType productType;

  public PatchTargetImpl(Home home, ProductType productType) {
    this.home = home;
    this.productType = productType;
  }

  public Home getHome() {
    return home;
  }

  public Host getHost() {
    return home.getHost();
  }

  public ProductType getProductType() {
    return productType;
  }

  public String getType() {
    return productType.getType();
  }

  public boolean isRemote() throws OPatchAutoException {
    return getHost().isRemote();
  }

  public boolean equals(Object o) {
    if (!(o instanceof PatchTargetImpl)) {
      return false;
    }
    PatchTargetImpl that = (PatchTargetImpl) o;
    return home.equals(that.home) && productType.equals(that.productType);
  }

  public int hashCode() {
    return 31 * home.hashCode() + productType.hashCode();
  }

  public String toString() {
    return getType() + ":" + getHost() + ":" + home.getLocation();
  }
}
