/*
 * Emits "crsctl stop crs" from the context's Oracle home, but only in non-rolling upgrade
 * deployment mode; in any other mode it produces no steps. In that mode the SimpleShellCommand
 * parent builds a step for each target through getShellCommands, and the first step is dropped
 * whenever there are several. isNonRollingDeploymentMode reads two planner properties, and the
 * runtime one takes precedence. The nested Builder matches only the StopCRS action type.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

public class StopCrsCommand extends SimpleShellCommand {

    Logger logger = Logger.getLogger(StopCrsCommand.class.getName());
    /**
     * Kept alongside the copy passed to super; the Builder ensures it is always a StopCRS action.
     */
    CommandAction automationAction;

    public StopCrsCommand(CommandAction automationAction) {
        super(automationAction);
        this.automationAction = automationAction;
    }

    @Override
    public List<ExecutionStep> generateExecutionSteps(ConfigGraph configGraph,
        List<? extends AbstractBaseTarget> actsOnlyOnTargets) {
        List<ExecutionStep> executionSteps = new ArrayList<ExecutionStep>();
        // Example: three targets give three steps and the first is removed, leaving two; a single
        // step is kept, because the size must exceed one.
        if (isNonRollingDeploymentMode()) {
            executionSteps = super.generateExecutionSteps(configGraph, actsOnlyOnTargets);
            if (executionSteps.size() > 1) {
                executionSteps.remove(0);
            }
        }
        return executionSteps;
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        logger.log(Level.FINE, "Generating stopcrs command.");

        // The first OracleHome target is taken as the CRS home; a home of /u01/grid yields
        // "/u01/grid/bin/crsctl stop crs".
        OracleHome oh = context.getFirstTarget(OracleHome.class); // OH
        String crsHome = oh.getPath();
        logger.log(Level.FINE, "OracleHome path = " + crsHome);

        String cmd = crsHome + "/bin/crsctl stop crs";
        return Collections.singletonList(cmd);
    }

    /**
     * When runtimeDeploymentSubType is set at all, autoDeploymentSubType is ignored, so a runtime
     * value other than non-rolling upgrade gives false even if the auto property says non-rolling;
     * a null auto property also gives false.
     */
    private boolean isNonRollingDeploymentMode() {
        String runtimeDeploymentSubType = PatchPlanner.getInstance().getOPlanEnv().getProperty("runtimeDeploymentSubType");
        String autoDeploymentSubType = PatchPlanner.getInstance().getOPlanEnv().getProperty("autoDeploymentSubType");

        if (runtimeDeploymentSubType != null) {
            if (DeploymentSubType.NON_ROLLING_UPGRADE.toString().equalsIgnoreCase(runtimeDeploymentSubType)) {
                return true;
            }
        } else {
            if (DeploymentSubType.NON_ROLLING_UPGRADE.toString().equalsIgnoreCase(autoDeploymentSubType)) {
                return true;
            }
        }
        return false;
    }

    public static class Builder implements CommandBuilder<StopCrsCommand> {

        public Builder() {
        }

        @Override
        public StopCrsCommand getCommand(ActionType action, Strategy strategy) {

            // Only a CommandAction of the StopCRS type yields a command; every other action gets
            // null.
            if (action instanceof CommandAction && action.getType().equals(DBCommandActionType.StopCRS.toString())) {
                StopCrsCommand command = new StopCrsCommand((CommandAction) action);
                return command;
            }
            return null;
        }
    }

}
