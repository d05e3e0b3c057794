/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.topology.Home: an Oracle home on a host, with the product types found in it. */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.util.Set;

public interface Home {

  String getLocation();

  String getInvPtrLoc();

  Host getHost();

  Set<ProductType> getProductTypes();

  /** True when the same home (a shared file system) is also seen from other hosts. */
  boolean isSharedHome();
}
