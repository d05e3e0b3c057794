/*
 * Reports the shard patching summary by printing each target's details followed by a blank line,
 * in the map's iteration order, and ignores every other summary id. Unlike the binary patching
 * summary, no headline, host or home is printed.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.ISummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;

import java.util.List;
import java.util.Map;

public class ShardingPatchingActionSummaryGenerator
  implements ISummaryGenerator
{
  @Override
  public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command)
  {
    if (id == SummaryID.shard_patching) {
      for (Map.Entry<SummaryTarget, Summary> summaryEntry : summaryTargetList.entrySet()) {
        Reporting.report(summaryEntry.getValue().getSummaryDetails() + "\n");
      }
    }
  }
}
