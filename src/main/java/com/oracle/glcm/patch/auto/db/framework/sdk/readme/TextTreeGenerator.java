/*
 * Draws a Swing tree node hierarchy as indented ASCII text. processTree builds it in three passes
 * over the shared lines list: a depth-first layout writes one line per node with a '+---'
 * connector indented four columns per level and a '#' placeholder, followed by spacing lines; a
 * second pass draws '|' between each parent and its children column by column; a third replaces
 * each placeholder with the resolver's label. getTreeText runs those passes and joins the lines,
 * while getAllNodeCount counts nodes independently of them.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class generates a text image representing a tree in ASCII.
 */
public class TextTreeGenerator
{
    /**
     * Number of blank rows added after each node line.
     */
    private int LINE_SPACING = 1;
    private String NODE_PREFIX = "+---";
    private int NODE_PREFIX_LEN = NODE_PREFIX.length();
    /**
     * '+', the first connector character, marks where a node's line joins the vertical coming down
     * from its parent.
     */
    private char NODE_CHAR = NODE_PREFIX.charAt(0);
    private char VERTICAL = '|';

    /**
     * Rebuilt by each processTree call; rows without a node are spacing rows.
     */
    private ArrayList<Pair> lines;
    /**
     * Length of the longest node line laid out, which bounds the columns fillVerticals scans.
     */
    private int longestLine = 0;
    /**
     * Placeholder ending each node line; it sits at column (level + 1) * 4, the same column as the
     * '+' of that node's children, which is how fillVerticals links them.
     */
    private char MARKER = '#';
    /**
     * When false, the root gets no connector and its children are laid out at level zero.
     */
    private boolean indentRoot = true;

    private TreeNodeLabelResolver resolver = new TreeNodeLabelResolver()
    {
        //Takes default implementation
    };

    public void setTreeNodeLabelResolver(TreeNodeLabelResolver resolver)
    {
        this.resolver = resolver;
    }

    /**
     * Utility class to get the label of a tree node
     */
    public abstract static class TreeNodeLabelResolver
    {
        /**
         * Method used by TreeGenerator to get the label of a particular tree node
         *
         * @param node: tree node to be resolved.
         * @return resolved label for the tree node
         */
        public String getLabel(DefaultMutableTreeNode node)
        {
            // The default label is the user object's string form.
            return node.getUserObject().toString();
        }
    }

    /**
     * This method takes a {@code DefaultMutableTreeNode} and prints the
     * textual representation of the tree.
     *
     * @param tree to be represented as a tree image in ascii
     * @param out stream the tree image is printed to
     * @throws {@link IOException} when there is some problem
     */
    public void printTree(DefaultMutableTreeNode tree, PrintStream out)
            throws IOException
    {
        out.print(getTreeText(tree));
    }

    public String getTreeText(DefaultMutableTreeNode tree)
    {
        processTree(tree);
        StringBuilder sb = new StringBuilder();

        for(Pair p : lines)
        {
            sb.append(p.sb);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Counts the nodes of the tree.
     *
     * @param tree
     * @return returns the count of all the nodes in the tree, including the root
     */
    public static int getAllNodeCount(DefaultMutableTreeNode tree)
    {
        // Counts this node plus its subtrees recursively; a root with two leaf children gives 3.
        int count = 1;
        Enumeration e = tree.children();
        while(e.hasMoreElements())
        {
            count += getAllNodeCount((DefaultMutableTreeNode) e.nextElement());
        }
        return count;
    }


    //-------------------- PRIVATE METHODS -------------------------------

    private void processTree(DefaultMutableTreeNode tree)
    {
        // The order matters: verticals need the finished layout, and labels replace the markers
        // fillVerticals relies on.
        lines = new ArrayList<Pair>();
        createBasicTreeLayout(tree, 0, 0);
        fillVerticals();
        fillLabels();

    }

    private void createBasicTreeLayout(DefaultMutableTreeNode tree, int level, int parentLen)
    {
        if(tree == null)
            return;
        // A node at level 2 gets eight spaces then '+---', so its line is '        +---#',
        // thirteen characters.
        String prefix = (tree.isRoot() && !indentRoot ? "" : sps(level * NODE_PREFIX_LEN) + NODE_PREFIX);

        String line = prefix + MARKER;
        int len = line.length();
        lines.add(new Pair(new StringBuilder(line), tree));

        int i = 0;
        while(i < LINE_SPACING)
        {
            // Spacing rows are as long as their node line, so verticals from shallower columns can
            // pass through them.
            lines.add(new Pair(new StringBuilder(sps(len))));
            i++;
        }

        if(longestLine < len)
            longestLine = len;

        int childrenLevel = (tree.isRoot() && !indentRoot ? 0 : level + 1);
        Enumeration e = tree.children();
        while(e.hasMoreElements())
        {
            createBasicTreeLayout((DefaultMutableTreeNode) e.nextElement(), childrenLevel, len);
        }
    }

    /**
     * Example: root '+---#' on row 0, spacing row 1, children on rows 2 and 4; in column 4 the
     * root's '#' opens a run, row 2's '+' fills row 1 with '|', and row 4's '+' fills row 3.
     */
    private void fillVerticals()
    {
        // Only multiples of four are scanned, where lines hold just '+', '#' or spaces; node lines
        // are 4k+1 long, so charAt stays inside any line that passes the length check.
        int column = 0;
        while(column <= longestLine)
        {
            boolean begin = false;
            char cur = 0;
            int start = 0, end = 0;

            int row = 0;
            while(row < lines.size())
            {
                // A run opens at the first '+' or '#' in this column; rows too short for the
                // column are skipped.
                if(!begin)
                {
                    if(column > lines.get(row).sb.length())
                    {
                        row++;
                        continue;
                    }
                    cur = lines.get(row).sb.charAt(column);
                    if(cur == MARKER || cur == NODE_CHAR)
                    {
                        begin = true;
                        start = row + 1;
                    }
                }
                else
                {
                    if(column > lines.get(row).sb.length())
                    {
                        row++;
                        continue;
                    }

                    cur = lines.get(row).sb.charAt(column);

                    // Each '+' below an open run is a child joining it: rows from the run start
                    // down to the row above get '|', and the run restarts below.
                    if(cur == NODE_CHAR)
                    {
                        //draw verticals

                        end = row;
                        int i = start;
                        while(i < end)
                        {
                            lines.get(i).sb.replace(column, column + 1, "" + VERTICAL);
                            i++;
                        }
                        start = row + 1;
                    }
                    else if(cur == MARKER || cur == NODE_CHAR)
                    {
                        // A '#' here belongs to another parent one level up, so verticals for its
                        // children start below it instead.
                        start = row + 1;
                    }
                    else if(cur != ' ')
                    {
                        begin = false;
                    }
                }
                row++;
            }
            column += NODE_PREFIX_LEN;
        }
    }

    private void fillLabels()
    {
        for(Pair p : lines)
        {
            if(p.node != null)
            {
                // Drops the trailing '#' and puts the label in its place; spacing rows are left as
                // they are.
                p.sb.deleteCharAt(p.sb.length() - 1);
                p.sb.append(resolver.getLabel(p.node));
            }
        }
    }

    /**
     * One output row and, for node lines, the node it belongs to.
     */
    private class Pair
    {
        public StringBuilder sb;
        public DefaultMutableTreeNode node;

        public Pair(StringBuilder sb, DefaultMutableTreeNode node)
        {
            this.sb = sb;
            this.node = node;
        }

        public Pair(StringBuilder sb)
        {
            this.sb = sb;
            this.node = null;
        }
    }

    /**
     * Returns len spaces; zero gives an empty string.
     */
    private String sps(int len)
    {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while(i < len)
        {
            sb.append(" ");
            i++;
        }
        return sb.toString();
    }

    //------------------ sample hierarchy -------------------------

    private static DefaultMutableTreeNode processHierarchy()
    {
        Object[] hierarchy = new Object[]
                {
                        "javax.swing",
                        "javax.swing.border",
                        "javax.swing.colorchooser",
                        "javax.swing.event",
                        "javax.swing.filechooser",
                        new Object[]
                        {
                                "javax.swing.plaf",
                                "javax.swing.plaf.basic",
                                "javax.swing.plaf.metal",
                                "javax.swing.plaf.multi"
                        },
                        "javax.swing.table",
                        new Object[]
                        {
                                "javax.swing.text",
                                new Object[]
                                {
                                        "javax.swing.text.html",
                                        new Object[]
                                        {
                                                "javax.swing.text.html",
                                                new Object[]
                                                {
                                                        "javax.swing.text.html",
                                                        new Object[]
                                                        {
                                                                "javax.swing.text.html",
                                                                "javax.swing.text.html.parser"
                                                        },
                                                        "javax.swing.text.html.parser"
                                                },
                                                "javax.swing.text.html.parser"
                                        },
                                        "javax.swing.text.html.parser"
                                },
                                "javax.swing.text.rtf"
                        },
                        "javax.swing.tree",
                        "javax.swing.undo"
                };

        return processHierarchy(hierarchy);
    }

    private static DefaultMutableTreeNode processHierarchy(Object[] hierarchy)
    {
        // The first element is the node's value and each later element a child; a nested array
        // becomes a subtree headed by its own first element, e.g. {a, b, {c, d}} gives a with
        // children b and c, and c with child d.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(hierarchy[0]);
        DefaultMutableTreeNode child;
        for(int i = 1; i < hierarchy.length; i++)
        {
            Object nodeSpecifier = hierarchy[i];
            if(nodeSpecifier instanceof Object[])
                child = processHierarchy((Object[]) nodeSpecifier);
            else
                child = new DefaultMutableTreeNode(nodeSpecifier);
            node.add(child);
        }
        return node;
    }

}
