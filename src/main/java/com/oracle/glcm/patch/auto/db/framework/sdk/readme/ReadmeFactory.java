/*
 * Coordinates readme output for a patch plan through one shared instance. Each logExecutionStep
 * call first picks a bundle key from the plan's deployment subtype and operation, then lazily
 * opens the text readme, the command script and the configuration tree, writes the steps to the
 * readme and appends their commands to the script. The bundle key names the readme header message
 * and the default script file, so classification runs before initialization. close shuts both
 * writers and drops the text generator, so the next batch reopens everything in append mode.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

import oracle.opatch.system.db.automation.jaxb.DeploymentSubType;

/**
 * Factory to generate patch readme files.
 *
 *
 */
public class ReadmeFactory
{
    private static ReadmeFactory readMeFactory = null;
    private Logger                    logger                   =
            Logger.getLogger(ReadmeFactory.class.getName());
    /**
     * Set by classifyPlans; null until a subtype and operation pair matches, and it keeps its last
     * value when none does.
     */
    private String bundleKey = null;
    /**
     * Null until initialize succeeds, and again after close or a failed initialization;
     * logExecutionStep and getConfigTreeText initialize when it is null.
     */
    private TextReadmeGenerator textReadmeGenerator = null;

    private DefaultMutableTreeNode tree;

    public static ReadmeFactory getInstance()
    {
        if (readMeFactory == null)
        {
            readMeFactory = new ReadmeFactory();
        }
        return readMeFactory;
    }

    private void initialize()
    {
        textReadmeGenerator = new TextReadmeGenerator(this);
        try
        {
            textReadmeGenerator.initialize();
            Cmds2Script.initialize();
            // The tree is built after both writers open; the configuration image written with the
            // first steps and the entity count both read it.
            tree = PatchPlanner.getInstance().getConfigGraph().createTreeTable();
        }
        catch(IOException e)
        {
            // Dropping the generator lets the next call retry the whole initialization.
            textReadmeGenerator = null;
            throw new UncheckedIOException(e);
        }
    }

    /** Logs the generation of an execution step.
     *
     * @param steps
     */
    public synchronized void logExecutionStep(List<ExecutionStep> steps)
    {
        assert steps.size() > 0;

        //	create different bundle key if needed
        classifyPlans();

        // log in text readme
        try
        {
            if(textReadmeGenerator == null)
            {
                this.initialize();
            }

            textReadmeGenerator.logStepsInReadme(steps);
        }

        catch (IOException e)
        {
            // A readme write failure is only logged; the commands are still appended to the script
            // below.
            logger.log(Level.SEVERE, "Exception while generating text readme", e);
        }
        catch (UncheckedIOException e)
        {
            logger.log(Level.SEVERE, "Exception while generating text readme", e);
            // Initialization failed, so the script writer may not be open and the script step is
            // skipped.
            return;
        }

        try
        {
            Cmds2Script.cmds2ScriptFile(steps);
        }
        catch (IOException e)
        {
            //	A failure to write the script file is only logged as a warning.
            logger.log(Level.WARNING, "Could not write commands to script.", e);
        }

    }

    public String getConfigTreeText()
    {
        // Initializes lazily as logExecutionStep does, but an initialization failure reaches the
        // caller as UncheckedIOException.
        if(textReadmeGenerator == null)
        {
            this.initialize();
        }
        return textReadmeGenerator.getConfigTextTree();
    }

    public String getBundleMessagePrefix()
    {
        return this.bundleKey;
    }

    public int getSystemInstanceEntityCount()
    {
        // Counts every node including the root, so it needs the tree built by initialize.
        return TextTreeGenerator.getAllNodeCount(tree);
    }

    public DefaultMutableTreeNode getConfigTree()
    {
        return this.tree;
    }

    public static String getOperationBundlePropertySuffixKey(PatchPlanEnv patchPlanEnv)
    {
        String op = patchPlanEnv.getProperty("Operation");
        if(op == null)
        {
            return "";
        }
        // Matching ignores case, so an Operation of 'Apply' yields 'APPLY', which the text readme
        // turns into the DETAILED_APPLY_STEPS_HEADER key; any other value yields an empty suffix.
        if(OPatchAutoCommand.apply.name().equalsIgnoreCase(op))
        {
            return "APPLY";
        }
        else if(OPatchAutoCommand.rollback.name().equalsIgnoreCase(op))
        {
            return "ROLLBACK";
        }
        return "";
    }

    private void classifyPlans()
    {
        PatchPlanEnv patchPlanEnv = PatchPlanner.getInstance().getOPlanEnv();
        String op = patchPlanEnv.getProperty("Operation");
        String deploymentSubType = patchPlanEnv.getProperty("autoDeploymentSubType".toString());

        // Operation is compared ignoring case, while the subtype must match the enum text exactly.
        if (deploymentSubType.equals(DeploymentSubType.ROLLING_UPGRADE.toString()) &&
                op.equalsIgnoreCase(OPatchAutoCommand.apply.name()))
        {
            bundleKey = "InplaceApplyRollingManual";
        }
        else if (deploymentSubType.equals(DeploymentSubType.NON_ROLLING_UPGRADE.toString()) &&
                op.equalsIgnoreCase(OPatchAutoCommand.apply.name()))
        {
            bundleKey = "InplaceApplyNonRollingManual";
        }
        else if (deploymentSubType.equals(DeploymentSubType.ROLLING_UPGRADE.toString()) &&
                op.equalsIgnoreCase(OPatchAutoCommand.rollback.name()))
        {
            bundleKey = "InplaceRollbackRollingManual";
        }
        else if (deploymentSubType.equals(DeploymentSubType.NON_ROLLING_UPGRADE.toString()) &&
                op.equalsIgnoreCase(OPatchAutoCommand.rollback.name()))
        {
            bundleKey = "InplaceRollbackNonRollingManual";
        }
    }

    public void close() throws Exception
    {
        if(textReadmeGenerator != null)
        {
            textReadmeGenerator.deInitialize();
            // With the generator dropped, a later logExecutionStep runs initialize again and
            // reopens both files in append mode.
            textReadmeGenerator = null;
            Cmds2Script.deInitalize();
        }
    }
}
