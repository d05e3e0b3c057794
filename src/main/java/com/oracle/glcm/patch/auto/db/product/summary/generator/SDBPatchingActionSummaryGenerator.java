/*
 * Reports the standby database patching summary in two passes: first the plain strings in
 * summaryList, then the per-target details. Details that mention a data guard DR-set are held back
 * and printed last in ascending DR-set number; all other details print at once in the map's
 * iteration order.
 */
package com.oracle.glcm.patch.auto.db.product.summary.generator;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.product.summary.ISummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.Summary;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryTarget;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SDBPatchingActionSummaryGenerator
  implements ISummaryGenerator
{
  @Override
  public void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList, OPatchAutoCommand command)
  {
    // Lines from summaryList always go out before any target details.
    if ((summaryList != null) && (id == SummaryID.sdb_patching)) {
      for (String summary : summaryList) {
        Reporting.report(summary);
      }
    }
    // Data guard summaries are keyed by DR-set number so they are reported in order
    TreeMap<Integer, String> summaryMap = new TreeMap<>();
    
    if ((summaryTargetList != null) && (id == SummaryID.sdb_patching)) {
      for (Map.Entry<SummaryTarget, Summary> summaryEntry : summaryTargetList.entrySet())
      {
        String summaryDetails = summaryEntry.getValue().getSummaryDetails();
        if (summaryDetails.contains("Patching summary for data guard with DR-set number"))
        {
          // The DR-set number is the single character two places after the first colon, e.g. "with
          // DR-set number: 3 ..." yields 3; only one digit is read, and a repeated number keeps
          // just the later details.
          int drsetIndex = summaryDetails.indexOf(":");
          String drsetStr = summaryDetails.substring(drsetIndex + 2, drsetIndex + 3);
          int drsetNum = Integer.parseInt(drsetStr);
          summaryMap.put(Integer.valueOf(drsetNum), summaryDetails);
        }
        else
        {
          Reporting.report(summaryDetails + "\n");
        }
      }
    }
    // The map is created above, so only the size check matters; nothing is printed when no data
    // guard details were found.
    if ((summaryMap != null) && (summaryMap.size() > 0))
    {
      Collection summaryContents = summaryMap.values();
      Iterator itr = summaryContents.iterator();
      while (itr.hasNext()) {
        Reporting.report(itr.next() + "\n");
      }
    }
  }
}
