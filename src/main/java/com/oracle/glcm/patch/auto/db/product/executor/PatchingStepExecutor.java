/*
 * Runs each command of an execution step in order through GISystemCall, and maps each outcome to
 * SUCCESS, WARNING or FAILURE, collected in an ExecutionResult. Commands run as root when the
 * step's user is root, and as the Oracle home owner otherwise. Some commands are first wrapped in
 * an sh -c call. Outside analyze mode, a failed command throws CommandFailureException and the
 * rest are skipped; in analyze mode the failure is reported and the loop goes on.
 */
package com.oracle.glcm.patch.auto.db.product.executor;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;
import com.oracle.glcm.patch.auto.db.product.GILogger;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.session.PatchSession;

import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.ApplySqlAction;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.OpatchAction;

/**
 * Runs the shell commands of an execution step.
 *
 */

public class PatchingStepExecutor
{
	/**
	 * Created on the first getInstance() call and reused after that. The class keeps no other
	 * instance state.
	 */
	private static PatchingStepExecutor _stepExecutor;
	private static final Logger _log = Logger.getLogger(PatchingStepExecutor.class.getName()); 
	
	private PatchingStepExecutor()
	{
	}
	
	public static PatchingStepExecutor getInstance()
	{
		if(_stepExecutor == null)
		{
			_stepExecutor = new PatchingStepExecutor();
		}
		return _stepExecutor;
	}
	
	public ExecutionResult processSteps(ExecutionStep step, PatchSession session,byte[] password) throws CommandFailureException
	{
		// The analyze flag is taken from the session, and the step's commands are run with the
		// given password.
		return runGenericShellCommands(step,session.isAnalyze(),password);
	}
	

	/**
	 * Runs all commands of the step, one after another.
	 * @param step
	 * @return
	 */
	private ExecutionResult runGenericShellCommands(ExecutionStep step,boolean isAnalyzeMode, byte[] password) throws CommandFailureException
	{
		ExecutionResult.ExecutionStatus status = ExecutionResult.ExecutionStatus.SUCCESS;
		
		
		String command = ""; 
		String owner = ""; 
		
		// The home's owner is read only when the step's user is not root.
		OracleHome home =step.getRunsOnOracleHome(); 
		// If the specified user in the step is not "root",
		// 	use the owner of the Oracle home
		if( ! "root".equals(step.getUser().getValue())) 
		{
			owner = home.getOwner(); 				
		}
		else
		{
			owner = "root"; 
		}
		
		ActionType automationAction = step.getAutomationAction();
		
		ExecutionResult result = new ExecutionResult(new ArrayList<ExecutionResult.CommandExecutionResult>());
		ArrayList<ExecutionStep.Command> commands = (ArrayList<ExecutionStep.Command>)step.getCommand();
		for(ExecutionStep.Command cmd : commands)
		{
			command = cmd.getValue();
			command = formatCommand(command, automationAction);
			
			_log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.info", new Object[]{owner,command})); 
			
			ExecutionResult.CommandExecutionResult commandResult = runCommand(step, command,owner,password,result);
			// Add result For each command
			result.addCommandResult(commandResult);
			status = commandResult.getStatus();
			String mode = isAnalyzeMode ? OPatchAutoHelper.getLocalizedString("analyzed.session.value", new Object[]{}):
									   OPatchAutoHelper.getLocalizedString("executed.value", new Object[]{});
			// Success and warning are only logged. Earlier results have already been added to the
			// result, so a throw here loses no recorded outcomes, but the remaining commands are
			// not run.
			if(status == ExecutionResult.ExecutionStatus.SUCCESS)
			{
				_log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.execute.success", new Object[]{ mode}));
			}
			else if(status == ExecutionResult.ExecutionStatus.WARNING)
			{
				_log.info(OPatchAutoHelper.getLocalizedString("StepExecutor.command.execute.warning", new Object[]{mode}));
			}
			else if(isAnalyzeMode)
			{
				Reporting.report(OPatchAutoHelper.getLocalizedString("StepExecutor.command.analyze.failure", new Object[]{command}));
			}				
			else
			{
				_log.info("\nFailure in command execution:\n"+command);
				CommandFailureException e = new CommandFailureException(command,commandResult.getMessage(),commandResult.getErrorMessage());
				throw e;
			}
		}
		
		return result;
	}
	
	/**
	 * Wraps commands that need shell handling in "sh -c".
	 * @param command
	 * @param automationAction
	 * @return
	 */
	private String formatCommand(String command,ActionType automationAction)
	{
		//handle the command with ORACLE_HOME and ORACLE_UNQNAME  as a special case
		if(command.startsWith("ORACLE_HOME=") || command.startsWith("ORACLE_UNQNAME=")
				|| (automationAction instanceof CommandAction && (automationAction.getType().startsWith("SqlPatch")
								|| automationAction.getType().equals(DBCommandActionType.SPFilePreReqForUpgradeMode.toString())))
				|| ((automationAction instanceof ApplySqlAction) && !command.startsWith("echo"))
				|| command.startsWith("echo"))
		{ 
			// Wrapping applies to commands that start with an ORACLE_HOME= or ORACLE_UNQNAME=
			// prefix, to CommandActions of type SqlPatch* or SPFilePreReqForUpgradeMode, to
			// ApplySqlActions, and to any echo command. For example, "ORACLE_HOME=/u01 sqlplus x"
			// becomes "/bin/sh -c 'ORACLE_HOME=/u01 sqlplus x'".
			command = GISystemCall.formatSHCommand(command, true);
		}
		return command;
	}
	
	/**
	 * Run one command
	 * @param step
	 * @param command
	 * @param owner
	 * @return
	 * @throws CommandFailureException
	 */
	private ExecutionResult.CommandExecutionResult runCommand(ExecutionStep step, String command,String owner,byte[] password,ExecutionResult result) throws CommandFailureException
	{
		ActionType actionType = step.getAutomationAction(); 
		StringBuffer errorBuff = new StringBuffer(); 
		// Seeded with the command so that the test-reboot path, which runs nothing, still has
		// empty messages to report.
		GISystemCall.ExecReturn er = new GISystemCall.ExecReturn(new String[] {command});
		int status = 0;
		boolean isWarning = false;
		boolean testRebootPatching = false;
		
		try
		{
			// check if test reboot-patching is enabled
			if(   ( command.indexOf("rootcrs.pl") != -1 || command.indexOf("roothas.pl") != -1 )
						&& command.indexOf("-postpatch") != -1
						&& "true".equals(System.getProperty("OPatchauto.TEST_REBOOT_PATCHING")) )
			{
				// Test mode is enabled only for a rootcrs.pl or roothas.pl -postpatch command
				// while the system property is "true". The command is then skipped and treated as
				// status 1.
				testRebootPatching = true;
			}
			if(testRebootPatching)
			{
				status = 1;
			}
			else 
			{
				_log.log(Level.FINE, "Starting command execution...\n"+command);

				if("root".equals(owner))
				{
					// The two-argument overload passes a null username, which process() turns into
					// "root".
					er = GISystemCall.process(command,password);
				}
				else
				{
					er = GISystemCall.process(command, owner,password);
				}

				status = er.getReturnCode();
			}

			if (status == 0 )
			{
				 String outputMsg = er.getNormalMessage();

				// For OPatch commands an exit code of 0 is not trusted: output containing "failed"
				// forces status 1, and any stderr text marks a warning. Commands containing "echo"
				// skip both checks.
				if(actionType instanceof OpatchAction)
				{
					// Opatch was executed successfully but could have been failed.
					// check whether the output has "failed".
					if(command.indexOf("echo") < 0)
					{
						if(outputMsg.lastIndexOf("failed") != -1)
						{
							_log.info("\nOPATCH COMMAND FAILURE :\n"+outputMsg);
							status = 1;
						}
						if (! StringUtil.isNullOrEmpty(er.getErrorMessage()))
						isWarning = true;
					}
				}

				_log.log(Level.INFO, "Successfully executed the above command.\n");
				_log.log(Level.INFO, "Output from the command:");
				_log.log(Level.INFO, outputMsg);
			}
			else
			{
				String normalMsg = er.getNormalMessage();
				String errorMsg = er.getErrorMessage();

				// a reboot-required result is not logged as a failure
				if(testRebootPatching || normalMsg.contains("CLSRSC-400: A system reboot is required to continue installing."))
				{
					if(testRebootPatching)
					{
						Reporting.report(OPatchAutoHelper.getLocalizedString("StepExecutor.test.reboot.message", new Object[]{}));
					}
				}
				else
				{
					_log.log(Level.INFO, "\nCOMMAND EXECUTION FAILURE :\n"+normalMsg+"\nERROR:\n"+errorMsg);
				}
			}

		}
		catch (Exception e)
		{
			GILogger.printStackTrace(e);
			_log.log(Level.WARNING, "\nEXCEPTION CAUGHT:\n"+e.getMessage());
			_log.log(Level.FINE,"Failed to run this command :\n" + command);

			errorBuff = new StringBuffer("Failed to run the command :\n" + command + "\n");

			if(e.getMessage() != null && !e.getMessage().equals(""))
			{
				errorBuff.append(e.getMessage() + "\n");	
			}
			// This also catches the RuntimeException that GISystemCall throws when su, sh, sudo or
			// bash cannot be found, and turns it into a CommandFailureException that names the
			// command.
			throw new CommandFailureException(command,null,errorBuff.toString(),e);
		}

		// Nonzero status gives FAILURE. Status 0 gives WARNING if stderr was seen on an OPatch
		// command, and SUCCESS otherwise.
		ExecutionResult.ExecutionStatus executionStatus = ExecutionResult.ExecutionStatus.FAILURE;
		
		if (status == 0 )
		{
			if(isWarning)
				executionStatus = ExecutionResult.ExecutionStatus.WARNING;
			else
				executionStatus = ExecutionResult.ExecutionStatus.SUCCESS;
		}
		// Add result For each command
		ExecutionResult.CommandExecutionResult commandResult =  result.new CommandExecutionResult(executionStatus,er.getNormalMessage(),er.getErrorMessage(),command);
		return commandResult;
		
	}
}
