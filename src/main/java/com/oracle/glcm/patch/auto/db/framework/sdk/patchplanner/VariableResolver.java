package com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner;

import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;

import dbmodel.BaseClass;
import dbmodel.common.AbstractBaseTarget;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VariableResolver {
    private Logger logger = Logger.getLogger(VariableResolver.class.getName());

    /**
     * Pattern to match %propEntity.propName%
     */
    public static final Pattern PATTERN = Pattern.compile(
            "%(@?)(\\w+)(\\.?)([^%]*)%");

    /**
     * Pattern to match %ORACLE_HOME% and substitute with the global Oracle home
     */
    public static final Pattern GCOHPATTERN = Pattern.compile(
            "(.*)(%ORACLE_HOME%)(.*)");

    /**
     * Pattern to match %PATCH_LOCATION% and substitute with the global patch location
     */
    public static final Pattern GCPHPATTERN = Pattern.compile(
            "(.*)(%PATCH_LOCATION%)(.*)");
    /**
     * Joins the strings of the list with the given separator.
     *
     * @param sep
     *            the separator
     * @param list
     *            the strings to join
     * @return the joined string
     */
    public static String joinStrings(String sep, List<String> list) {
        StringBuffer buff = new StringBuffer();
        for (String s : list) {
            // The separator goes only between items; an empty list gives "".
            if (buff.length() != 0) {
                buff.append(sep);
            }

            buff.append(s);
        }

        return buff.toString();
    }
    
    /**
     * Resolve the targets property from the context.
     * 
     * @param targetList the targets
     * @param propName the property of the target entity object
     * @return all targets' property from context
     */
    public static String resolveTargetPropertyList(List<? extends BaseClass> targetList, String propName) {
        List<String> list = new ArrayList<String>();
        for (BaseClass b : targetList) {
            // Values keep the list order and are later joined with commas.
            String prop = SystemModelUtils.getTargetProperty(b, propName).toString();
            list.add(prop);
        }

        return joinStrings(",", list);
    }

    /**
     * resolve the target list property 
     */
    static String resolveTargetPropertyList(String targetName, String propName) {
        // GET THE ListFromConfigGraph
        ConfigGraph g = PatchPlanner.getInstance().getConfigGraph();
        Class<? extends AbstractBaseTarget> c = SystemModelUtils.getClassForType(targetName);
        List<? extends AbstractBaseTarget> targets = g.getTargets(c);
        String props = resolveTargetPropertyList(targets,propName);
        // An empty result, e.g. when no targets of the type exist, is treated as an error.
        if (props.length() == 0) {
            throw new PatchPlanInternalException("No targets of type "
                + targetName);
        }
        return props;
    }

    /**
     * Resolve the global variable from the environment
     *
     * @param propName Variable name
     * @return Resolved variable or an exception
     */
    static String resolveGlobalVariable(String propName) {
        String property = PatchPlanner.getInstance().getOPlanEnv()
                .getProperty(propName);
        if (property == null) {
            throw new PatchPlanInternalException("Unable to resolve property "
                    + propName);
        }
        
        return property;
    }

    /**
     * Resolve a %targetName% variable from the system environment.
     *
     * @param targetName Variable name
     * @return Resolved variable, or %targetName% if it is not set
     */
    static String resolveENVVariable(String targetName) {
        String value = System.getenv(targetName);
        // An unset or empty variable leaves the token as written, so "%FOO%" stays in the command.
        if (value != null && value.length() > 0) {
            return value;
        } else {
            value = "%" + targetName + "%";
            return value;
        }
    }
    
    /**
     * Resolves a variable passed in %targetName.propName_variable% format
     */
    public static String resolveVariable(String targetName, String propName,
            CommandContext context, boolean all, boolean fromEnv) {
        // Resolve command context property
        Logger logger = Logger.getLogger(VariableResolver.class
                .getName());
        
        // Precedence: "Global" first, then the '@' form, then the dotless environment form, else
        // the first matching target in the context. So "%@X%" takes the all-targets branch, not
        // the environment.
        if (targetName.equals("Global")) {
            return resolveGlobalVariable(propName);
        } else if (all) {
            return resolveTargetPropertyList(targetName, propName);
        } else if (fromEnv) {
            return resolveENVVariable(targetName);
        } else {
            AbstractBaseTarget target = context.getFirstTarget(targetName);
            Object obj = SystemModelUtils
                    .getTargetProperty(target, propName);
            if (obj == null) {
                throw new PatchPlanInternalException("Variable %"
                        + targetName + "." + propName
                        + "% resolved to null.");
            }
            return obj.toString();
        }
    }

    /**
     * Replace %target.prop% context properties with values resolved from
     * context.
     *
     * @param cmd A command string to be executed
     * @param context The command context
     * @return The command string with all properties resolved
     */
    public static String replaceContextProperties(String cmd, CommandContext context) {
        
        Matcher m = PATTERN.matcher(cmd);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Group 1 is either empty or "@".
            boolean all = m.group(1).length() == 1;
            String targetName = m.group(2);
            boolean fromEnv = false;
            if (m.group(3).length() == 0) {
                fromEnv = true;
            }
            String propName = m.group(4);
            String property = resolveVariable(targetName, propName, context,
                    all, fromEnv);
            
            // ensure propValue is treated literally and not as regex in appendReplacement()
            property = Matcher.quoteReplacement(property);
            m.appendReplacement(sb, property);
        }
        m.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * This method replaces any %ORACLE_HOME% or %PATCH_LOCATION% in the text
     * with the global OracleHome and BundlePatchLocation properties respectively and returns it.
     *
     * @param text A command string to be executed
     * 
     * @return The command string with Global attributes resolved
     */
    public static String replaceGlobalGCContextProperties(String text) {

        // Both globals are resolved up front, so a missing OracleHome or BundlePatchLocation
        // throws even when the text has no tokens.
        if (null == text) {
            return null;
        }
        String oracleHomePath = resolveGlobalVariable("OracleHome");
        String patchLocation = resolveGlobalVariable("BundlePatchLocation");

        // Replace %ORACLE_HOME% with the global Oracle home
        Matcher m = GCOHPATTERN.matcher(text);
        // Greedy (.*) matches the last occurrence. The matcher is rebuilt after each splice until
        // no token is left. Plain substring splicing keeps '$' and '\' in paths literal.
        while (m.find()) {
            String preText = text.substring(0, m.start(2));
            String postText = text.substring(m.end(2));
            text = preText + oracleHomePath + postText;
            m = GCOHPATTERN.matcher(text);
        }
        
        // Replace %PATCH_LOCATION% with the global patch location
        m = GCPHPATTERN.matcher(text);
        while (m.find()) {
            String preText = text.substring(0, m.start(2));
            String postText = text.substring(m.end(2));
            text = preText + patchLocation + postText;
            m = GCPHPATTERN.matcher(text);
        }
        
        return text;
    } 
}
