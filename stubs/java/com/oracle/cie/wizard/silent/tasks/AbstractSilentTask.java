/* Stand-in for Oracle CIE's com.oracle.cie.wizard.silent.tasks.AbstractSilentTask: the base of a task that a plan runs without a user interface. */
package com.oracle.cie.wizard.silent.tasks;

import com.oracle.cie.wizard.tasks.TaskExecutionException;

public abstract class AbstractSilentTask {

  public abstract void execute() throws TaskExecutionException;
}
