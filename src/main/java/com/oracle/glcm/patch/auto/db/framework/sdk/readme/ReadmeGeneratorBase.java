/*
 * Shared helpers for readme generators: they look up a step's title, message, troubleshooting text
 * and command error text in the resource bundle, substitute the step's properties and insert the
 * decorator's highlight markers. Subclasses supply the readme file and the step writing, and must
 * set a decorator before any text is resolved.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionPlan;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.VariableResolver;
import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import oracle.opatch.system.db.automation.jaxb.SqlCommand;

/**
 * Base class for the readme generators.
 *
 */
public abstract class ReadmeGeneratorBase implements ReadmeGenerator
{

    protected ReadmeFactory            rf;                     // factory instance

    /**
     * Localized step label with a trailing space; text readme lines append a dot and the step
     * counter to it.
     */
    protected final String STEP =
            PatchPlanBundle.getReadmeMessage("STEP") + " ";
    protected final String TROUBLE =
            PatchPlanBundle.getReadmeMessage("TROUBLESHOOT");

    protected List<ExecutionPlan> allPlans;

    /**
     * Supplies the highlight markers for {0} and {1} in bundle text; unset until
     * setDecoratorContext is called.
     */
    private ReadmeDecorator decor;

    public ReadmeGeneratorBase(ReadmeFactory rf)
    {
        this.rf = rf;
    }

    /**
     * Generates and writes the specified steps in the appropriate readme file.
     *
     * @param steps
     *            the list of steps to write
     * @throws IOException
     */
    public abstract List<File> logStepsInReadme(List<ExecutionStep> steps)
            throws IOException;

    /**
     * Generates and returns the current readme File.
     *
     * @return {@link File}
     */
    protected abstract File getReadmeFile();

    protected void setDecoratorContext(ReadmeDecorator decor)
    {
        this.decor = decor;
    }

    protected String getTitle(ExecutionStep step)
    {
        String title = "";
        // A step with no readme entry yields an empty title, while blank bundle text yields null
        // through resolveVariables; the message and troubleshooting getters behave the same way.
        if(step.getReadme() != null)
        {
            title = resolveVariables(PatchPlanBundle.getATitle(step.getReadme()), step);
        }
        return title;
    }

    protected String getMessage(ExecutionStep step)
    {
        String msg = "";
        if(step.getReadme() != null)
        {
            msg = resolveVariables(PatchPlanBundle.getStepMessage(step.getReadme()), step);
        }
        return msg;
    }

    protected String getTroubleshoot(ExecutionStep step)
    {
        String troubleShoot = "";
        if(step.getReadme() != null)
        {
            troubleShoot = resolveVariables(PatchPlanBundle.getStepTroubleshoot(step.getReadme()), step);
        }
        return troubleShoot;
    }

    protected String getTargetName(ExecutionPlan plan)
    {
        // Assumes the plan has at least one apply target and names the plan after the first.
        return plan.getApplyTarget().get(0).getValue();
    }



    protected String resolveVariables(String str, ExecutionStep step)
    {
        // Blank input returns null, which the text readme treats as nothing to write.
        if(str == null || str.trim().equals(""))
        {
            return null;
        }
        String ret = VariableResolver.replaceContextProperties(str, step.getStepProperties());
        if(ret == null)
        {
            return null;
        }
        // Step properties are substituted first, then MessageFormat fills {0} and {1} with the
        // highlight markers, so with the plain decorator 'Run {0}opatch{1}' becomes 'Run opatch'.
        // MessageFormat also consumes single quotes, so a literal quote in bundle text must be
        // doubled.
        return MessageFormat.format(ret, decor.startHighlight(), decor.endHighlight());
    }

    protected String getCommandErrorMessage(ExecutionStep.Command cmd, ExecutionStep step)
    {
        SqlCommand.ErrorHandling.FatalError ferror = cmd.getErrorMessage();
        String error = PatchPlanBundle.getErrorMessage(ferror);
        if(error != null)
        {
            String resolved = resolveVariables(error, step);
            return resolved;
        }
        return null;
    }
}
