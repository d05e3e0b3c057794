/* Stand-in for Oracle CIE's com.oracle.cie.wizard.tasks.TaskExecutionException: a task failed. */
package com.oracle.cie.wizard.tasks;

public class TaskExecutionException extends Exception {

  private static final long serialVersionUID = 1L;
}
