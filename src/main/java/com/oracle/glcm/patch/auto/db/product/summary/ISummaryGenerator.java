package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;

import java.util.List;
import java.util.Map;

/**
 * Reports the part of the session summary stored under one summary id.
 */
public interface ISummaryGenerator {
  void generateSummary(SummaryID id, Map<SummaryTarget, Summary> summaryTargetList, List<String> summaryList,
                       OPatchAutoCommand command);
}
