/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.product.ProductType: a kind of product found in a home (crs, rac, siha, sidb, ...). */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Instance;

public interface ProductType {

  String getType();

  SupportType getSupportType();

  boolean isSupportedHome(Home home) throws OPatchAutoException;

  boolean isSupportedInstance(Instance instance) throws OPatchAutoException;
}
