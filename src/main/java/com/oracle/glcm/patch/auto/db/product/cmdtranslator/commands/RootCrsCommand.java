/*
 * Builds one shell command line that runs the CRS or SIHA root Perl script with the home's bundled
 * Perl, and orders the targets it runs on by node role. getShellCommands picks the script folder
 * either from a planner constant or from the home's crs/install folder, then picks roothas.pl or
 * rootcrs.pl by home type. It then copies the action's parameters with a few substitutions and may
 * add -nonrolling. getApplicableTargets reorders the superclass's targets so that one hub node
 * runs last when several hubs exist. The nested Builder creates the command only for the rootcrs
 * and rootcrsswitchback action types.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator.commands;

import com.oracle.glcm.patch.auto.db.framework.sdk.PatchPlanAccessOptParamKeys;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandBuilder;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.commands.SimpleShellCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.HAS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Command;
import oracle.opatch.system.db.automation.jaxb.CommandAction;
import oracle.opatch.system.db.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * Run the rootcrs.pl with -dstcrshome <OHOriginal> in switchback mode.
 */
public class RootCrsCommand extends SimpleShellCommand {
    Logger logger = Logger.getLogger(RootCrsCommand.class.getName());
    private static final String dstcrshomeOption = "-dstcrshome";
    private static final String nonrollingOption = "-nonrolling";
    /**
     * The action this command was built from; its type, acts-on-clone flag and command parameter
     * lists drive the generated command line.
     */
    CommandAction automationAction;

    public RootCrsCommand(CommandAction automationAction) {
        super(automationAction);
        this.automationAction = automationAction;
    }

    @Override
    public List<String> getShellCommands(CommandContext context) {
        logger.log(Level.FINE, "Generating rootcrs command.");
        OracleHome oh = context.getFirstTarget(OracleHome.class);
        String ohPath = oh.getPath();
        // ohOrigPath defaults to the target home, so -dstcrshome points at that same home unless
        // the clone switchback case below replaces it.
        String ohOrigPath = ohPath;
        // Only a switchback that acts on a clone uses the original home; for example, a clone
        // /h/clone whose original is /h/orig gives -dstcrshome /h/orig.
        if (this.automationAction.isActsOnClone() && this.automationAction
            .getType().equals(DBCommandActionType.rootcrsswitchback.toString())) {
            OracleHome ohOrig = oh.getOriginalOracleHome();
            ohOrigPath = ohOrig.getPath();
            logger.log(Level.FINE, "OracleHome orig path = " + ohOrigPath);
        }
        logger.log(Level.FINE, "OracleHome path = " + ohPath);

        String plPath = "";
        String rootPlPath =
            PatchPlanner.getInstance().getOPlanEnv().getOptionalParam()
                                .get(PatchPlanAccessOptParamKeys.rootCrsPlTempLoc);
        // A non-blank rootCrsPlTempLoc only acts as a switch: the script folder then comes from
        // ROOT_CRS_PL_PATH, not from the parameter's own value. An absent, empty or
        // whitespace-only value falls back to <home>/crs/install.
        if (rootPlPath != null && !rootPlPath.trim().equals("")) {
            rootPlPath = DBCommandParameters.ROOT_CRS_PL_PATH.getValue();
        } else {
            rootPlPath = ohPath + "/crs/install";
        }
        logger.log(Level.INFO, "rootPlPath: " + rootPlPath);

        // Home type must be exactly "siha" or "crs" (case-sensitive); any other value, including
        // null, throws PatchPlanInternalException.
        if ("siha".equals(oh.getHomeType())) {//sihacase
            plPath = rootPlPath + "/roothas.pl";
        } else if ("crs".equals(oh.getHomeType())) {
            plPath = rootPlPath + "/rootcrs.pl";
        } else {
            throw new PatchPlanInternalException("The root crs command can only work on crs or siha oracle home, current oracle home type is: " +
                                         oh.getHomeType());
        }

        // Runs the home's bundled Perl with both its library folder and the script folder on the
        // include path, and the trailing space separates the script path appended next. Example:
        // home /h with the default folder gives "/h/perl/bin/perl -I/h/perl/lib -I/h/crs/install
        // /h/crs/install/rootcrs.pl".
        String perlPath =
            ohPath + "/perl/bin/perl" + " -I" + ohPath + "/perl/lib" + " -I" +
            rootPlPath + " ";

        StringBuilder cmd = new StringBuilder(perlPath);
        cmd.append(plPath);
        List<Command> automationCommands = this.automationAction.getCommand();
        // Parameters are appended in order across all commands of the action. -dstcrshome in any
        // case is rewritten to its lower-case spelling followed by ohOrigPath, -rollback is
        // dropped for siha homes, and every other parameter is appended trimmed.
        for (Command c : automationCommands) {
            for (String param : c.getParameter()) {
                if (dstcrshomeOption.equalsIgnoreCase(param)) {
                    cmd.append(" ").append(dstcrshomeOption).append(" ")
                       .append(ohOrigPath);
                } else if ("-rollback".equalsIgnoreCase(param)) {
                    if ("crs".equals(oh.getHomeType())) {
                        cmd.append(" ").append(param.trim());
                    }
                } else {
                    cmd.append(" ").append(param.trim());
                }
            }
        }

        // A runtime deployment subtype, when present, decides alone even if the auto subtype
        // differs; the auto subtype is read only when no runtime one is set. Either way,
        // -nonrolling is added only for a non-rolling upgrade whose primary patch version
        // DBPatchingUtil counts as twelve.
        String runtimeDeploymentSubType =
            PatchPlanner.getInstance().getOPlanEnv().getProperty("runtimeDeploymentSubType");
        String autoDeploymentSubType =
            PatchPlanner.getInstance().getOPlanEnv().getProperty("autoDeploymentSubType");
        String primarypatchVersion = PatchPlanner.getInstance().getPrimaryPatchVersion();
        boolean isTwelveVersion = DBPatchingUtil.isDBVersionTweleve(primarypatchVersion);
        if (runtimeDeploymentSubType != null) {
            if (DeploymentSubType.NON_ROLLING_UPGRADE.toString()
                                                     .equalsIgnoreCase(runtimeDeploymentSubType) && isTwelveVersion) {
                cmd.append(" ").append(nonrollingOption);
            }
        } else if (DeploymentSubType.NON_ROLLING_UPGRADE.toString()
                                                 .equalsIgnoreCase(autoDeploymentSubType) && isTwelveVersion) {
            cmd.append(" ").append(nonrollingOption);
        }

        // The whole invocation, parameters included, is returned as a single command string.
        return Collections.singletonList(cmd.toString());
    }

    @Override
    protected List<? extends AbstractBaseTarget> getApplicableTargets(ConfigGraph g) {
        // Splits the superclass targets by the role of the first HAS on the first connected host.
        // "leaf" goes to the rim list, any other non-null role to the hub list, and a host with no
        // HAS to the no-role list. Targets with no connected host are left out of the result.
        List<? extends AbstractBaseTarget> applicableTargets = super.getApplicableTargets(g);
        List<AbstractBaseTarget> hubApplicableTargets = new ArrayList<>();
        List<AbstractBaseTarget> rimApplicableTargets = new ArrayList<>();
        List<AbstractBaseTarget> sortedApplicableTargets = new ArrayList<>();
        List<AbstractBaseTarget> noRoleApplicableTargets = new ArrayList<>();
        for (AbstractBaseTarget applicableTarget : applicableTargets) {
            List<Host> hostList = g.getConnectedTargets(applicableTarget, Host.class);
            if (hostList != null && hostList.size() > 0) {
                Host host = hostList.get(0);
                String nodeRole = getNodeRoleByHost(g, host);
                if (nodeRole != null) {
                    if (nodeRole.equals("leaf")) {
                        rimApplicableTargets.add(applicableTarget);
                    } else {
                        hubApplicableTargets.add(applicableTarget);
                    }
                } else {
                    noRoleApplicableTargets.add(applicableTarget);
                }
            }
        }
        if (hubApplicableTargets != null && !hubApplicableTargets.isEmpty()) {
            // With several hubs, the last hub found is moved to the end: hubs H1,H2,H3, leaf L1
            // and no-role N1 give H1,H2,L1,N1,H3. A single hub goes first instead, giving
            // H1,L1,N1.
            if (hubApplicableTargets.size() > 1) {
                sortedApplicableTargets.addAll(hubApplicableTargets.subList(0, hubApplicableTargets.size() - 1));
                sortedApplicableTargets.addAll(rimApplicableTargets);
                sortedApplicableTargets.addAll(noRoleApplicableTargets);
                sortedApplicableTargets.add(hubApplicableTargets.get(hubApplicableTargets.size() - 1));
            } else {
                sortedApplicableTargets.add(hubApplicableTargets.get(0));
                sortedApplicableTargets.addAll(rimApplicableTargets);
                sortedApplicableTargets.addAll(noRoleApplicableTargets);
            }

        } else if (rimApplicableTargets != null && !rimApplicableTargets.isEmpty()) {
            sortedApplicableTargets.addAll(rimApplicableTargets);
            sortedApplicableTargets.addAll(noRoleApplicableTargets);
        } else {
            sortedApplicableTargets.addAll(noRoleApplicableTargets);
        }

        return sortedApplicableTargets;
    }

    /**
     * Returns the node role of the first HAS connected to the host, or null when none is
     * connected.
     */
    private String getNodeRoleByHost(ConfigGraph configGraph, Host host) {
        List<HAS> hasList = configGraph.getConnectedTargets(host, HAS.class);
        if (hasList != null && hasList.size() > 0) {
            return hasList.get(0).getNodeRole();
        }
        return null;
    }

    public static class Builder implements CommandBuilder<RootCrsCommand> {
        @Override
        public RootCrsCommand getCommand(ActionType action, Strategy strategy) {
            // Returns null for any other action type, or when the action is not a CommandAction.
            if (action instanceof CommandAction &&
                    (action.getType().equals(DBCommandActionType.rootcrs.toString())
                            || action.getType().equals(DBCommandActionType.rootcrsswitchback.toString()))) {
                RootCrsCommand command = new RootCrsCommand((CommandAction) action);
                return command;
            }
            return null;
        }
    }
}
