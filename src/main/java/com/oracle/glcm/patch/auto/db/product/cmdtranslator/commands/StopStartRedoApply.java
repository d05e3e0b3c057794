/*
 * Builds execution steps that stop or start redo apply (managed standby recovery) on physical
 * standby databases whose Data Guard setup does not use the broker. generateExecutionSteps walks
 * the targets, builds a CommandContext for each through CRSContextPopulator and skips any target
 * that is not a physical standby or that uses the broker. For each remaining target it creates a
 * basic step and appends the shell and SQL commands from getRedoApplyCommand. Outside STANDALONE
 * mode, those commands write the SQL to a temp file and then run sqlplus on that file. Builder
 * creates the command only for StartRedoApply or StopRedoApply actions.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopStartRedoApply extends Command {

    /**
     * Static because the static nested Builder logs through it as well.
     */
    static Logger logger = Logger.getLogger(StopStartLogShipping.class.getName());

    /**
     * Chooses which SQL statement is emitted; the constructor's assertion is checked only when
     * Java assertions are enabled.
     */
    private final DBCommandActionType type;
    private final Strategy strat;

    public StopStartRedoApply(ActionType automationAction, DBCommandActionType type, Strategy strat) {
        super(automationAction);
        assert (DBCommandActionType.StartRedoApply.equals(type) || DBCommandActionType.StopRedoApply.equals(type));
        this.type = type;
        this.strat = strat;
    }

    /**
     * generateExecutionSteps calls this only for RACDatabase or SIDatabase targets, so one of the
     * two branches always sets dbName and oracleHome; both branches read the home from the
     * context's first OracleHome.
     */
    private List<ExecutionStep.Command> getRedoApplyCommand(ExecutionStep es, CommandContext cc) {
        List<ExecutionStep.Command> executionCmds = new ArrayList<>();
        String dbName = null;
        OracleHome oracleHome = null;
        AbstractBaseTarget standby = cc.getPrimaryTarget();
        if (standby instanceof RACDatabase) {
            RACDatabase rac = (RACDatabase) standby;
            dbName = rac.getDatabaseName();
            oracleHome = cc.getFirstTarget(OracleHome.class);
        } else if (standby instanceof SIDatabase) {
            SIDatabase sidb = (SIDatabase) standby;
            dbName = sidb.getDatabaseName();
            oracleHome = cc.getFirstTarget(OracleHome.class);
        }
        // The SID comes from the step and target rather than from dbName, so the command can
        // address the local instance of a RAC database.
        String oracleSid = DBCommandUtils.getOracleSID(es, standby);

        logger.info("Data guard broker have not been configed");

        // For a home at /u01/db with SID orcl1 this builds "ORACLE_HOME=/u01/db ORACLE_SID=orcl1
        // /u01/db/bin/sqlplus / as sysdba", a single shell line that sets both variables only for
        // that sqlplus process.
        String sqlplusCmd = "ORACLE_HOME=" + oracleHome.getPath(); //Set Oracle_home
        sqlplusCmd = sqlplusCmd + " ORACLE_SID=" + oracleSid; //Set Oracle Sid
        sqlplusCmd = sqlplusCmd + " " + oracleHome.getPath() + "/bin/sqlplus / as sysdba"; //add sqlplus executable binary

        // CANCEL stops redo apply; for StartRedoApply, DISCONNECT FROM SESSION runs recovery in
        // the background so the sqlplus session can return.
        String sqlCommand = "ALTER DATABASE RECOVER MANAGED STANDBY DATABASE CANCEL;";
        if (DBCommandActionType.StartRedoApply.equals(type)) {
            sqlCommand = "ALTER DATABASE RECOVER MANAGED STANDBY DATABASE DISCONNECT FROM SESSION;";
        }
        if (ExecutionMode.STANDALONE.equals(PatchPlanner.getInstance().getOPlanEnv().getExecutionMode())) {
            //STANDALONE -- just log on to sqlplus and execute the sql command
            executionCmds.add(new ExecutionStep.Command(sqlplusCmd)); //log onto sqlplus
            executionCmds.add(new ExecutionStep.Command(sqlCommand, ExecutionStep.Command.CommandType.SQL));
        } else {
            // Every other mode runs plain shell commands, so the SQL is staged in a file and
            // sqlplus is started with it as a script.
            String tmpSqlFile = getTmpSqlFile(cc);
            //create the sql file and execute it by running sqlplus @sqlfile
            executionCmds.add(new ExecutionStep.Command(wrapSqlSteps(sqlCommand, tmpSqlFile, true)));
            executionCmds.add(new ExecutionStep.Command(wrapSqlSteps("EXIT;", tmpSqlFile)));
            //construct sqlplus command
            sqlplusCmd = sqlplusCmd + " @" + tmpSqlFile;
            executionCmds.add(new ExecutionStep.Command(sqlplusCmd));
        }
        return executionCmds;
    }

    /**
     * Appends to an existing file; only the first write of a script passes true.
     */
    private String wrapSqlSteps(String cmd, String tmpSqlFile) {
        return wrapSqlSteps(cmd, tmpSqlFile, false);
    }

    private String wrapSqlSteps(String cmd, String tmpSqlFile, boolean firstSqlCmd) {
        if (firstSqlCmd) {
            // the file is made anew (set -C: not over a file that another user put there in the meantime)
            return "echo \"" + cmd + "\" | (rm -f " + tmpSqlFile + " && set -C && cat > " + tmpSqlFile + ")";
        } else {
            // The SQL text is placed inside echo's double quotes, so it is emitted literally only
            // while it contains no double quote or shell expansion character.
            return "echo \"" + cmd + "\" >> " + tmpSqlFile;
        }
    }

    private String getTmpSqlFile(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        // A null home name becomes empty and spaces are removed, so home "db home" owned by
        // "oracle" gives /tmp/dbhome_oracle.sql; stop and start for the same home and owner share
        // this one path.
        String ohName = oh.getName() == null ? ""
                : oh.getName().replace(" ", "");
        String user = oh.getOwner();
        String tmpSqlFile = "/tmp/" + ohName + "_" + user + ".sql";
        return tmpSqlFile;
    }

    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {

        List<ExecutionStep> steps = new ArrayList<>();
        CRSContextPopulator contextPopulator = new CRSContextPopulator();

        for (AbstractBaseTarget abt : actsOnlyOnTargets) {
            assert (abt instanceof RACDatabase || abt instanceof SIDatabase);
            // Repeats the assertion as a real check so other target types are rejected even when
            // assertions are disabled.
            if (!(abt instanceof RACDatabase) && !(abt instanceof SIDatabase)) {
                throw new PatchPlanException("StopStartRedoApply action can act only on RACDatabase and SIDatabase, but found: "
                        + abt.getClass().getName());
            }
            CommandContext cc = contextPopulator.populateContext(g, abt, getHost());
            // For clone actions the context is adjusted before the standby and broker checks and
            // before any command is built.
            if (automationAction.isActsOnClone()) {
                contextPopulator.fixCloneContext(cc);
            }
            if (DBCommandUtils.isPhysicalStandbyDatabase(abt)) {
                /**
                 * Redo apply is applicable only when database on this host is
                 * configured as standby for primary database.
                 */
                logger.info("Current Database is a standby database " + abt.getName());

                /**
                 * In case of databases with broker configured, no commands
                 * are executed here.
                 */
                if (!DBCommandUtils.isUsingBroker(abt)) {
                    // The basic step carries the action and context; the redo apply commands are
                    // appended to its command list in the order they must run.
                    ExecutionStep es = CommandUtils.getBasicExecutionStep(automationAction, cc, null);
                    es.getCommand().addAll(getRedoApplyCommand(es, cc));
                    steps.add(es);
                }
            }
        }
        return steps;
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // Targets are those of the type named by the action's actsOn, filtered by its stripe.
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(automationAction.getActsOn());
        return g.getTargets(type, automationAction.getStripe());
    }

    public static class Builder implements CommandBuilder {

        @Override
        public Command getCommand(ActionType a, Strategy s) {
            // Returns null for anything that is not a CommandAction of type StartRedoApply or
            // StopRedoApply; otherwise the type string is mapped to the enum with valueOf.
            if (!(a instanceof CommandAction
                    && (a.getType().equals(DBCommandActionType.StartRedoApply.toString())
                    || a.getType().equals(DBCommandActionType.StopRedoApply.toString())))) {
                return null;
            }
            logger.info(" crate stop start log shipping command" + a.getType());
            return new StopStartRedoApply(a, DBCommandActionType.valueOf(a.getType()), s);
        }
    }
}
