/*
 * Turns start or stop log shipping actions into execution steps for RAC database targets in a Data
 * Guard setup. The work is always aimed at the primary database. For a standby target, the step is
 * moved to a host of the primary and holds commands for the primary. For a primary target that has
 * at least one secondary, the step holds commands for the target itself. Each step carries a pair
 * of commands: a launcher line for dgmgrl or sqlplus, then a typed DGMGRL or SQL statement.
 * Targets whose Data Guard status is null or names neither role produce no step.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.DB;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopStartLogShipping extends Command {
    /**
     * Static, so the nested Builder also logs through it.
     */
    static Logger logger = Logger.getLogger(StopStartLogShipping.class.getName());

    /**
     * Either StartLogShipping or StopLogShipping, as the constructor asserts; it chooses the
     * broker state or the archive destination setting.
     */
    private final DBCommandActionType type;
    private final Strategy strat;

    public StopStartLogShipping(ActionType automationAction, DBCommandActionType type,
            Strategy strat) {
        super(automationAction);
        assert (DBCommandActionType.StartLogShipping.equals(type) || DBCommandActionType.StopLogShipping
                .equals(type));
        this.type = type;
        this.strat = strat;
    }



    /**
     * The primary's home comes from the SIDatabase itself or from the first instance of a
     * RACDatabase. A RAC primary with no instances leaves the home null, and the result is then an
     * empty list. Any other target type throws.
     */
    private List<ExecutionStep.Command> getLogShippingCommand(ExecutionStep es, boolean usingBorker,
            AbstractBaseTarget primary) {

        List<ExecutionStep.Command> executionCmds = new ArrayList<ExecutionStep.Command>();
        String dbName = null;
        OracleHome oracleHome = null;

        if (primary instanceof SIDatabase) {
            logger.info("The Primary database is SI database");
            SIDatabase siDB = (SIDatabase) primary;
            oracleHome = siDB.getRuns_from();
            dbName = siDB.getName();
        } else if (primary instanceof RACDatabase) {
            logger.info("The Primary database is RAC database");
            RACDatabase racDB = (RACDatabase) primary;
            dbName = racDB.getName();
            List<RACDBInstance> racInsts = racDB.getDbInstances();
            if ((racInsts != null) && (racInsts.size() > 0)) {
                RACDBInstance inst = racInsts.get(0);
                oracleHome = inst.getRuns_from();
            }
        } else {
            throw new PatchPlanException("Target is not database");
        }

        // The SID is worked out from the step and the primary target, and both launcher forms use
        // it.
        String OracleSid = DBCommandUtils.getOracleSID(es, primary);

        if (oracleHome != null) {

            // With the broker, stopping orcl sends "edit database orcl set
            // state='LOG-TRANSPORT-OFF';" and starting sends state='ONLINE'.
            if (usingBorker) {
                logger.info("Data guard broker is configed");
                String cmd =
                        "ORACLE_HOME=" + oracleHome.getPath() + " ORACLE_SID=" + OracleSid + " "
                                + oracleHome.getPath() + "/bin/dgmgrl /";

                executionCmds.add(new ExecutionStep.Command(cmd));

                String dgmgrlCommand = "";
                if (DBCommandActionType.StopLogShipping.equals(type)) {
                    dgmgrlCommand = "edit database " + dbName + " set state='LOG-TRANSPORT-OFF';";

                } else if (DBCommandActionType.StartLogShipping.equals(type)) {
                    dgmgrlCommand = "edit database " + dbName + " set state='ONLINE';";
                }

                ExecutionStep.Command dgmgrlCmd =
                        new ExecutionStep.Command(dgmgrlCommand, ExecutionStep.Command.CommandType.DGMGRL);
                executionCmds.add(dgmgrlCmd);
            } else {
                logger.info("Data guard broker have not been configed");

                // The launcher connects as sysdba through OS authentication, and the following
                // SQL-typed command carries the statement.
                String cmd =
                        "ORACLE_HOME=" + oracleHome.getPath() + " ORACLE_SID=" + OracleSid + " "
                                + oracleHome.getPath() + "/bin/sqlplus / as sysdba";

                executionCmds.add(new ExecutionStep.Command(cmd));

                String sqlCommand = "";
                if (DBCommandActionType.StopLogShipping.equals(type)) {

                    // Destination 2 is deferred or enabled; scope=both changes both the running
                    // instance and the server parameter file.
                    sqlCommand = "alter system set log_archive_dest_state_2=defer scope=both;";
                } else if (DBCommandActionType.StartLogShipping.equals(type)) {
                    sqlCommand = "alter system set log_archive_dest_state_2=enable scope=both;";
                }
                ExecutionStep.Command sqlCmd =
                        new ExecutionStep.Command(sqlCommand, ExecutionStep.Command.CommandType.SQL);
                executionCmds.add(sqlCmd);
            }
        }

        return executionCmds;
    }

    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        // One populator is shared by all targets in this call.
        CRSContextPopulator contextPopulator =
                new com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator();
        for (AbstractBaseTarget abt : actsOnlyOnTargets) {

            // The assert is active only when assertions are enabled; the check below applies in
            // every case.
            assert (abt instanceof RACDatabase);

            if (!(abt instanceof RACDatabase)) {
                throw new PatchPlanException(
                        "StopStartlogshipping action can act only on RACDBInstance, but found: "
                                + abt.getClass().getName());
            }
            RACDatabase db = (RACDatabase) abt;

            CommandContext cc = contextPopulator.populateContext(g, abt, getHost());
            /**
             * Fix up the context when the action acts on a clone
             * */
            if (automationAction.isActsOnClone()) {
                contextPopulator.fixCloneContext(cc);
            }

            // standby dbs: the commands run on the host of the primary
            if ((db.getDataguardStatus() != null)
                    && (db.getDataguardStatus().toLowerCase().contains("standby"))) {
                logger.info("Current Database is a standby database with dataguardstatus value "
                        + db.getDataguardStatus());
                ExecutionStep es = CommandUtils.getBasicExecutionStep(automationAction, cc, null);

                // A RAC primary is preferred over a single-instance one; if it has neither, no
                // step is added for this standby.
                DB primaryDB = db.getDBsystemInterface().getPrimary();
                if (primaryDB.getRAC() != null) {
                    es.getCommand().addAll(
                            getLogShippingCommand(es, primaryDB.getUsingDataGuardBroker(),
                                    primaryDB.getRAC()));
                    // The step was built from the standby's context, but it is moved to the host
                    // of the primary's first instance so the commands run where the primary lives.
                    es.setHost(primaryDB.getRAC().getDbInstances().get(0).getHost());
                    steps.add(es);
                    logger.info("Change host to host of primary database "
                            + primaryDB.getRAC().getDbInstances().get(0).getHost().getName());
                } else if (primaryDB.getSI() != null) {
                    es.getCommand().addAll(
                            getLogShippingCommand(es, primaryDB.getUsingDataGuardBroker(),
                                    primaryDB.getSI()));
                    es.setHost(primaryDB.getSI().getHost());
                    steps.add(es);
                }
            } else if ((db.getDataguardStatus() != null)
                    && (db.getDataguardStatus().toLowerCase().contains("primary"))) {

                List<DB> secondaryDB = db.getDBsystemInterface().getSecondary();

                // A primary with no secondaries gets no step, because it ships logs nowhere.
                if ((secondaryDB != null) && (secondaryDB.size() > 0)) {
                    logger.info("Current Database is a primary database with dataguardstatus value "
                            + db.getDataguardStatus());
                    ExecutionStep es =
                            CommandUtils.getBasicExecutionStep(automationAction, cc, null);

                    // The broker flag comes from the database's system interface here, while the
                    // standby branch reads it from the primary DB entry.
                    es.getCommand()
                            .addAll(getLogShippingCommand(es,
                                    db.getDBsystemInterface().getUsingDataGuardBroker(), db));
                    steps.add(es);
                }
            }
        }

        return steps;
    }


    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        Class<? extends AbstractBaseTarget> type =
                SystemModelUtils.getClassForType(automationAction.getActsOn());
        // Targets are resolved from the actsOn class and the stripe; generateExecutionSteps then
        // rejects any that are not RACDatabase.
        return g.getTargets(type, automationAction.getStripe());
    }

    public static class Builder implements CommandBuilder {

        @Override
        public Command getCommand(ActionType a, Strategy s) {
            // Returns null for any other action type, so other builders can claim it.
            if ((a instanceof CommandAction)
                    && ((a.getType().equals(DBCommandActionType.StartLogShipping.toString())) || a
                            .getType().equals(DBCommandActionType.StopLogShipping.toString()))) {
                logger.info(" crate stop start log shipping command" + a.getType());
                return new StopStartLogShipping(a, DBCommandActionType.valueOf(a.getType()), s);
            }
            return null;
        }
    }
}
