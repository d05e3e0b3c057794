/*
 * Builds steps that generate an ocm.rsp response file with the emocmrsp tool under an Oracle
 * home's OPatch directory, writing it into the planner's temporary files directory.
 * generateExecutionSteps does nothing unless the planner environment enables OCM configuration.
 * With the DCLI strategy it makes one step from the first target that generates the file and then
 * copies it to every host with dcli. Otherwise it makes one generating step per target. The
 * Strategy handed to the Builder is kept in a field and read only there.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandActionType;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class ConfigureOCM extends Command {

    Logger logger = Logger.getLogger(ConfigureOCM.class.getName());
    /**
     * Strategy chosen at build time; it decides between the single dcli step and one step per
     * home.
     */
    Strategy s;

    public ConfigureOCM(ActionType automationAction, Strategy s) {
        super(automationAction);
        this.s = s;
    }

    public static class Builder implements CommandBuilder<ConfigureOCM> {
        @Override
        public ConfigureOCM getCommand(ActionType a, Strategy s) {
            Logger logger = Logger.getLogger(ConfigureOCM.class.getName());
            logger.log(Level.FINEST, "In construct");
            if (a instanceof CommandAction
                    && a.getType().equals(CommandActionType.ConfigureOCM.toString())
                    ) {
                ConfigureOCM ch = new ConfigureOCM(a, s);
                return ch;
            }

            return null;
        }
    }

    /**
     * Every step uses the same path, <tmpFilesDir>/ocm.rsp, so each home writes to, and the dcli
     * copy reads from, one file name.
     */
    public File getFile() {
        //generate file path for ocm.rsp
        File tmp = PatchPlanner.getInstance().getOPlanEnv().getTmpFilesDir();
        return new File(tmp, "ocm.rsp");
    }

    public String generateOcmRspCmd(CommandContext context, File ocmfile) {

        // Only the first OracleHome in the context is used to build the tool path.
        OracleHome oh = context.getFirstTarget(OracleHome.class);

        //find the dir separator for this Oracle home
        final String FILE_SEPARATOR = CommandUtils.getFileSeparator(oh);

        //oracle_home/OPatch/ocm/bin/emocmrsp -output TMP/tmpfiles/ocm.rsp
        String opatchEmocmrspPath = oh.getPath() + FILE_SEPARATOR
                + "OPatch" + FILE_SEPARATOR + "ocm" + FILE_SEPARATOR
                + "bin" + FILE_SEPARATOR + "emocmrsp";

        // For example, home /u01/db with separator / gives '/u01/db/OPatch/ocm/bin/emocmrsp
        // -output <tmp>/ocm.rsp'.
        return opatchEmocmrspPath + " -output " + ocmfile.getAbsolutePath();
    }

    /**
     * Appends to the step's existing command list, so the order of calls sets the run order within
     * the step.
     */
    public void addGenerateCommand(ExecutionStep step, CommandContext context, File file) {
        step.getCommand().add(new ExecutionStep.Command(generateOcmRspCmd(context, file)));
    }

    /**
     * Copies the file to the same path on every host in the graph, running as the step's user.
     */
    public void addDcliCommand(ExecutionStep step, ConfigGraph g, File file) {
        step.getCommand().add(new ExecutionStep.Command(CommandUtils.dcliCopy(file,
                file,
                g.getTargets(Host.class),
                step.getUser().getValue(),
                false)));
    }

    @Override
    protected List<ExecutionStep> generateExecutionSteps(ConfigGraph g,
                                                         List<? extends AbstractBaseTarget> actsOnlyOnTargets) {

        final List<ExecutionStep> steps = new ArrayList<>();
        // Returns an empty list, and so produces no step, when OCM configuration is switched off
        // in the planner environment.
        if(!PatchPlanner.getInstance().getOPlanEnv().getConfigureOCM())
            return steps;

        File file = getFile();

        // Unchecked cast: the list is taken to hold OracleHome targets, as getApplicableTargets
        // supplies.
        Iterable<OracleHome> targets = (Iterable<OracleHome>) actsOnlyOnTargets;
        if (s.equals(Strategy.DCLI)) {

            // Only the first target builds the context and generates the file. The dcli copy then
            // spreads the file to all hosts, so the other targets get no step of their own.
            OracleHome target = targets.iterator().next();
            CommandContext context = PatchPlanner.getInstance().getOPlanIntgFactory().getContextPopulator()
                    .populateContext(g, target, getHost());
            ExecutionStep step = CommandUtils.getBasicExecutionStep(automationAction, context, null);
            // The generate command comes before the copy, so the file exists when dcli reads it.
            addGenerateCommand(step, context, file);
            addDcliCommand(step, g, file);
            steps.add(step);
        } else {
            // Without dcli, each home gets its own step, and each step generates the file into the
            // same tmp path.
            for (OracleHome target : targets) {
                CommandContext context = PatchPlanner.getInstance().getOPlanIntgFactory().getContextPopulator()
                        .populateContext(g, target, getHost());
                ExecutionStep step = CommandUtils.getBasicExecutionStep(automationAction, context, null);
                addGenerateCommand(step, context, file);
                steps.add(step);
            }
        }

        return steps;
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // Targets are the OracleHome nodes of the graph on this action's stripe.
        return g.getTargets(OracleHome.class,automationAction.getStripe());
    }
}
