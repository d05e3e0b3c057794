/*
 * Checks the help text that PrintHelp prints for -sdb. Each run goes through Fixtures.java, which
 * gives back an exit code and the printed output, and the assertions match that output as plain
 * text. Passing r.out as the assertion message shows the whole help when a check fails.
 */
package com.oracle.glcm.patch.auto.db.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class PrintHelpTest {

  @Test
  void printsTheShardedDatabaseUsageOfApplyAndRollback() throws Exception {
    // Both operations share one usage layout, so the same checks run with op put into the expected
    // command line.
    for (String op : Arrays.asList("apply", "rollback")) {
      Fixtures.Run r = Fixtures.java(Collections.<String>emptyList(), PrintHelp.class, op, "-sdb", "-help");
      assertEquals(0, r.exitCode, r.out);
      // mandatory options in their order, then the others in brackets
      assertTrue(r.out.matches("(?s).*opatchauto " + op + " <patch-location>\\s+-sdb\\s+-wallet <wallet>\\s+\\[ .*"), r.out);
      // The optional options are checked one by one with contains, so this test does not fix their
      // order inside the brackets.
      assertTrue(r.out.contains("[ -host <tns-host> ]") && r.out.contains("[ -rolling ]")
          && r.out.contains("[ -port <port> ]") && r.out.contains("[ -sid <sid> ]"), r.out);
      // The line listing the supported values must be present, and its list must start with
      // SEVERE.
      assertTrue(r.out.contains("Supported values : SEVERE"), r.out);
      // At least one example line must follow, with an absolute patch path after the operation.
      assertTrue(r.out.contains("opatchauto " + op + " /"), "examples: " + r.out);
      // When every option given is supported, neither message 68148 nor any text where opatchauto
      // is followed by a dot and a word character may appear.
      assertFalse(r.out.contains("OPATCHAUTO-68148") || r.out.matches("(?s).*\\bopatchauto\\.\\w.*"), r.out);
    }
  }

  @Test
  void hintsWithoutAnOperationAndReportsUnsupportedOptions() throws Exception {
    // Without apply or rollback, only a one-line hint is printed, and the exit code is still 0.
    Fixtures.Run hint = Fixtures.java(Collections.<String>emptyList(), PrintHelp.class, "-sdb", "-help");
    assertEquals(0, hint.exitCode);
    // trim drops the line break around the hint, so only its two lines are compared.
    assertEquals("Try this option : \n\t'opatchauto apply|rollback -sdb -help'", hint.out.trim());

    Fixtures.Run r =
        Fixtures.java(Collections.<String>emptyList(), PrintHelp.class, "apply", "-sdb", "-help", "-oh", "/u01/db");
    assertEquals(0, r.exitCode);
    assertTrue(r.out.startsWith(Fixtures.published(true, "68148", Arrays.asList("-oh", "/u01/db"))), r.out);
    assertTrue(r.out.contains("opatchauto apply <patch-location>"), r.out);
  }
}
