/*
 * Reports a single text for the generate step across all targets. The text is the details of the
 * first entry in the map's iteration order, with the token HOST_LIST replaced by the distinct
 * trimmed host names. Later entries add only their hosts.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.ISummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenerateStepSummaryGenerator
  implements ISummaryGenerator
{
  @Override
  public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command)
  {
    // A null or empty map reports nothing, so generate_desc is always set by the loop below.
    if ((id == SummaryID.generate_step) && (summaryTargetList != null) && (summaryTargetList.size() > 0))
    {
      Set<Map.Entry<SummaryTarget, Summary>> summarySet = summaryTargetList.entrySet();
      ArrayList<String> hostList = new ArrayList<>();
      String generate_desc = null;
      Iterator<Map.Entry<SummaryTarget, Summary>> iterator = summarySet.iterator();
      while (iterator.hasNext())
      {
        Map.Entry<SummaryTarget, Summary> summaryEntry = iterator.next();
        if (generate_desc == null) {
          generate_desc = summaryEntry.getValue().getSummaryDetails() + "\n";
        }
        // Hosts are compared after trimming, so "a " and "a" appear once, and the list keeps
        // first-seen order.
        if (!hostList.contains(summaryEntry.getKey().getHost().trim())) {
          hostList.add(summaryEntry.getKey().getHost().trim());
        }
      }
      if (generate_desc.indexOf("HOST_LIST") != -1) {
        // The token is matched as a regex and replaced by the list's toString, e.g. hosts a and b
        // give "[a, b]".
        generate_desc = generate_desc.replaceAll("HOST_LIST", hostList.toString());
      }
      Reporting.report(generate_desc);
    }
  }
}
