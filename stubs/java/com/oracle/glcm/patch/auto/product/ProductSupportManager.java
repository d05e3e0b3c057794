/* Stand-in for opatchauto's product support manager (reached through PatchSession): the loaded product supports by id, and the session's options. */
package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoOptions;

public interface ProductSupportManager {

  CommonProductSupport getProductSupport(String id);

  OPatchAutoOptions getOptions();
}
