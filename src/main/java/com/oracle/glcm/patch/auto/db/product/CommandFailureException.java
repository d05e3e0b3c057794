/*
 * Checked exception that carries the command that failed and the output it produced, beside the
 * usual message or cause, so a handler can report both. Each constructor stores both strings
 * exactly as given, with no null check.
 */
package com.oracle.glcm.patch.auto.db.product;

public class CommandFailureException extends Exception{
	private static final long serialVersionUID = 1L;
	private String command;
	private String commandOutput;
	
	public CommandFailureException(String command, String commandOutput, String message) {
		super(message);
		this.commandOutput = commandOutput;
		this.command = command;
	}
	
	/**
	 * With only a cause, getMessage returns the cause's toString, as Throwable(Throwable) does.
	 */
	public CommandFailureException(String command, String commandOutput, Throwable t) {
		super(t);
		this.commandOutput = commandOutput;
		this.command = command;
	}
	
	public CommandFailureException(String command, String commandOutput, String message, Throwable t) {
		super(message, t);
		this.command = command;
		this.commandOutput = commandOutput;
	}
	
	public String getCommand() {
		return command;
	}
	
	public String getCommandOutput() {
		return commandOutput;
	}

}
