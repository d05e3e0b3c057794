/*
 * Builds prerequisite execution steps that check whether a RAC database was started from an SPFILE
 * before datapatch runs in SQL patch upgrade mode. generateExecutionSteps fills a CRS context for
 * each target and passes it to getExecutionStep. That method queues shell commands that create a
 * log directory under the Oracle home. The commands then write and run a sqlplus script that
 * spools the init file type, and write and run a bash script that exits with 2 unless the spool
 * reads SPFILE. The static DB_LOG is set in getExecutionStep and read by both script writers, so
 * it must be assigned before they run. The nested Builder creates the command only for the
 * matching action type.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.engine.ContextPopulator;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.patchmodel.GenericPatch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class SpfFilePreReqCommand extends Command {

	/**
	 * Static, so it is shared by every instance of the command. It stays null until the first step
	 * that gets past the running check assigns it.
	 */
	private static String DB_LOG = null;

	public SpfFilePreReqCommand(ActionType automationAction) {
		super(automationAction);
		this.automationAction = automationAction;
	}

	@Override
	protected List<ExecutionStep> generateExecutionSteps(
			ConfigGraph configGraph, List<? extends AbstractBaseTarget> list) {
		List<ExecutionStep> steps = new ArrayList<>();
		ContextPopulator contextPopulator = new CRSContextPopulator();
		for (AbstractBaseTarget target : list) {
			CommandContext context = contextPopulator.populateContext(
					configGraph, target, getHost());
			// For actions on a cloned home, the context is adjusted before the step is built from
			// it.
			if (automationAction.isActsOnClone()) {
				contextPopulator.fixCloneContext(context);
			}
			ExecutionStep executionStep = getExecutionStep(context);
			// getExecutionStep returns null when the SQL, upgrade-mode or RAC database conditions
			// fail, and those targets add no step.
			if (executionStep != null) {
				steps.add(executionStep);
			}
		}
		return steps;
	}

	private ExecutionStep getExecutionStep(CommandContext context) {
		OracleHome oh = context.getFirstTarget(OracleHome.class);
		AbstractBaseTarget primaryTarget = context.getPrimaryTarget();
		boolean isSQLPatchUpgradeMode = DBCommandUtils.isSQLPatchUpgradeMode();
		ExecutionStep executionStep = null;
		// Patches registered for the rac applicability target type, which decide whether a SQL
		// command applies to this target.
		List<GenericPatch> patches = PatchPlanner.getInstance().getOPlanEnv()
				.getPatchesBag()
				.getPatchesForTargetType(
						CommandUtils
								.getApplicabilityTargetType(CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac
										.toString()));

		// All three conditions must hold, otherwise executionStep stays null.
		if (DBCommandUtils.shouldExecuteSqlCommand(primaryTarget, patches,
				automationAction)
				&& isSQLPatchUpgradeMode
				&& primaryTarget instanceof RACDatabase) {

			executionStep = CommandUtils.getBasicExecutionStep(
					automationAction, context, null);
			// If no instance on the step's host reports running, the basic step is returned
			// without any of the SPFILE commands.
			if (!isDBRunning((RACDatabase) primaryTarget,
					executionStep.getHost())) {
				return executionStep;
			}
			List<String> cmds = new ArrayList<String>();
			// For example, an Oracle home of /u01/db on Unix gives
			// /u01/db/cfgtoollogs/opatchautodb, the directory that holds spfquery.sql, spf.txt and
			// checkSpfFile.
			DB_LOG = oh.getPath() + File.separator + "cfgtoollogs"
					+ File.separator + "opatchautodb";
			cmds.add("mkdir -p -m 775 " + DB_LOG);
			// create a spf query file
			String spfQueryFile = DB_LOG + File.separator + "spfquery.sql";
			makeSpoolCommand(cmds, spfQueryFile);
			// ORACLE_HOME and ORACLE_SID are set inline for this one sqlplus call, and the script
			// path is appended after the @.
			String sqlPlusCmd = "cd " + oh.getPath()
					+ "; ORACLE_HOME=" + oh.getPath() + " ORACLE_SID="
					+ DBCommandUtils.getOracleSID(executionStep, primaryTarget)
					+ " " + "./bin/sqlplus / as sysdba @";
			cmds.add(sqlPlusCmd + spfQueryFile);
			makeShellFileContentToSearchContent(cmds, DB_LOG + File.separator
					+ "checkSpfFile");
			// The checker must be written, made executable and then run, in this order, after
			// sqlplus has produced spf.txt. Its exit status of 2 is what reports the failure.
			cmds.add("chmod +x " + DB_LOG + File.separator + "checkSpfFile");
			cmds.add(DB_LOG + File.separator + "checkSpfFile");
			for (String cmd : cmds) {
				executionStep.getCommand().add(new ExecutionStep.Command(cmd));
			}
		}
		return executionStep;
	}

	/**
	 * Returns true when any instance of racDB whose host name matches host has an isRunning value
	 * of exactly "yes". A null or any other value counts as not running.
	 */
	private boolean isDBRunning(RACDatabase racDB, Host host) {
		boolean isRunning = false;
		for (RACDBInstance rdbi : racDB.getDbInstances()) {
			if (host.getHostName().equals(rdbi.getHost().getHostName())) {
				String isInsRunnning = rdbi.getIsRunning();
				if (isInsRunnning != null && "yes".equals(isInsRunnning)) {
					isRunning = true;
				}
			}
		}
		return isRunning;
	}

	public void makeShellFileContentToSearchContent(List<String> cmd,
			String fileLoc) {

		// Writes a shell script that exits with 0 if the spooled spf.txt
		// says SPFILE, and with 2 otherwise
		cmd.add("echo '#!/bin/bash' > " + fileLoc);
		// Reads spf.txt as it was spooled by the SQL script that the commands run earlier.
		cmd.add("echo 'CAT_VAL=`cat " + DB_LOG + File.separator + "spf.txt"
				+ "`' >> " + fileLoc);
		cmd.add("echo 'if [ $CAT_VAL = \"SPFILE\" ]; then' >> " + fileLoc);
		cmd.add("echo '   exit 0' >> " + fileLoc);
		cmd.add("echo 'else' >> " + fileLoc);
		cmd.add("echo '  echo ' Datapatch pre check exiting with failure status, as database is not using Spfile.'' >> "
				+ fileLoc);
		cmd.add("echo '   exit 2' >> " + fileLoc);
		cmd.add("echo 'fi' >> " + fileLoc);

	}

	private void makeSpoolCommand(List<String> cmds, String fileLoc) {

		// Writes a SQL script that spools the init file type (SPFILE or
		// PFILE) to spf.txt
		cmds.add("echo 'SET HEADING OFF' > " + fileLoc);
		cmds.add("echo 'SET SERVEROUTPUT OFF' >> " + fileLoc);
		cmds.add("echo 'SPOOL " + DB_LOG + File.separator + "spf.txt"
				+ "' >> " + fileLoc);
		// The query yields PFILE when the spfile parameter has a null value and SPFILE otherwise.
		// The backslashes keep the shell's double quotes from expanding $parameter or ending the
		// echo early.
		cmds.add("echo \"SELECT DECODE(value, NULL, 'PFILE', 'SPFILE') "
				+ "\\\"Init File Type\\\" FROM sys.v_\\$parameter WHERE name = 'spfile';\" >> "
				+ fileLoc);
		cmds.add("echo 'SPOOL OFF' >> " + fileLoc);
		cmds.add("echo 'quit' >> " + fileLoc);

	}

	@Override
	protected List<? extends AbstractBaseTarget> getApplicableTargets(
			ConfigGraph configGraph) {

		// All targets of the type the action acts on, not only the
		// applicable ones
		final Class<? extends AbstractBaseTarget> type = SystemModelUtils
				.getClassForType(automationAction.getActsOn());

		// Targets are filtered by the action's stripe as well as by type.
		return configGraph.getTargets(type, automationAction.getStripe());

	}

	public static class Builder implements
			CommandBuilder<SpfFilePreReqCommand> {
		@Override
		public SpfFilePreReqCommand getCommand(ActionType action,
				Strategy strategy) {
			// Returns null for actions that are not a CommandAction or whose type is not
			// SPFilePreReqForUpgradeMode.
			if (!(action instanceof CommandAction)
					|| !action
							.getType()
							.equals(DBCommandActionType.SPFilePreReqForUpgradeMode
									.toString())) {
				return null;
			}
			return new SpfFilePreReqCommand(action);
		}

	}
}
