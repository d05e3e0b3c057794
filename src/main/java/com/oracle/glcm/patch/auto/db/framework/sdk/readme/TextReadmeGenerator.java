/*
 * Writes the human-readable readme: on the first batch a header naming the operation and an ASCII
 * image of the system configuration, then numbered steps with title, message, a user and host
 * line, the commands, any fatal-error text and troubleshooting notes. initialize must run before
 * any write, since every method writes through the one FileWriter it opens, and deInitialize
 * closes it. The step counter and the header flag live in the instance, so numbering continues
 * across batches until the factory replaces the generator.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.resource.PatchPlanBundle;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;

/** Generates a text readme for any given set of {@link ExecutionStep}s.
 *
 */
public class TextReadmeGenerator extends ReadmeGeneratorBase
{
    static Logger logger = Logger.getLogger(TextReadmeGenerator.class.getName());

    /**
     * One indent level is three spaces; indt repeats it.
     */
    protected static final String TAB_CHAR = "   ";

    private File readme; // the current readme file
    private ArrayList<File> readmeList;
    private FileWriter fw; // filewriter

    /**
     * Counts steps across every batch this instance writes; it advances only for steps actually
     * written.
     */
    private int stepNo = 1; // the step counter

    /**
     * Guards the header and configuration image so they appear once per generator.
     */
    private boolean isConfigLogged = false;


    public TextReadmeGenerator(ReadmeFactory rf)
    {
        super(rf);
        // resolveVariables reads the decorator, so it is set before any text is resolved; the
        // plain decorator gives empty highlight markers.
        this.setDecoratorContext(new ReadmeDecorator());
    }

    public void initialize()
        throws IOException
    {
        readmeList = new ArrayList<File>();

        readme = null;

        readme = getReadmeFile();

        if(!readmeList.contains(readme))
        {
            readmeList.add(readme);
        }

        // the readme is expected not to exist yet as a regular file
        assert !readme.isFile();

        // Opened in append mode, so text already in the file is kept.
        fw = new FileWriter(readme, true);

    }

    public void deInitialize()
        throws IOException
    {
        //flush pending stuff
        fw.close();
        fw = null;
    }

    /** {@inheritDoc} */
    @Override
    public List<File> logStepsInReadme(List<ExecutionStep> steps)
        throws IOException
    {
        // The header and configuration image need the bundle key chosen by ReadmeFactory and the
        // tree it built.
        if(!isConfigLogged)
        {
            writePatchTitle();
            writeConfigImage();
            isConfigLogged = true;
        }
        if(readme != null)
        {
            writeSteps(readme, steps);
        }
        return readmeList;

    }

    protected void writeSteps(File readme, List<ExecutionStep> steps)
        throws IOException
    {
        // Steps start at indent level one, so titles get three spaces, messages six and commands
        // nine.
        writeMessageBody(fw, steps, STEP, 1);
    }

    /** {@inheritDoc} */
    @Override
    protected File getReadmeFile()
    {
        return PatchPlanner.getInstance().getLogInfo().getReadmeTxt();
    }

    protected File getReadmeFile(int index)
    {
        return PatchPlanner.getInstance().getLogInfo().getReadmeTxt(index);
    }

    protected void writeMessageBody(FileWriter fw, List<ExecutionStep> steps, String stepPrefix,
                                 int indent)
            throws IOException
    {
        for(ExecutionStep step : steps)
        {
            // stop at the first step without commands
            if(step.getCommand() == null || step.getCommand().size() == 0)
            {
                // Returning rather than continuing leaves any later steps in the list unwritten
                // and the counter unchanged.
                return;
            }

            String stepTitle = getTitle(step);

            if(stepTitle == null)
            {
                stepTitle = "";
            }

            // The title line is the STEP label, a dot, the counter and the title; a step without a
            // bundle title still gets a numbered line.
            fw.write(indt(indent) + stepPrefix + "." + stepNo + ": "
                    + stepTitle + "\n\n");

            if(getMessage(step) != null)
            {
                fw.write(indt(indent + 1) + getMessage(step) + "\n\n");
            }

            List<ExecutionStep.Command> shellCommands = step.getCommand();

            if(shellCommands != null)
            {
                String userName = "";
                if(step.getUser() != null && step.getUser().getValue() != null)
                {
                    userName = step.getUser().getValue();
                }

                // The plural message is chosen by the size of the command list, blank entries
                // included.
                String prefixToken = shellCommands.size() > 1 ? "COMMANDS_USER_HOST_INFO" : "COMMAND_USER_HOST_INFO";

                String prefix = PatchPlanBundle
                        .getReadmeMessage(prefixToken, userName, step.getHost().getDisplayName(),
                                          "'", "'");
                // The user and host line is written only before the first non-blank command, so a
                // step whose commands are all blank gets none.
                boolean haveWritten = false;

                String ind = indt(indent + 2);

                for(ExecutionStep.Command cmd : shellCommands)
                {
                    if(cmd == null || cmd.getValue() == null || cmd.getValue().trim().equals(""))
                    {
                        continue;
                    }
                    if(!haveWritten)
                    {
                        fw.write(ind + prefix);
                        fw.write("\n\n");
                        haveWritten = true;
                    }

                    // Non-shell prompts are written alone; shell prompts are preceded by
                    // [user@host], using the host's name while the header line uses its display
                    // name.
                    if(cmd.getType().isNonShellPrompt())
                    {
                        fw.write(ind + cmd.getType().getPrompt(step) + " ");
                    }
                    else
                    {
                        fw.write(ind + "[" + userName + "@"
                                + step.getHost().getName() + "]"
                                + cmd.getType().getPrompt(step) + " ");
                    }

                    fw.write("\n");

                    fw.write(ind + cmd.getValue() + "\n\n");

                    String error = getCommandErrorMessage(cmd, step);
                    if(error != null)
                    {
                        fw.write(ind + error + "\n");
                    }
                }
            }

            fw.write("\n");

            if(getTroubleshoot(step) != null)
            {
                fw.write(indt(indent + 1) + TROUBLE + ":" + getTroubleshoot(step) + "\n\n\n");
            }

            stepNo++;
        }
    }

    /**
     * Returns i copies of TAB_CHAR; zero or a negative count gives an empty string.
     */
    protected String indt(int i)
    {
        StringBuilder sb = new StringBuilder();
        while(i > 0)
        {
            sb.append(TAB_CHAR);
            i--;
        }
        return sb.toString();
    }

    public void writePatchTitle()
            throws IOException
    {
        // Write header
        String operation = ReadmeFactory.getOperationBundlePropertySuffixKey(PatchPlanner.getInstance().getOPlanEnv());
        fw.write("\n\n");

        // The key is built from the operation suffix, e.g. DETAILED_APPLY_STEPS_HEADER for apply
        // or DETAILED__STEPS_HEADER when the operation is neither, and is looked up under the
        // factory's bundle prefix.
        String msg = PatchPlanBundle.getPrefixedMessage(TextReadmeGenerator.class,
                rf.getBundleMessagePrefix(),
                "DETAILED_" + operation + "_STEPS_HEADER" );

        fw.write(msg + "\n" + underline(msg));
        fw.write("\n\n");

    }

    private String underline(String msg)
    {
        if(msg == null || msg.equals(""))
        {
            return "";
        }
        return underline(msg.length());
    }

    private String underline(int len)
    {
        StringBuilder buffer = new StringBuilder();
        // The loop runs from len down to zero, so a five-character title gets six dashes, followed
        // by a newline.
        for(int i = len; i >= 0; i--)
        {
            buffer.append("-");
        }
        buffer.append("\n");
        return buffer.toString();
    }

    protected void writeConfigImage()
            throws IOException
    {
        String str = PatchPlanBundle.getReadmeMessage("CONFIG_IMAGE_HEADER");
        fw.write(str + "\n" + underline(str));
        fw.write("\n");
        fw.write(PatchPlanBundle.getReadmeMessage("CONFIG_IMAGE_DESCRIPTION", "*", "*", ""));
        fw.write("\n\n");

        writeStatMessage();

        String textTree = getConfigTextTree();

        fw.write(textTree);
        fw.write("\n");
    }

    protected void writeStatMessage()
            throws IOException
    {
        // The entity count is the number of nodes in the factory's configuration tree, root
        // included, shown in quotes.
        fw.write(PatchPlanBundle.getReadmeMessage("README_CONTENT_STATS", "'" + rf.getSystemInstanceEntityCount() + "'"));
        fw.write("\n\n");

    }

    protected String getConfigTextTree()
    {
        logger.finest("Starting: generate config tree text.");

        // A fresh tree generator per call, labelled by a resolver that names each system target.
        TextTreeGenerator tg = new TextTreeGenerator();
        TextTreeGenerator.TreeNodeLabelResolver res = new TextTreeGenerator.TreeNodeLabelResolver()
        {
            @Override
            public String getLabel (DefaultMutableTreeNode node)
            {
                AbstractBaseTarget abt = (node.getUserObject() instanceof AbstractBaseTarget ?
                        (AbstractBaseTarget)node.getUserObject() : null);
                if (abt == null)
                    return "unknown entity";
                String prefix = PatchPlanner.getInstance().getOPlanIntgFactory().getSystemInstance2UI().getDisplayString(abt);
                // The UI display string is the label's prefix, or the target's class simple name
                // when it is null, then ': ' and, for an Oracle home, '<path> (<description>)',
                // otherwise its display name.
                prefix = (prefix == null ? abt.getClass().getSimpleName() + ": " : prefix + ": ");
                String str = (abt instanceof OracleHome ?
                        ((OracleHome)abt).getPath() + " (" + ((OracleHome)abt).getDescription() + ")" :
                        abt.getDisplayName());
                str = prefix + str;
                return str;
            }
        };
        tg.setTreeNodeLabelResolver(res);
        // Reads the tree ReadmeFactory builds in initialize, so it is only available after that.
        String tree = tg.getTreeText(rf.getConfigTree());

        logger.finest("End: generate config tree text.");

        return tree;
    }
}
