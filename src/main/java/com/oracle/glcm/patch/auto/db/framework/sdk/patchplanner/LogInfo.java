/*
 * Lays out and names the files of one planning session's log folder. The constructor makes a
 * folder named after the session ID of the current PatchPlanner environment, with machine-readable
 * and .tmp subfolders inside it. The getters only build paths under these folders and do not
 * create the files. Instruction file names come from the operation-to-name map, chosen either by
 * the environment's current operation or fixed to apply or rollback. printLogSummary then finds
 * which apply and rollback instruction files exist on disk and reports their paths on the console
 * and in a README.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.Operation;

public class LogInfo
{
    /**
     * Traces are logged under the PatchPlanner class name, so they follow that logger's level and
     * handlers rather than one of this class.
     */
    final Logger logger = Logger.getLogger(PatchPlanner.class.getName());
    // main log directory
    File logDir;

    File machineReadableLogs;

    File hiddenFilesDir;

    /**
     * Reads the session ID from the PatchPlanner singleton, so that instance and its environment
     * must be set up before a LogInfo is built.
     */
    public LogInfo(File logdir)
    {
        // The map field is declared further down, but its initializer runs before this body, so
        // these puts land in a ready map; only APPLY and ROLLBACK get names.
        oper2file.put(Operation.APPLY, "ApplyInstructions");
        oper2file.put(Operation.ROLLBACK, "RollbackInstructions");
        String datestr = PatchPlanner.getInstance().getOPlanEnv().getSessionID();
        logDir = new File(logdir, datestr).getAbsoluteFile();
        // Each mkdir creates one level only and its result is not checked, so the given logdir
        // must already exist for the session folder to appear.
        logDir.mkdir();

        machineReadableLogs = new File(logDir, "machine-readable");
        machineReadableLogs.mkdir();
        hiddenFilesDir = new File(logDir, ".tmp");
        hiddenFilesDir.mkdir();
    }

    public File getLogDir()
    {
        return logDir;
    }

    public File getHiddenFilesDir()
    {
        return hiddenFilesDir;
    }

    public File getLogFile()
    {
        return new File(logDir, "log.txt");
    }

    // operation to file mapping
    private HashMap<Operation, String> oper2file = new HashMap<Operation, String>();

    public File getReadmeTxt()
    {
        // The name follows whatever operation the environment holds at call time, so the same
        // LogInfo can return different files if that operation changes.
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + ".txt");
    }

    public File getReadmeTxt(int index)
    {
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        // For index 2 in an apply session this gives ApplyInstructions_2.txt in the session
        // folder.
        return new File(logDir, name + "_" + index + ".txt");
    }

    public File getReadmeHtml(int index)
    {
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + "_" + index + ".html");
    }

    public File getReadmeHtml()
    {
        String name = oper2file.get(PatchPlanner.getInstance().getOPlanEnv().getOperation());
        return new File(logDir, name + ".html");
    }

    /**
     * Probes name_1, name_2 and so on with the given suffix and collects the files that exist, in
     * index order.
     */
    private List<File> getFileListOfReadme(String name, String postfix)
    {
        List<File > fileList = new ArrayList<File>();
        int index = 1;
        while (true)
        {
            File file = new File(logDir, name + "_" + index + postfix);
            // Stops at the first missing index, so with _1 and _2 present and _3 absent the list
            // holds two files, and an _4 after that gap is never seen.
            if (file.isFile())
            {
                fileList.add(file);
                index++;
            }
            else
            {
                return fileList;
            }
        }
    }

    /**
     * 
     * @return it is possible there are multiple html files which ends with _n.html if there are multiple plans. return as file
     *         list.
     */
    public List<File> getApplyReadmeHtml()
    {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.APPLY);
        String postfix = ".html";
        // A single unnumbered file takes precedence; when it exists, the numbered files are not
        // looked for at all.
        File file = new File(logDir, name + postfix);
        if (file.isFile())
        {
            fileList.add(file);
            return fileList;
        }
        else
        {
            return getFileListOfReadme(name, postfix);
        }
    }

    /**
     * 
     * @return it is possible there are multiple txt files which ends with _n.txt if there are multiple plans. return as file
     *         list.
     */
    public List<File> getApplyReadmeTxt()
    {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.APPLY);
        String postfix = ".txt";
        File file = new File(logDir, name + postfix);
        if (file.isFile())
        {
            fileList.add(file);
            return fileList;
        }
        else
        {
            return getFileListOfReadme(name, postfix);
        }
    }

    /**
     * 
     * @return it is possible there are multiple html files which ends with _n.html if there are multiple plans. return as file
     *         list.
     */
    public List<File> getRollbackReadmeHtml()
    {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.ROLLBACK);
        String postfix = ".html";
        File file = new File(logDir, name + postfix);
        if (file.isFile())
        {
            fileList.add(file);
            return fileList;
        }
        else
        {
            return getFileListOfReadme(name, postfix);
        }
    }

    /**
     * 
     * @return it is possible there are multiple txt files which ends with _n.txt if there are multiple plans. return as file
     *         list.
     */
    public List<File> getRollbackReadmeTxt()
    {
        List<File> fileList = new ArrayList<File>();
        String name = oper2file.get(Operation.ROLLBACK);
        String postfix = ".txt";
        File file = new File(logDir, name + postfix);
        if (file.isFile())
        {
            fileList.add(file);
            return fileList;
        }
        else
        {
            return getFileListOfReadme(name, postfix);
        }
    }


    public File getPatchPlan()
    {
        return new File(logDir, "patch.plan");
    }

    public File getPrunedConfig()
    {
        return new File(logDir, "prunedconfig.graphml");
    }

    public File getConfigXml()
    {
        return new File(machineReadableLogs, "configData.xml");
    }

    public File getFullConfig()
    {
        return new File(machineReadableLogs, "config.graphml");
    }

    public File getConfigImageFile()
    {
        return new File(logDir, "configuration.png");
    }

    public File getAutomationXmlDir()
    {
        // Create the 'automations' subdirectory in the machine-readable logs directory.
        File automationDir = new File(machineReadableLogs, "automations");
        // mkdirs runs on every call and also creates the machine-readable parent if it is missing;
        // an existing folder is left as it is.
        automationDir.mkdirs();
        return automationDir;
    }

    public File getLogsReadme()
    {
        return new File(logDir, "README");
    }

    public File getExecutionPlan()
    {
        return new File(machineReadableLogs, "execution-plan.xml");
    }

    public void printLogSummary() throws IOException
    {
        logger.entering(PatchPlanner.class.getName(), "printLogSummary");
        String message = getMessage();
        // The same text goes first to standard output and then into the README in the session
        // folder.
        System.out.println(message);
        File readme = getLogsReadme();
        // This check runs only when assertions are enabled; without them an existing README is
        // simply overwritten by the FileWriter.
        assert !readme.isFile();
        readme.createNewFile();
        FileWriter writer = new FileWriter(readme);
        try
        {
            writer.write(message);
        }
        finally
        {
            // Closing in finally releases the file handle even when the write throws.
            writer.close();
        }
        logger.exiting(PatchPlanner.class.getName(), "printLogSummary");
    }


    private String getMessage()
    {
        logger.entering(PatchPlanner.class.getName(), "getMessage");
        StringBuilder sb = new StringBuilder();
        // Sections follow in a fixed order: introduction, apply HTML, apply text, rollback HTML,
        // rollback text, then one closing newline.
        sb.append(PatchPlanBundle.getMessage(PatchPlanner.class, "FILE_LOCATION_INTRODUCTION_MESSAGE"));
        List<File> fileList = getApplyReadmeHtml();
        getReadmeFile(sb, "APPLY_HTML", fileList);
        fileList = getApplyReadmeTxt();
        getReadmeFile(sb, "APPLY_TXT", fileList);
        fileList = getRollbackReadmeHtml();
        getReadmeFile(sb, "ROLLBACK_HTML", fileList);
        fileList = getRollbackReadmeTxt();
        getReadmeFile(sb, "ROLLBACK_TXT", fileList);

        sb.append("\n");
        logger.exiting(PatchPlanner.class.getName(), "getMessage", sb.toString());
        return sb.toString();
    }

    private void getReadmeFile(StringBuilder sb, String message, List<File> fileList)
    {
        // A null or empty list adds nothing to the message.
        if (fileList != null)
        {
            if (fileList.size() > 0)
            {
                for (int i = 0; i < fileList.size(); i++)
                {
                    File file = fileList.get(i);
                    // Each file is checked again, and if it still exists its absolute path is
                    // filled into the bundle message whose key is the section name, such as
                    // APPLY_HTML.
                    if (file.isFile())
                    {
                        sb.append(PatchPlanBundle.getMessage(PatchPlanner.class, message, file.getAbsolutePath()));
                    }
                }

            }
        }
    }
}
