/*
 * Turns start or stop dbconsole actions into shell execution steps for RAC database instances and
 * single-instance databases. Steps are built only when CommandUtils.shouldShutdownRACInstance
 * holds for the current patching phase; the strategy then picks one of two paths. The normal path
 * gives each target its own step, which writes the dbconsole command into a script under the
 * Oracle home, runs it with ORACLE_UNQNAME set to the database name, then deletes it. The DCLI
 * path shares one step among all instances of the same RAC database, each adding its own
 * dcli-prefixed command. Builder creates the command only for the two dbconsole action types.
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
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.SIDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopStartDbConsole extends Command {

    /**
     * Either StartDbConsole or StopDbConsole, as the constructor asserts; it chooses between the
     * emctl "start" and "stop" verbs.
     */
    private final DBCommandActionType type;
    /**
     * Checked against Strategy.DCLI to choose the step layout and whether commands get a dcli
     * prefix.
     */
    private final Strategy strat;

    public StopStartDbConsole(ActionType automationAction, DBCommandActionType type, Strategy strat) {
        super(automationAction);
        assert (DBCommandActionType.StartDbConsole.equals(type) || DBCommandActionType.StopDbConsole
                .equals(type));
        this.type = type;
        this.strat = strat;
    }



    /**
     * Both directories are built from the home path, the first host of the home and the database
     * name, and the shell globs them through $(echo ...). For example, path /u01/db, host node1,
     * database orcl and a start action give "if [ -d $(echo
     * /u01/db/oc4j/j2ee/OC4J_DBConsole_node1*_orcl) -a -d $(echo /u01/db/node1*_orcl) ]; then
     * /u01/db/bin/emctl start dbconsole; else echo ...; fi".
     */
    private String getCommandForHost(String dbName, OracleHome oh) {
        String cmd =
                new StringBuilder()
                        .append("if [ -d $(echo ")
                        .append(oh.getPath())
                        .append("/oc4j/j2ee/OC4J_DBConsole_")
                        .append(oh.getHosts().get(0).getHostName())
                        .append("*_")
                        .append(dbName)
                        .append(") -a -d $(echo ")
                        .append(oh.getPath())
                        .append("/")
                        .append(oh.getHosts().get(0).getHostName())
                        .append("*_")
                        .append(dbName)
                        .append(") ]; ")
                        .append("then  ")
                        .append(oh.getPath())
                        .append("/bin/emctl ")
                        .append(
                                DBCommandActionType.StartDbConsole.equals(type) ? "start" : "stop")
                        .append(" dbconsole; ")
                        .append("else ")
                        .append("echo 'dbconsole not configured, hence skipping this step.'; ")
                        .append("fi").toString();

        return cmd;
    }


    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {

        // When this check is false no steps are returned, whatever the strategy.
        if (CommandUtils.shouldShutdownRACInstance(getPatchingPhase())) {
            if (Strategy.DCLI.equals(strat)) {
                return generateDCLIExecutionSteps(g, actsOnlyOnTargets);
            } else {
                return generateNormalExecutionSteps(g, actsOnlyOnTargets);
            }
        }

        return Collections.emptyList();
    }

    protected List<ExecutionStep> generateNormalExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {

        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        for (AbstractBaseTarget abt : actsOnlyOnTargets) {

            // Any target that is neither a RACDBInstance nor an SIDatabase aborts planning for the
            // whole list.
            if (!isValidTarget(abt)) {
                throw new PatchPlanException(
                        "StopStartDbConsole action can act only on RACDBInstance, but found: "
                                + abt.getClass().getName());
            }

            CommandContext cc = getCommandContext(abt, g);

            ExecutionStep es = CommandUtils.getBasicExecutionStep(automationAction, cc, null);

            OracleHome oh = cc.getFirstTarget(OracleHome.class);
            List<String> cmds = new ArrayList<String>();
            // Scripts go under <home>/cfgtoollogs/opatchautodb, with separators from
            // File.separator.
            String DB_LOG =
                    oh.getPath() + File.separator + "cfgtoollogs" + File.separator + "opatchautodb";
            String fileLoc = DB_LOG + File.separator + "dbconsole_exe";
            // The directory must exist before the first redirect writes the script file into it.
            cmds.add("mkdir -p -m 775 " + DB_LOG);
            cmds.add("echo '#!/bin/bash' > " + fileLoc);
            String dbconsoleCmd = getCommandForTarget(abt, cc, es);
            cmds.add("echo '" + dbconsoleCmd + "' >> " + fileLoc);
            // The exit status of the dbconsole command is captured and passed on as the script's
            // own exit status.
            cmds.add("echo 'RESULT=$?' >>" + fileLoc);
            cmds.add("echo 'exit $RESULT' >>" + fileLoc);
            // Execute permission has to be in place before the next command runs the script by its
            // path.
            cmds.add("chmod +x " + fileLoc);
            // ORACLE_UNQNAME is set only for this one run of the script.
            cmds.add("ORACLE_UNQNAME=" + getDBName(abt) + " " + fileLoc);
            cmds.add("rm -rf " + fileLoc);

            for (String cmd : cmds) {
                es.getCommand().add(new ExecutionStep.Command(cmd));
            }
            steps.add(es);
        }
        return steps;
    }


    /**
     * For a RAC instance the name comes from its parent RAC database, so every instance of one
     * database gets the same name.
     */
    private String getDBName(AbstractBaseTarget abt) {
        if (abt instanceof RACDBInstance) {
            RACDBInstance racDB = (RACDBInstance) abt;
            return racDB.getDbRAC().getDatabaseName();
        } else if (abt instanceof SIDatabase) {
            SIDatabase siDB = (SIDatabase) abt;
            return siDB.getDatabaseName();
        } else {
            throw new PatchPlanException(
                    "StopStartDbConsole action can act only on RACDBInstance and SIDatabase, but found: "
                            + abt.getClass().getName());
        }
    }

    private boolean isValidTarget(AbstractBaseTarget abt) {
        if (!(abt instanceof RACDBInstance) && !(abt instanceof SIDatabase)) {
            return false;
        }
        return true;
    }


    /**
     * Instances are grouped by their parent RACDatabase; an SIDatabase is its own key. The first
     * target of each group creates the step from its own context, so later instances reuse that
     * step and its user for their dcli prefix.
     */
    protected List<ExecutionStep> generateDCLIExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {

        Map<AbstractBaseTarget, ExecutionStep> db2step = new HashMap<AbstractBaseTarget, ExecutionStep>();
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();

        for (AbstractBaseTarget abt : actsOnlyOnTargets) {

            if (!(isValidTarget(abt))) {
                throw new PatchPlanException(
                        "StopStartDbConsole action can act only on RACDBInstance, but found: "
                                + abt.getClass().getName());
            }

            CommandContext cc = getCommandContext(abt, g);

            AbstractBaseTarget mapObj = abt;
            if (abt instanceof RACDBInstance) {
                RACDBInstance inst = (RACDBInstance) abt;
                mapObj = inst.getDbRAC();
            }

            ExecutionStep es = db2step.get(mapObj);

            es = (es != null) ? es : CommandUtils.getBasicExecutionStep(automationAction, cc, null);

            // Without this check a shared step would be added to the list once for each instance.
            if (!steps.contains(es)) {
                steps.add(es);
            }

            String cmd = getCommandForTarget(abt, cc, es);

            es.getCommand().add(new ExecutionStep.Command(cmd));

            if (db2step.get(mapObj) == null) {
                db2step.put(mapObj, es);
            }
        }

        return steps;
    }

    /**
     * A new populator is created on each call.
     */
    private CommandContext getCommandContext(AbstractBaseTarget abt, ConfigGraph g) {
        CRSContextPopulator contextPopulator =
                new com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator();
        CommandContext cc = contextPopulator.populateContext(g, abt, getHost());


        /**
         * Fix up the context when the action acts on a clone
         * */
        if (automationAction.isActsOnClone()) {
            contextPopulator.fixCloneContext(cc);
        }

        return cc;
    }


    private String getCommandForTarget(AbstractBaseTarget abt, CommandContext cc, ExecutionStep es) {
        String dbName = getDBName(abt);
        String cmd = getCommandForHost(dbName, cc.getFirstTarget(OracleHome.class));
        // Only the DCLI strategy wraps the command for the hosts found in the context.
        if (Strategy.DCLI.equals(strat)) {
            cmd = CommandUtils.dcliPrefix(cmd, cc.getTargets(Host.class), es.getUser().getValue());
        }

        return cmd;
    }


    @Override
    protected boolean includeTargetByVersion(ConfigGraph configGraph,
            AbstractBaseTarget abstractBaseTarget, ExecutionMode executionMode) {
        // Every target is kept, whatever its version or execution mode.
        return true;
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // The graph's targets are filtered by the model class that the action's actsOn value maps
        // to, and by the action's stripe.
        Class<? extends AbstractBaseTarget> type =
                SystemModelUtils.getClassForType(automationAction.getActsOn());
        return g.getTargets(type, automationAction.getStripe());
    }

    public static class Builder implements CommandBuilder {

        @Override
        public Command getCommand(ActionType a, Strategy s) {
            // Returns null for any other action, so other builders can handle it.
            if ((a instanceof CommandAction)
                    && ((a.getType().equals(DBCommandActionType.StartDbConsole.toString()))
                    || (a.getType().equals(DBCommandActionType.StopDbConsole.toString())))) {
                return new StopStartDbConsole(a, DBCommandActionType.valueOf(a.getType()), s);
            }
            return null;
        }
    }
}
