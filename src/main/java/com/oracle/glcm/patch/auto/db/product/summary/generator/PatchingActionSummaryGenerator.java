/*
 * Reports the binary patching summary: a fixed localized success headline, then for each target
 * its host, its product type with home, and its details prefixed by "Summary:". No status is
 * checked, so the headline is the same whatever the entries hold.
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

public class PatchingActionSummaryGenerator
  implements ISummaryGenerator
{
  @Override
  public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command)
  {
    // Any other summary id is ignored and nothing is printed.
    if (id == SummaryID.binary_patching)
    {
      Reporting.report(OPatchAutoHelper.getLocalizedString("Patching.summary.success.message", new Object[0]));
      for (Map.Entry<SummaryTarget, Summary> summaryEntry : summaryTargetList.entrySet())
      {
        Reporting.report("Host:" + summaryEntry.getKey().getHost());
        Reporting.report(summaryEntry.getKey().getProductType() + " Home:" + summaryEntry.getKey().getHome());
        // The trailing newline separates one target's block from the next.
        Reporting.report("Summary:" + summaryEntry.getValue().getSummaryDetails() + "\n");
      }
    }
  }
}
