/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.product.ProductTypeImpl: a product type known by its name and
 * support type. The marker files the plug-in hands in are not used: nothing asks this type to recognise a home.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.Serializable;
import java.util.Set;

public class ProductTypeImpl implements ProductType, Serializable {

  private static final long serialVersionUID = 1L;

  private final String type;
  private final SupportType supportType;

  public ProductTypeImpl(String type, SupportType supportType, Set<String> markerFilePaths, boolean matchAll) {
    this.type = type;
    this.supportType = supportType;
  }

  public String getType() {
    return type;
  }

  public SupportType getSupportType() {
    return supportType;
  }

  public boolean isSupportedHome(Home home) throws OPatchAutoException {
    return false;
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
