package com.oracle.glcm.patch.auto.db.product.summary;

/**
 * The kinds of summary a session stores; the names are written as they are into the summary files.
 */
public enum SummaryID {
  initialize,
  patching_analyze,
  generate_step,
  binary_patching,
  sdb_patching,
  shard_patching,
  skipped_home_summary,
  skipped_admin_policy_home_summary
}
