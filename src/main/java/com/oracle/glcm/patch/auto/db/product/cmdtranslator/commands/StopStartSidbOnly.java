/*
 * Generates shell commands that shut down or start a single-instance database through a small
 * sqlplus script. The Builder creates the command only for StopSIDBOnly or StartSIDBOnly actions.
 * Step generation is inherited from SimpleShellCommand, which obtains its commands from
 * getShellCommands for a given context. The script is placed under the home path plus a
 * temporary-directory constant and is named after the database, so stop and start each use their
 * own file.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopStartSidbOnly extends SimpleShellCommand {

    Logger logger = Logger.getLogger(StopStartSidbOnly.class.getName());
    /**
     * Held as CommandAction, the same object passed to super, so getShellCommands can read the
     * action type.
     */
    CommandAction automationAction;

    public StopStartSidbOnly(CommandAction automationAction) {
        super(automationAction);
        this.automationAction = automationAction;
    }

    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph, List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        return super.generateExecutionSteps(configGraph, actsOnlyOnTargets);
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        logger.log(Level.FINE, "Generating stopstartsidbOnly command.");
        OracleHome oh = context.getTarget(OracleHome.class);
        AbstractBaseTarget db = context.getPrimaryTarget();
        // The home path and the constant are joined directly, so any path separator must come from
        // the constant.
        String dbTmp = oh.getPath() + DBCommonPatchingConstants.OPATCH_AUTO_DBTMP;
        // The database target's name serves as both ORACLE_SID and part of the script name.
        String sid = db.getName();

        List<String> cmds = new ArrayList<>();
        String sidbOnlyOperationFile;
        // Any type other than StopSIDBOnly is treated as start. For example, stopping sid orcl
        // writes <dbTmp>stop_orcl.sql containing "shutdown immediate" and then "quit".
        if (automationAction.getType().equals(DBCommandActionType.StopSIDBOnly.toString())) {
            sidbOnlyOperationFile = dbTmp + "stop_" + sid + ".sql";
            // The script is rebuilt on every run: it is removed, written with >, then extended
            // with >>, so quit always follows the single statement.
            cmds.add("rm -f " + sidbOnlyOperationFile);
            cmds.add("echo 'shutdown immediate' > " + sidbOnlyOperationFile);
        } else {
            sidbOnlyOperationFile = dbTmp + "start_" + sid + ".sql";
            cmds.add("rm -f " + sidbOnlyOperationFile);
            cmds.add("echo 'startup' > " + sidbOnlyOperationFile);
        }
        // quit ends sqlplus after the statement so the shell command returns.
        cmds.add("echo 'quit' >> " + sidbOnlyOperationFile);
        // The cd lets the relative ./bin/sqlplus resolve, e.g. "cd /u01/db; ORACLE_HOME=/u01/db
        // ORACLE_SID=orcl ./bin/sqlplus / as sysdba @<script>".
        String sqlPlusCmd = new StringBuilder()
                .append("cd ").append(oh.getPath()).append("; ORACLE_HOME=").append(oh.getPath())
                .append(" ORACLE_SID=").append(sid).append(" ")
                .append("./bin/sqlplus / as sysdba").append(" @")
                .toString();
        cmds.add(sqlPlusCmd + sidbOnlyOperationFile);
        return cmds;
    }

    public static class Builder implements CommandBuilder<StopStartSidbOnly> {

        @Override
        public StopStartSidbOnly getCommand(ActionType a, Strategy s) {
            // Other action types get null, leaving them to other builders.
            if (a instanceof CommandAction
                    && (a.getType().equals(DBCommandActionType.StopSIDBOnly.toString())
                    || a.getType().equals(DBCommandActionType.StartSIDBOnly.toString()))) {
                return new StopStartSidbOnly((CommandAction) a);
            }
            return null;
        }

    }
}
