package com.oracle.glcm.patch.auto.db.integration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class MessageTaskTest {

  @Test
  void planMessageOutputPrintsItsMessage() throws Exception {
    MessageTask task = new MessageTask();
    // System.out is swapped to capture what the task prints. The finally block restores it even if
    // execute throws, so later tests print normally.
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      // as a task runner does: the plan's "message" attribute goes to the setter, then execute
      task.setMessage("Patching the Grid home.");
      task.execute();
    } finally {
      System.setOut(old);
    }
    // trim ignores a trailing line separator.
    assertEquals("Patching the Grid home.", buf.toString("UTF-8").trim());
  }
}
