/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.session.PatchSession: what a patch action may ask of the running opatchauto session. */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;

import java.io.File;

public interface PatchSession {

  OPatchAutoCommand getCommand();

  OPatchAutoOptions getOptions();

  CredentialManager getCredentialManager();

  Goal getCurrentGoal();

  File getOPatchAutoHome();

  String getPatchId();

  String getPatchLocation();

  String getPatchBaseDirectory();

  PatchPlanManager getPatchPlanManager();

  PatchTracking getPatchTracking();

  ProductSupportManager getProductSupportManager();

  boolean isAnalyze();

  boolean isRollback();
}
