/*
 * Appends the shell commands of execution steps to one script file through a static writer shared
 * by every call. initialize opens the file in append mode, cmds2ScriptFile writes each batch, and
 * deInitalize closes the writer, so batches must fall between those two calls. The file comes from
 * the CUSTOM_README_FILE_PATH system property when set, otherwise it is placed in the hidden files
 * directory and named after the readme factory's bundle message prefix.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Log all the xml execution cmds to one script file.
 *
 */
public class Cmds2Script
{
    /**
     * Null until initialize opens it, and null again after deInitalize.
     */
    private static FileWriter fw = null;

    public static void initialize()
            throws IOException
    {
        File ret = getScriptFile();

        // Append mode keeps earlier content, so reopening after deInitalize continues the same
        // file.
        fw = new FileWriter(ret, true);
    }

    /**
     * flush pending stuff
     */
    public static void deInitalize()
            throws IOException
    {
        fw.close();
        fw = null;
    }

    public static void cmds2ScriptFile(List<ExecutionStep> steps)
            throws IOException
    {
        writeCmds(fw, steps, "_._");

    }


    private static File getScriptFile()
    {
        String customReadmeFilePath = System.getProperty("CUSTOM_README_FILE_PATH");
        if (customReadmeFilePath != null)
        {
            return new File(customReadmeFilePath);
        }
        else
        {
            return new File(PatchPlanner.getInstance().getLogInfo().getHiddenFilesDir(), ReadmeFactory
                    .getInstance().getBundleMessagePrefix() + ".tmp");
        }
    }

    private static void writeCmds(FileWriter fw, List<ExecutionStep> steps, String stepPrefix) throws IOException
    {
        // These two header lines are written on every call, so each appended batch starts with
        // them.
        fw.write("_:\n");
        fw.write("_._:\n");
        for (ExecutionStep step : steps)
        {
            if (step.getCommand().isEmpty())
            {
                continue;
            }
            fw.write(stepPrefix + "._:\n");
            fw.write("## "
                    + step.getUser().getValue()
                    + "@"
                    + step.getHost().getHostName() + "\n");

            for (ExecutionStep.Command cmd : step.getCommand())
            {
                if(cmd == null || cmd.getValue() == null || cmd.getValue().trim().equals(""))
                {
                    continue;
                }

                // Doubled slashes collapse, so '/u01//app' becomes '/u01/app'.
                String cmdStr = cmd.getValue().replaceAll("//", "/");

                fw.write(cmdStr.trim() + "\n");
            }

        }
    }

}
