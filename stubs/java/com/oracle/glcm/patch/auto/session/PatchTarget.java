/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.session.PatchTarget: a home on a host to patch as one product type. */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

public interface PatchTarget {

  Home getHome();

  Host getHost();

  ProductType getProductType();

  /** The product type's name. */
  String getType();

  boolean isRemote() throws OPatchAutoException;
}
