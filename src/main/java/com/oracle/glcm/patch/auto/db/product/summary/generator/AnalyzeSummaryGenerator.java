/*
 * Reports the analyze-phase summary of a patch session: a localized success or failure headline,
 * then each target's host, product home and details, then a closing published message if any
 * target failed. The headline names the session as rolling back or applying, chosen from the
 * command, and the per-target failure line reuses that word. The private scan decides failure
 * before any per-target output, so the headline can be printed first.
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

public class AnalyzeSummaryGenerator
  implements ISummaryGenerator
{
  @Override
  public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command)
  {
    boolean isFailure = false;
    if (id == SummaryID.patching_analyze)
    {
      // Localized word for the session kind, passed into both the headline and each per-target
      // failure line.
      String sessionVal = command.isRollback() ? OPatchAutoHelper.getLocalizedString("rollingback.value", new Object[0]) : OPatchAutoHelper.getLocalizedString("applying.value", new Object[0]);
      // Any entry with status 1 switches the headline to the failure message.
      if (isFailure(summaryTargetList))
      {
        isFailure = true;
        Reporting.report(OPatchAutoHelper.getLocalizedString("Analyze.failure.message", new Object[] { sessionVal }));
      }
      else
      {
        Reporting.report(OPatchAutoHelper.getLocalizedString("Analyze.success.message", new Object[] { sessionVal }));
      }
      for (Map.Entry<SummaryTarget, Summary> summaryEntry : summaryTargetList.entrySet()) {
        Reporting.report("Host:" + summaryEntry.getKey().getHost());
        Reporting.report(summaryEntry.getKey().getProductType() + " Home:" + summaryEntry.getKey().getHome());
        // Status 1 counts as failed, the same test the isFailure scan uses.
        if (summaryEntry.getValue().getStatus() == 1) {
          Reporting.report(OPatchAutoHelper.getLocalizedString("Analyze.failed.message", new Object[] { sessionVal }));
        }
        Reporting.report(summaryEntry.getValue().getSummaryDetails() + "\n");
      }
      // The local flag set above decides the trailing message, so no second scan of the map is
      // needed.
      if (isFailure) {
        Reporting.report(OPatchAutoHelper.getPublishedMessage(Integer.toString(72053), new Object[0]));
      }
    }
  }
  
  /**
   * Stops at the first entry with status 1; an empty map counts as success.
   */
  private boolean isFailure(Map<SummaryTarget, Summary> summaryTargetList)
  {
    boolean isFailure = false;
    for (Map.Entry<SummaryTarget, Summary> summaryEntry : summaryTargetList.entrySet())
    {
      if (summaryEntry.getValue().getStatus() == 1)
      {
        isFailure = true;
        break;
      }
    }
    return isFailure;
  }
}
