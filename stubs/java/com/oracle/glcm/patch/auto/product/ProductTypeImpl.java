/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.product.ProductTypeImpl: a product type recognised by marker
 * files under the home (paths relative to the home); all of them must exist when matchAll, else one is enough.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

public class ProductTypeImpl implements ProductType, Serializable {

  private static final long serialVersionUID = 1L;

  private final String type;
  private final SupportType supportType;
  private final Set<String> markerFilePaths;
  private final boolean matchAll;

  public ProductTypeImpl(String type, SupportType supportType, Set<String> markerFilePaths, boolean matchAll) {
    this.type = type;
    this.supportType = supportType;
    this.markerFilePaths = markerFilePaths == null ? new LinkedHashSet<String>()
        : new LinkedHashSet<String>(markerFilePaths);
    this.matchAll = matchAll;
  }

  public String getType() {
    return type;
  }

  public SupportType getSupportType() {
    return supportType;
  }

  public boolean isSupportedHome(Home home) throws OPatchAutoException {
    if (supportType != SupportType.home || home == null || home.getLocation() == null) {
      return false;
    }
    if (markerFilePaths.isEmpty()) {
      return true;
    }
    int found = 0;
    for (String marker : markerFilePaths) {
      if (new File(home.getLocation(), marker).exists()) {
        found++;
      }
    }
    return matchAll ? found == markerFilePaths.size() : found > 0;
  }

  public boolean isSupportedInstance(Instance instance) throws OPatchAutoException {
    return false;
  }

  public boolean equals(Object o) {
    if (!(o instanceof ProductTypeImpl)) {
      return false;
    }
    ProductTypeImpl that = (ProductTypeImpl) o;
    return type.equals(that.type) && supportType == that.supportType;
  }

  public int hashCode() {
    return 31 * type.hashCode() + supportType.hashCode();
  }

  public String toString() {
    return type + " [" + supportType + "]";
  }
}
