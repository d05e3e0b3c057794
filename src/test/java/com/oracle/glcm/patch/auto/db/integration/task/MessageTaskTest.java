package com.oracle.glcm.patch.auto.db.integration.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskDescription;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class MessageTaskTest {

  @Test
  void planMessageOutputPrintsItsMessage() throws Exception {
    assertEquals("plan-message-output", MessageTask.class.getAnnotation(TaskDescription.class).name());
    MessageTask task = new MessageTask();
    // as a task runner does: the plan's "message" attribute goes to the @TaskAttribute setter, then execute
    Method setter = MessageTask.class.getMethod("setMessage", String.class);
    assertTrue(setter.getAnnotation(TaskAttribute.class).required());
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      setter.invoke(task, "Patching the Grid home.");
      task.execute();
    } finally {
      System.setOut(old);
    }
    assertEquals("Patching the Grid home.", buf.toString("UTF-8").trim());
  }
}
