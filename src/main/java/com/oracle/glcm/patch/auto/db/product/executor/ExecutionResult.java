package com.oracle.glcm.patch.auto.db.product.executor;

import java.util.List;

/**
 * The results of the commands of one execution step, in the order they ran.
 */
public class ExecutionResult {

  public static enum ExecutionStatus {
    SUCCESS, WARNING, FAILURE
  }

  private final List<CommandExecutionResult> results;

  public ExecutionResult(List<CommandExecutionResult> results) {
    this.results = results;
  }

  public void addCommandResult(CommandExecutionResult result) {
    results.add(result);
  }

  public List<CommandExecutionResult> getResultList() {
    return results;
  }

  /** True when no command of the step failed. */
  public boolean isSuccessful() {
    for (CommandExecutionResult result : results) {
      if (result.getStatus() == ExecutionStatus.FAILURE) {
        return false;
      }
    }
    return true;
  }

  /** The outcome of one command: its status, standard output, error output and the command itself. */
  public class CommandExecutionResult {
    private final ExecutionStatus status;
    private final String message;
    private final String errorMessage;
    private final String command;

    public CommandExecutionResult(ExecutionStatus status, String message, String errorMessage, String command) {
      this.status = status;
      this.message = message;
      this.errorMessage = errorMessage;
      this.command = command;
    }

    public ExecutionStatus getStatus() {
      return status;
    }

    public String getMessage() {
      return message;
    }

    public String getErrorMessage() {
      return errorMessage;
    }

    public String getCommand() {
      return command;
    }
  }
}
