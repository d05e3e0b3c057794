/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.product.SupportType: what a product type is recognised by (home: an Oracle home). */
package com.oracle.glcm.patch.auto.product;

public enum SupportType {
  home
}
