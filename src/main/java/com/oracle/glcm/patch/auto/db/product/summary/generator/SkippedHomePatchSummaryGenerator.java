/*
 * Reports homes skipped during patching for two summary ids that both read summaryList: homes that
 * were missing, or homes skipped because they are managed by admin policy. Each variant prints a
 * localized heading, the list lines and a closing line. Nothing is printed when the list is null
 * or empty, or for any other id.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.product.summary.ISummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;

import java.util.List;
import java.util.Map;

public class SkippedHomePatchSummaryGenerator
  implements ISummaryGenerator
{
  @Override
  public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command)
  {
    if (((id == SummaryID.skipped_home_summary) || (id == SummaryID.skipped_admin_policy_home_summary)) && (summaryList != null) && (!summaryList.isEmpty()))
    {
      if (id == SummaryID.skipped_home_summary)
      {
        Reporting.report(OPatchAutoHelper.getLocalizedString("Summary.missinghome.message", new Object[0]));
        for (String home : summaryList) {
          // Each missing home gets its own leading newline, and a final newline closes the block.
          Reporting.report("\n" + home);
        }
        Reporting.report("\n");
      }
      else if (id == SummaryID.skipped_admin_policy_home_summary)
      {
        Reporting.report(OPatchAutoHelper.getLocalizedString("Summary.adminpolicy.managed.skippedhome.warning", new Object[0]));
        for (String info : summaryList) {
          // Admin-policy lines are printed as given, between the warning and the info message.
          Reporting.report(info);
        }
        Reporting.report(OPatchAutoHelper.getLocalizedString("Summary.adminpolicy.managed.skippedhome.infomsg", new Object[0]));
      }
    }
  }
}
