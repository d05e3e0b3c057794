/*
 * Turns an apply-sql automation action into execution steps that run SQL*Plus against
 * single-instance or RAC databases. generateExecutionSteps builds a context for each applicable
 * target and adjusts it for clone homes. It skips RAC One Node instances that are not running and
 * asks getExecutionStep for one step per remaining target. For the apply, rollback, switchback and
 * restore types the SQL comes from each patch's patch metadata XML; for every other type it comes
 * from the action's own SQL commands. Outside standalone mode each SQL line is echoed into a file
 * under /tmp, and a last sqlplus command runs that file; in standalone mode the sqlplus command
 * and the SQL lines become separate commands. The firstSqlCommand flag is shared across calls, so
 * one step's lines must be wrapped in order after getExecutionStep resets it.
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
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.Patchmd;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.SystemModelUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.VariableResolver;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandUtils;
import com.oracle.glcm.patch.auto.db.product.cookies.CRSMakeCloneHome;
import com.oracle.glcm.patch.auto.db.product.engine.CRSContextPopulator;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.ApplySqlAction;
import oracle.opatch.system.db.automation.jaxb.SqlCommandType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Per-step state lives in the instance field firstSqlCommand, so one instance builds one step at a
 * time.
 */
public class SqlCommand extends Command {
    /**
     * Action type names, compared case-insensitively with the action's getType(). The first four
     * take their SQL from patch metadata; Streams and startDGBroker are special-cased further
     * down.
     */
    private static String applyType = "apply";
    private static String rollbackType = "rollback";
    private static String switchbackType = "switchback";
    private static String restoreType = "restore";
    private static String streamsType = "Streams";
    private static String startDGBrokerType = "startDGBroker";

    Logger logger = Logger.getLogger(SqlCommand.class.getName());
    /**
     * The same action object given to super, kept with its ApplySqlAction type so its SQL-specific
     * getters can be called without a cast.
     */
    ApplySqlAction sqlAutomationAction;

    public SqlCommand(ApplySqlAction automationAction) {
        super(automationAction);
        this.sqlAutomationAction = automationAction;
    }

    /**
     * Builds one step for the given context, or returns null when the action should not run there
     * or no SQL was produced.
     */
    public ExecutionStep getExecutionStep(CommandContext context) {
        AbstractBaseTarget primaryTarget = context.getPrimaryTarget();
        // Reset so the first echoed line of this step recreates the temp SQL file instead of
        // appending to the previous step's content.
        firstSqlCommand = true;
        if (applyType.equalsIgnoreCase(sqlAutomationAction.getType())
                || rollbackType.equalsIgnoreCase(sqlAutomationAction.getType())
                || switchbackType.equalsIgnoreCase(sqlAutomationAction.getType())
                || restoreType.equalsIgnoreCase(sqlAutomationAction.getType())) {
            ExecutionStep executionStep = null;

            // Patches for the rac applicability target type; the same list decides whether to run
            // and supplies the per-patch SQL below.
            List<GenericPatch> patches = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag()
                    .getPatchesForTargetType(CommandUtils.getApplicabilityTargetType(
                            CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.rac.toString()));
            boolean isPatchmdExist = false;
            if (!DBCommandUtils.shouldExecuteSqlCommand(primaryTarget, patches, sqlAutomationAction)) {
                return null;
            }
            // The rebuilt context replaces the caller's for everything below, including the temp
            // file name and the sqlplus command.
            if (DBCommandUtils.isPhysicalStandbyDatabase(primaryTarget)) {
                // Physical standby databases get a context rebuilt for the standby
                context = DBCommandUtils.resetContextForStandbyDB(primaryTarget);
            }
            // Outside standalone mode the step starts from the basic step and gets its sqlplus
            // command last; in standalone mode the sqlplus command comes first.
            if (!IsStandaloneExecutionMode()) {
                executionStep = CommandUtils.getBasicExecutionStep(sqlAutomationAction, context, null);
            } else {
                executionStep = getSqlPlusStep(context);
            }

            // If acts_on_clone property is set to true for apply-sql-action and this
            // particular sql action is
            // running on remote db, we should not run sql on clone but just on original
            // home.
            if (automationAction.isActsOnClone() && DBCommandUtils.isRemoteDB(context.getPrimaryTarget())) {
                logger.info("Current step is running on remote db " + context.getPrimaryTarget().getDisplayName()
                        + ". Set acts_on_clone property to null");
                executionStep.getAutomationAction().setActsOnClone(null);
            }

            for (GenericPatch patch : patches) {
                String patchmdXMLContent = null;
                // Only these two patch kinds carry patch metadata XML; other patch kinds
                // contribute nothing.
                if (patch instanceof OPatchSingleton || patch instanceof CompositePatch) {
                    if (patch instanceof OPatchSingleton) {
                        OPatchSingleton opatchPatch = (OPatchSingleton) patch;
                        patchmdXMLContent = opatchPatch.getPatchMDxml();
                    } else {
                        CompositePatch comPatch = (CompositePatch) patch;
                        patchmdXMLContent = comPatch.getPatchMDxml();
                    }

                    // Null or empty XML is skipped. isPatchmdExist becomes true only here, and it
                    // later decides whether sqlplus is pointed at the temp file.
                    if (patchmdXMLContent != null && patchmdXMLContent.length() > 0) {
                        isPatchmdExist = true;
                        try {
                            Patchmd patchmd = new Patchmd(patchmdXMLContent);
                            String sqlcmd = null;
                            // The patch metadata gives one apply and one rollback script.
                            // Switchback derives its SQL from the rollback script, and restore
                            // from the apply script run out of the clone home.
                            if (applyType.equalsIgnoreCase(sqlAutomationAction.getType())) {
                                sqlcmd = buildSqlCmd(patchmd
                                        .getApplySQLPlusCommand());
                            } else if (rollbackType.equalsIgnoreCase(sqlAutomationAction.getType())) {
                                sqlcmd = buildSqlCmd(patchmd.getRollbackSQLPlusCommand());
                            } else if (switchbackType.equalsIgnoreCase(sqlAutomationAction.getType())) {
                                sqlcmd = buildSwitchbackCmd(context,
                                        patchmd.getRollbackSQLPlusCommand());
                            } else if (restoreType.equalsIgnoreCase(sqlAutomationAction.getType())) {
                                sqlcmd = buildRestoreCmd(context, patchmd.getApplySQLPlusCommand());
                            }

                            if (!IsStandaloneExecutionMode()) {
                                // The SQL is turned into a shell echo line that writes it into the
                                // temp file, so sqlplus later runs it as a script.
                                ExecutionStep.Command exeStepCmd = new ExecutionStep.Command(wrapSqlSteps(executionStep, sqlcmd,
                                        context));
                                executionStep.getCommand().add(exeStepCmd);
                            } else {
                                ExecutionStep.Command exeStepCmd = new ExecutionStep.Command(sqlcmd,
                                        ExecutionStep.Command.CommandType.SQL);
                                executionStep.getCommand().add(exeStepCmd);
                            }

                        } catch (Patchmd.PatchmdParsingException e) {
                            logger.log(Level.WARNING,
                                    "PatchmdParsingException occurred in SqlCommand.getExecutionStep()", e);
                        }
                    }
                }
            }

            if (!IsStandaloneExecutionMode()) {
                // EXIT is written last so the sqlplus session ends after the script. Then the
                // sqlplus command is added, with @tmpfile only if some patch had metadata.
                executionStep.getCommand().add(new ExecutionStep.Command(wrapSqlSteps(executionStep, "EXIT;", context)));
                executionStep.getCommand().add(new ExecutionStep.Command(getSqlPlusStep(executionStep, context, isPatchmdExist)));
                // A list of two or fewer entries is taken as holding only EXIT and sqlplus, with
                // no patch SQL, so the step is dropped.
                if (executionStep.getCommand().size() <= 2) {
                    return null;
                }
            } else if (executionStep.getCommand().size() < 2) {
                return null;
            }
            return executionStep;
        } else {
            ExecutionStep executionStep = null;
            // startDGBroker runs only in a Data Guard configuration that uses the broker. Every
            // other type here runs without this check.
            if (startDGBrokerType.equalsIgnoreCase(sqlAutomationAction.getType())) {
                if (!DBCommandUtils.isDataGuardConfig(primaryTarget)
                        || !DBCommandUtils.isUsingBroker(primaryTarget)) {
                    return null;
                }
                if (DBCommandUtils.isPhysicalStandbyDatabase(primaryTarget)) {
                    context = DBCommandUtils.resetContextForStandbyDB(primaryTarget);
                }
            }
            if (!IsStandaloneExecutionMode()) {
                executionStep = CommandUtils.getBasicExecutionStep(sqlAutomationAction, context, null);
                // The action's own SQL commands are echoed into the temp file, then EXIT, then
                // sqlplus is always run on that file.
                executionStep.getCommand().addAll(getWrapSqlCommand(executionStep, context));
                executionStep.getCommand().add(new ExecutionStep.Command(wrapSqlSteps(executionStep, "EXIT;", context)));
                executionStep.getCommand().add(new ExecutionStep.Command(getSqlPlusStep(executionStep, context, true)));
            } else {
                executionStep = getSqlPlusStep(context);
                executionStep.getCommand().addAll(getSqlCommand(context));
            }
            return executionStep;
        }

    }

    boolean firstSqlCommand = true;

    private String wrapSqlSteps(String cmd, String tmpSqlFile) {
        String wrapedStep;
        // Single-quoting keeps the shell from expanding $ and other characters inside the SQL
        // text.
        String quotedCmd = shellSingleQuote(cmd);
        // The first line of a step replaces the file and later lines append to it. Wrapping out of
        // order would leave an earlier step's lines in the file or drop this step's first lines.
        if (firstSqlCommand) {
            // the file is made anew (set -C: not over a file that another user put there in the meantime)
            wrapedStep = "echo " + quotedCmd + " | (rm -f " + tmpSqlFile + " && set -C && cat > " + tmpSqlFile + ")";
            firstSqlCommand = false;
        } else {
            wrapedStep = "echo " + quotedCmd + " >> " + tmpSqlFile;
        }
        return wrapedStep;
    }

    private static String shellSingleQuote(String value) {
        // Each embedded quote ends the quoted part, adds an escaped quote and reopens, e.g. it's
        // becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private String wrapSqlSteps(ExecutionStep step, String cmd, CommandContext context) {
        String tmpSqlFile = getTmpSqlFile(step, context);
        // The placeholder takes the upper-cased database name from getOracleSID(context), e.g.
        // orcl becomes ORCL.
        if (cmd.contains("${Uppercase_ORACLE_SID}")) {
            cmd = cmd.replaceAll("\\$\\{Uppercase_ORACLE_SID\\}", getOracleSID(context).toUpperCase());
        }
        return wrapSqlSteps(cmd, tmpSqlFile);
    }

    private String getTmpSqlFile(ExecutionStep step, CommandContext context) {
        // The name depends only on the context and the step, so repeated calls during one step
        // give the same path. The echo lines and the @ argument of sqlplus must match.
        String oracleSID = DBCommandUtils.getOracleSID(step, context.getPrimaryTarget());
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        String ohName = oh.getName() == null ? "" : oh.getName().replace(" ", "");
        String user = oh
                .getOwner();
        // Example: home name "db home 1", owner oracle and SID orcl1 give
        // /tmp/dbhome1_oracle_orcl1.sql.
        String tmpSqlFile = "/tmp/" + ohName + "_" + user + "_" + oracleSID + ".sql";
        return tmpSqlFile;
    }

    private boolean IsStandaloneExecutionMode() {

        return ExecutionMode.STANDALONE
                .equals(PatchPlanner.getInstance().getOPlanEnv().getExecutionMode());
    }

    /**
     * Adds " @<temp file>" only outside standalone mode and only when flag is true; otherwise
     * returns the bare sqlplus invocation.
     */
    private String getSqlPlusStep(ExecutionStep executionStep, CommandContext context, boolean flag) {
        String cmd = getSqlPlusStepCommand(executionStep, context);
        if (!IsStandaloneExecutionMode() && flag) {
            String tmpSqlFile = getTmpSqlFile(executionStep, context);
            cmd = cmd + " @" + tmpSqlFile;
        }
        return cmd;
    }

    private ExecutionStep getSqlPlusStep(CommandContext context) {
        ExecutionStep executionStep = CommandUtils.getBasicExecutionStep(sqlAutomationAction, context, null);
        String cmd = getSqlPlusStepCommand(executionStep, context);
        executionStep.getCommand().add(new ExecutionStep.Command(cmd));
        return executionStep;
    }

    /**
     * Example shape: cd /scripts ; ORACLE_HOME=/u01/home ORACLE_SID=orcl1 /u01/home/bin/sqlplus /
     * as sysdba. The binary always comes from the context's home path, while ORACLE_HOME and the
     * cd target may point at a clone.
     */
    private String getSqlPlusStepCommand(ExecutionStep executionStep, CommandContext context) {
        String cmd = null;
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        AbstractBaseTarget primaryTarget = context.getPrimaryTarget();

        String scriptLocationRoot = getScriptLocationRoot(context);
        String oracleHomePath = getOracleHomePath(context);
        String OracleSid = DBCommandUtils.getOracleSID(executionStep, primaryTarget);

        if (primaryTarget instanceof SIDatabase || primaryTarget instanceof RACDatabase
                || primaryTarget instanceof RACDBInstance) {
            cmd = new StringBuilder().append("cd ").append(scriptLocationRoot)
                    .append(" ; ")
                    .append("ORACLE_HOME=").append(oracleHomePath)
                    .append(" ORACLE_SID=").append(OracleSid)
                    .append(" ").append(oh.getPath()).append("/bin/sqlplus / as ")
                    .append(sqlAutomationAction.getConnectAs()).toString();
        } else {
            // Any other primary target type stops planning with a PatchPlanException.
            throw new PatchPlanException(
                    "SqlCommand action can act only on RACDatabase, SIDatabase, but found: "
                            + primaryTarget.getClass().getName());
        }
        return cmd;
    }

    private List<ExecutionStep.Command> getSqlCommand(CommandContext context) {
        List<ExecutionStep.Command> cmdList = new ArrayList<ExecutionStep.Command>();
        for (oracle.opatch.system.db.automation.jaxb.SqlCommand sc : sqlAutomationAction.getSqlCommand()) {
            // Used in standalone mode: each trimmed command has its context properties resolved
            // and becomes its own SQL-type command. It carries the fatal-error text when error
            // handling is present.
            String rep_sqlcmd = VariableResolver.replaceContextProperties(sc.getCommand().trim(),
                    context);
            ExecutionStep.Command sqlcmd = new ExecutionStep.Command(rep_sqlcmd, ExecutionStep.Command.CommandType.SQL);
            if (sc.getErrorHandling() != null) {
                sqlcmd.setErrorMessage(sc.getErrorHandling().getFatalError());
            }
            cmdList.add(sqlcmd);
        }
        return cmdList;
    }

    private List<ExecutionStep.Command> getWrapSqlCommand(ExecutionStep step, CommandContext context) {
        List<ExecutionStep.Command> cmdList = new ArrayList<ExecutionStep.Command>();
        String tmpSqlFile = getTmpSqlFile(step, context);

        for (oracle.opatch.system.db.automation.jaxb.SqlCommand sc : sqlAutomationAction.getSqlCommand()) {
            String rep_sqlcmd = VariableResolver.replaceContextProperties(sc.getCommand().trim(),
                    context);
            if (rep_sqlcmd.contains("${Uppercase_ORACLE_SID}")) {
                rep_sqlcmd = rep_sqlcmd.replaceAll("\\$\\{Uppercase_ORACLE_SID\\}", getOracleSID(context).toUpperCase());
            }
            // Line breaks become spaces and runs of spaces shrink to one, so each statement is
            // echoed as a single line.
            if (rep_sqlcmd.contains("\n")) {
                rep_sqlcmd = rep_sqlcmd.replaceAll("\n", " ");
                rep_sqlcmd = rep_sqlcmd.replaceAll("[ ]+", " ");
            }
            ExecutionStep.Command sqlcmd = new ExecutionStep.Command((wrapSqlSteps(rep_sqlcmd, tmpSqlFile)));

            if (sc.getErrorHandling() != null) {
                sqlcmd.setErrorMessage(sc.getErrorHandling().getFatalError());
            }
            cmdList.add(sqlcmd);
        }
        return cmdList;
    }

    private String getOracleHomePath(CommandContext context) {
        // Only switchback can run with ORACLE_HOME set to the clone home; every other type uses
        // the original home.
        if (switchbackType.equalsIgnoreCase(sqlAutomationAction.getType())) {
            SqlCommandType type = null;
            // Every SQL command of the action must have the same type, or an
            // IllegalArgumentException is thrown. With no commands, type stays null and the
            // original home is used.
            for (oracle.opatch.system.db.automation.jaxb.SqlCommand cmd : sqlAutomationAction.getSqlCommand()) {
                SqlCommandType cmdType = cmd.getType();
                if (type == null) {
                    type = cmdType;
                } else if (!cmdType.equals(type)) {
                    throw new IllegalArgumentException(
                            "Invalid automation xml: SQL command types under one apply-sql-action must "
                                    + "all either be (INLINE_SOURCE and SCRIPT_IN_ORACLE_HOME) or "
                                    + "(SCRIPT_IN_CLONED_ORACLE_HOME). "
                                    + "Found both one of each variety in this case.");
                }
            }

            if (SqlCommandType.SCRIPT_IN_CLONED_ORACLE_HOME.equals(type)) {
                String clonePath = getClonePath(context);
                return clonePath;
            } else {
                return context.getFirstTarget(OracleHome.class).getPath();
            }
        }
        return context.getFirstTarget(OracleHome.class).getPath();

    }

    private String getScriptLocationRoot(CommandContext context) {
        SqlCommandType type = null;
        for (oracle.opatch.system.db.automation.jaxb.SqlCommand cmd : sqlAutomationAction.getSqlCommand()) {
            SqlCommandType tmp = cmd.getType();
            // INLINE_SOURCE counts as SCRIPT_IN_ORACLE_HOME, so those two may be mixed, while
            // mixing either with SCRIPT_IN_CLONED_ORACLE_HOME throws.
            if (tmp.equals(SqlCommandType.INLINE_SOURCE)) {
                tmp = SqlCommandType.SCRIPT_IN_ORACLE_HOME;
            }

            if (type == null) {
                type = tmp;
            } else if (!tmp.equals(type)) {
                throw new IllegalArgumentException(
                        "Invalid automation xml: SQL command types under one apply-sql-action must "
                                + "all either be (INLINE_SOURCE and SCRIPT_IN_ORACLE_HOME) or "
                                + "(SCRIPT_IN_CLONED_ORACLE_HOME). "
                                + "Found both one of each variety in this case.");
            }
        }

        // On a remote database the scripts are always read from the original home, matching the
        // clearing of acts_on_clone in getExecutionStep.
        if (DBCommandUtils.isRemoteDB(context.getPrimaryTarget())) {
            type = SqlCommandType.SCRIPT_IN_ORACLE_HOME;
        }

        if (SqlCommandType.SCRIPT_IN_CLONED_ORACLE_HOME.equals(type)) {
            String clonePath = getClonePath(context);
            return clonePath;
        } else {
            return context.getFirstTarget(OracleHome.class).getPath();
        }
    }

    private String getOracleSID(CommandContext context) {
        AbstractBaseTarget primaryTarget = context.getPrimaryTarget();

        // Returns the database name, not an instance SID. Unlike getSqlPlusStepCommand, a
        // RACDBInstance target is rejected here.
        if (primaryTarget instanceof RACDatabase) {
            RACDatabase racDB = (RACDatabase) primaryTarget;
            return racDB.getDatabaseName();
        } else if (primaryTarget instanceof SIDatabase) {
            SIDatabase siDB = (SIDatabase) primaryTarget;
            return siDB.getDatabaseName();
        } else {
            throw new PatchPlanException(
                    "SqlCommand action can act only on RACDatabase, SIDatabase, but found: "
                            + primaryTarget.getClass().getName());
        }
    }

    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
            List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> steps = new ArrayList<ExecutionStep>();
        // extract context from applicable targets
        CRSContextPopulator contextPopulator = new CRSContextPopulator();
        for (AbstractBaseTarget target : actsOnlyOnTargets) {
            // Each target gets its own context, built from the graph, the target and this
            // command's host.
            CommandContext context = contextPopulator.populateContext(g, target,
                    this.getHost());
            // With the skip-target cookie set, savePDBState and discardPDBState keep the
            // unmodified context. Every other case with acts_on_clone set is switched to the clone
            // context.
            if (CommandUtils.isSkipTargetCookieSet(this, target)
                    && (sqlAutomationAction.getType()
                            .equals(DBCommandActionType.savePDBState.toString())
                            || sqlAutomationAction.getType()
                                    .equals(DBCommandActionType.discardPDBState.toString()))) {
                // savePDBState or discardPDBState on a skipped target keeps the original context
            } else if (sqlAutomationAction.isActsOnClone()) {
                contextPopulator.fixCloneContext(context);
            }

            if (target instanceof RACDBInstance){
                RACDBInstance dbInst = (RACDBInstance) target;
                // A RAC One Node instance that is not running is left out, and no step is made for
                // it.
                if ("racone".equals(dbInst.getDbRAC().getDatabaseType()) 
                && "no".equals(dbInst.getIsRunning())) {
                    continue;
                }
            }
            ExecutionStep executionStep=getExecutionStep(context);
            if(executionStep != null) {
                steps.add(executionStep);
            }
            
        }
        return steps;
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // Targets are those of the class named by the action's acts-on value, within the action's
        // stripe.
        Class<? extends AbstractBaseTarget> type = SystemModelUtils.getClassForType(
                this.automationAction.getActsOn());
        return g.getTargets(type, automationAction.getStripe());
    }

    private String buildSqlCmd(String sqlScript) {
        if (sqlScript == null) {
            logger.log(Level.WARNING, "SqlCommand.buildSqlCmd(): Sql command is empty.");
            return "";
        }
        // Only the first "$ORACLE_HOME/" is replaced by "@", e.g. $ORACLE_HOME/rdbms/admin/x.sql
        // becomes @rdbms/admin/x.sql, relative to the directory the sqlplus command changes into.
        return sqlScript.replaceFirst("\\$ORACLE_HOME\\/", "@");
    }

    private String buildSwitchbackCmd(CommandContext context, String sqlScript) {
        if (sqlScript == null) {
            logger.log(Level.WARNING, "SqlCommand.buildSwitchbackCmd(): Sql command is empty.");
            return "";
        }
        String patchType = null;
        // Checked in this order, so a script name containing both catexa and catpsu counts as EXA.
        if (sqlScript.contains("catexa")) {
            patchType = "EXA";
        } else if (sqlScript.contains("catpsu")) {
            patchType = "PSU";
        } else if (sqlScript.contains("catcpu")) {
            patchType = "CPU";
        }
        if (patchType == null) {
            logger.log(Level.WARNING, "SqlCommand.buildSwitchbackCmd(): Unknown patch type in sql command.");
            return "";
        }

        String repSqlcmd = null;
        // Each pass fills the first ${PATCH_TYPE} and resolves context properties. The value
        // returned is that of the last SQL command in the action, or null when it has none.
        for (oracle.opatch.system.db.automation.jaxb.SqlCommand sc : sqlAutomationAction.getSqlCommand()) {
            String sqlcmd = sc.getCommand().trim();
            repSqlcmd = VariableResolver.replaceContextProperties(sqlcmd.replaceFirst("\\$\\{PATCH_TYPE\\}", patchType),
                    context);
        }
        return repSqlcmd;
    }

    private String buildRestoreCmd(CommandContext context, String sqlScript) {
        if (sqlScript == null) {
            logger.log(Level.WARNING, "SqlCommand.buildSqlCmd(): Sql command is empty.");
            return "";
        }

        String clonePath = getClonePath(context);
        // Example: clone path /u01/clone turns $ORACLE_HOME/rdbms/admin/x.sql into
        // @/u01/clone/rdbms/admin/x.sql.
        return sqlScript.replaceFirst("\\$ORACLE_HOME", "@" + clonePath);
    }

    private String getClonePath(CommandContext context) {
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        AbstractBaseTarget db = context.getPrimaryTarget();
        String clonePath = null;
        // The clone path comes from the planner's clone-home helper cast to CRSMakeCloneHome. Any
        // primary target other than a RAC or single-instance database yields null.
        if (db instanceof RACDatabase) {
            RACDatabase racDB = (RACDatabase) db;
            clonePath = ((CRSMakeCloneHome) PatchPlanner
                    .getInstance().getMakeCloneHome())
                            .getClonePathforRAC(racDB, oh);
        } else if (db instanceof SIDatabase) {
            SIDatabase siDB = (SIDatabase) db;
            clonePath = ((CRSMakeCloneHome) PatchPlanner
                    .getInstance().getMakeCloneHome())
                            .getClonePathforSIDB(siDB, oh);
        }
        return clonePath;
    }

    @Override
    public boolean shouldIncludeStepInExecutionMode(ExecutionMode exeMode) {
        // Streams actions are left out of OPATCH-mode execution; every other combination is
        // included.
        if (ExecutionMode.OPATCH.equals(exeMode)
                && streamsType.equalsIgnoreCase(sqlAutomationAction.getType())) {
            return false;
        } else {
            return true;
        }
    }

    public static class Builder implements CommandBuilder<SqlCommand> {
        @Override
        public SqlCommand getCommand(ActionType action, Strategy strategy) {
            // Returns null for any other action type, so only apply-sql actions produce this
            // command.
            if (!(action instanceof ApplySqlAction)) {
                return null;
            }
            return new SqlCommand((ApplySqlAction) action);
        }
    }
}
