package com.oracle.glcm.patch.auto.db.framework.sdk.resource;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.db.framework.sdk.ExecutionMode;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanEnv;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanInternalException;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.sdk.readme.TextReadmeGenerator;
import com.oracle.glcm.patch.auto.db.framework.validation.BundleUtils;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.CRSCluster;
import dbmodel.patchmodel.PatchPackage;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.Automation;
import oracle.opatch.system.db.automation.jaxb.Readme;
import oracle.opatch.system.db.automation.jaxb.SqlCommand;

/*
 * Message lookup for the patch plan and its automations.
 ***************************************************************************
 * For opatch 12:
 *  To display correct string on console and logs, there are conversion.
 *  e.g. OPatch Auto -> OPatchauto.
 ***************************************************************************
 */
public class PatchPlanBundle {
    public final static String LOOK = "LOOK(";
    public final static String LOOK_E = ")";
    static Logger logger = Logger.getLogger(PatchPlanBundle.class.getName());


    public static String getMessage(Class clazz, String resName, Object ... params) throws MissingResourceException{
        String message = BundleUtils.getMessage(clazz, resName, null);
        // A missing key returns null here rather than throwing.
        if(message == null)
            return null;
         
        String trim = message.trim();
        // A value of the form LOOK(KEY) is an alias: the text between the markers becomes the new
        // key, e.g. "LOOK(OTHER_KEY)" resolves OTHER_KEY. The params are applied to the final
        // target message, not to the alias. Each alias hop recurses once.
        if(trim.startsWith(LOOK) && trim.endsWith(LOOK_E)) {
            String newKey = trim.substring(LOOK.length());
            newKey = newKey.substring(0, newKey.length() - LOOK_E.length());
            return getMessage(clazz, newKey, params);
        }
        // With no params, MessageFormat is skipped, so quotes and braces in the text come back
        // literally.
        if(params == null || params.length == 0)
            return replaceOPatchautoMessageFor12(message);

        // very important: need MessageFormat to process place holder
        // for message parameter value
        // e.g.  a message defined as :  "this is error {0}"
        // The place holder need to call  MessageFormat to
        // retrieve the actual error
        return replaceOPatchautoMessageFor12(MessageFormat.format(message, params));
    }


    public static String getReadmeMessage(String resName, Object ... params) 
        throws MissingResourceException {
        return getMessage(TextReadmeGenerator.class, resName, params);
    }

    /**
     * Note, when nomal message with same resName with the prefixed message exists,
     *   if prefix==null or,
     *   when prefixed plugin name matched message doesn't exist, we'll use the nomal message
     *   when prefixed plugin name matched message does exist, plugin name matched message return.
     */
    public static String getPrefixedReadmeMessage(String prefix, String resName, Object ... params) 
        throws MissingResourceException {
        if((prefix != null) && (!prefix.equals("")))
            return getPrefixedMessage(TextReadmeGenerator.class, prefix, resName, params);
        else
            return getReadmeMessage(resName, params);
    }

    public static boolean checkIfMessageExisted(Class clazz, String resName) throws MissingResourceException{
        String message = BundleUtils.getMessage(clazz, resName, null);
        return !StringUtil.isNullOrEmpty(message);
    }
        

    /**
     * Reads the message from the bundle file of the first automation.
     */
    public static String getMessage(String resName, Object ...params) 
        throws MissingResourceException, FileNotFoundException,
        IOException {
        PatchPlanEnv oplanenv = PatchPlanner.getInstance().getOPlanEnv();
        // Doesn't need to support to read message from multi automation
        URL rburl = null;
        if (oplanenv.getAutomationFileMap() != null) {
            // Only the first automation is read. The file map takes precedence over the plain
            // automation list.
            Map.Entry<Automation, URL> e = oplanenv.getAutomationFileMap().entrySet().iterator().next();
            // Here the bundle file name is resolved relative to that automation's own URL.
            rburl = new URL(e.getValue(), e.getKey().getBundleFile());
        } else if (oplanenv.getAutomations() != null) {
            Automation e = oplanenv.getAutomations().iterator().next();
            rburl = new URL(e.getBundleFile());
        }
        InputStream fis = rburl.openStream();
        ResourceBundle rb = new PropertyResourceBundle(fis);
        String output = rb.getString(resName);
        return replaceOPatchautoMessageFor12(MessageFormat.format(output, params));
    }

    /**
     * Note, when nomal message with same resName with the prefixed message exists,
     *   if prefix==null or,
     *   when prefixed plugin name matched message doesn't exist, we'll use the nomal message
     *   when prefixed plugin name matched message does exist, plugin name matched message return.
     */
    public static String getPrefixedMessage(Class clazz, String prefix, String resName, Object...params) 
        throws MissingResourceException {
        if((prefix != null) && (!prefix.equals(""))) {
            String message = null;
            try{
                // The plugin-specific key is "prefix-resName". If it is missing or null, the
                // unprefixed key is used. Only that fallback lookup can throw.
                message = getMessage(clazz, prefix + "-" + resName, params);
            }catch(MissingResourceException mre){
            }
            if(message == null)
                return getMessage(clazz, resName, params);
            else
                return message;
        }else {
            return getMessage(clazz, resName, params);
        }
    }

    /**
     * For a 12.1 CRS cluster in OPatch mode, shows "OPatch Auto" as "OPatchauto"
     */
    private static String replaceOPatchautoMessageFor12(String message){
        // The rename applies only when the integration factory is initialised, the mode is OPATCH,
        // the root vertex is a CRSCluster, and its version starts with "12.1".
        if(message != null && PatchPlanner.getInstance().haveInitIntgFactory() &&
            PatchPlanner.getInstance().getOPlanEnv().getExecutionMode().equals(ExecutionMode.OPATCH)){
            AbstractBaseTarget rootTarget = PatchPlanner.getInstance().getConfigGraph().getRootVertex();
            if(rootTarget != null && rootTarget instanceof CRSCluster){
                String version = PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion();
                if(version != null && version.startsWith("12.1")){
                    // Matches both "OPatch auto" and "OPatch Auto".
                    message = message.replaceAll("OPatch [a|A]uto", "OPatchauto");
                }
            }
        }
        return message;
    }

    /**
     * Do not throw MissingResourceException
     */
    public static String getPrefixedMessageNE(Class clazz, String prefix, String resName, Object... params){
        String res = null;
        try {
            res = getPrefixedMessage(clazz, prefix, resName, params);
        }catch(MissingResourceException e) {
           //don't handle it
        }
        return res;
    }

    /**
     * Do not throw MissingResourceException
     */
    public static String getMessageNE(Class clazz, String resName, Object... params){
        String res = null;
        try {
            res = getMessage(clazz, resName, params);
        }catch(MissingResourceException e) {
           //don't handle it
        }
        return res;
    }

    /* Message string for automation description. 
     * Read only from automation.
     */
    public static String getATitle(Readme readme) {
        String res = null;
        if(readme == null)
            return null;
        if(readme.getTitle() == null)
            return null;
        if(readme.getTitle().getPropertyKey() != null) {
            // A property key takes precedence over the inline value. If the key resolves to
            // nothing, the inline value is used. An empty inline value yields null.
            res = getFromAutomationResourceBundle(readme.getTitle().getPropertyKey());
            if(res != null)
                return res;
        }
        if(readme.getTitle().getValue() == null)
            return null;
        if(readme.getTitle().getValue().equals(""))
            return null;
        return readme.getTitle().getValue();
    }

    public static String getStepMessage(Readme readme) {
        String res = null;
        if(readme == null)
            return null;
        if(readme.getMessage() == null)
            return null;
        ExecutionMode executionMode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();
        if(readme.getMessage().getPropertyKey() != null) {
            res = getFromAutomationResourceBundle(readme.getMessage().getPropertyKey());
            if(res != null){
                // In EM mode the text is run through MessageFormat with a quote as {0} and {1}, so
                // those placeholders become quote characters. Any single quotes in the text are
                // consumed as escapes.
                if(executionMode.equals(ExecutionMode.EM))
                    return MessageFormat.format(res, "'","'");
                else 
                    return res;
            }
        }
        if(readme.getMessage().getValue() == null)
            return null;
        if(readme.getMessage().getValue().equals(""))
            return null;
        if(executionMode.equals(ExecutionMode.EM))
            return MessageFormat.format(readme.getMessage().getValue(), "'","'");
        else
            return readme.getMessage().getValue();
    }

    public static String getStepTroubleshoot(Readme readme){
        String res = null;
        if(readme == null)
            return null;
        if(readme.getTroubleshoot() == null)
            return null;
        ExecutionMode executionMode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();
        if(readme.getTroubleshoot().getPropertyKey() != null) {
            res = getFromAutomationResourceBundle(readme.getTroubleshoot().getPropertyKey());
            if(res != null){
                // Same EM quoting as in getStepMessage.
                if(executionMode.equals(ExecutionMode.EM))
                    return MessageFormat.format(res, "'","'");
                else 
                    return res;
            }
        }
        if(readme.getTroubleshoot().getValue() == null)
            return null;
        if(readme.getTroubleshoot().getValue().equals(""))
            return null;
        if(executionMode.equals(ExecutionMode.EM))
            return MessageFormat.format(readme.getTroubleshoot().getValue(), "'","'");
        else
            return readme.getTroubleshoot().getValue();
    }

    /* Message string for automation error description. 
     * The format of the string:
     *  1 read only from automation
     */
    public static String getErrorMessage(SqlCommand.ErrorHandling.FatalError error) {
        String res = null;
        if(error == null)
            return null;
        if(error.getMessage() == null)
            return null;
        if(error.getMessage().getPropertyKey() != null) {
            res = getFromAutomationResourceBundle(error.getMessage().getPropertyKey());
            if(res != null)
                return res;
        }
        if(error.getMessage().getValue() == null)
            return null;
        if(error.getMessage().getValue().equals(""))
            return null;
        return error.getMessage().getValue();
    }

    public static String getFromAutomationResourceBundle(String resName) {
        String message = null;
        PatchPlanIntgFactory oplanIntgFactory =
                                   PatchPlanner.getInstance().getOPlanIntgFactory();
        String automationResource =
           oplanIntgFactory.getAutomationResourceBundleLocation();
        
        //All the resource bundle from automation service has the format to XXX.properties,
        //    but here we need XXX, need to remove ".properties"
        int index = automationResource != null ? automationResource.indexOf(".properties") : -1;
        if (index != -1) {
            automationResource = automationResource.substring(0, index);
        }
        // Sources are tried in order: the automation service bundle, then this package's
        // AutomationBundle, then the primary patch's bundle. A missing key in the first two falls
        // through to the next source.
        if (automationResource != null) {
            try {
                 ResourceBundle rb = ResourceBundle.getBundle(automationResource, 
                                        Locale.getDefault(), PatchPlanBundle.class.getClassLoader());
                 message = rb.getString(resName);
            } catch (MissingResourceException e) {
                 // continue with the next source
                 message = null;
            }
        }

        if (message == null) {
            try {
                 String name = PatchPlanBundle.class.getPackage().getName() + ".AutomationBundle";
                 ResourceBundle rb = ResourceBundle.getBundle(name, Locale.getDefault(),PatchPlanBundle.class.getClassLoader());
                 message = rb.getString(resName);
            }catch(MissingResourceException e) {
                 //resource missing in the AutomationBundle of this package
                 message = null;
            }
        }
        if (message == null) {
            try{
                //resource is null, fall back to the resource bundle of the primary patch
                PatchPackage primaryPatch = PatchPlanner.getInstance().getOPlanEnv().getPatchesBag().getPrimaryPatchPackage();
                // The primary patch is consulted only if it carries automation XMLs. Its resource
                // bundle is held as text and parsed in memory using the platform charset.
                if(primaryPatch != null && primaryPatch.getAutoXmls() != null && !primaryPatch.getAutoXmls().isEmpty()) {
                    String rbFile = primaryPatch.getResourceBundle(); 
                    if(rbFile != null){
                        ResourceBundle rb = new PropertyResourceBundle(new ByteArrayInputStream(rbFile.getBytes()));
                        // A key missing here is not caught and propagates as
                        // MissingResourceException.
                        message = rb.getString(resName);
                    }
                }
            }catch(IOException e){
                // A parse failure is rethrown unchecked, so callers see no IOException.
                throw new PatchPlanInternalException("Fail to get the message string " +
                                                resName + " from the resource bundle ", e);
            }

        }

        //Message string returned may need to be replaced at EM.
        message = replaceMsgForEM(message);
        return replaceOPatchautoMessageFor12(message);
    }

    static Map<String, String> msgMapForEM = new HashMap<String,String>();
    static{
        // Filled once at class load. These lookups go through getMessage, so they depend on
        // PatchPlanner state at that moment.
        msgMapForEM.put("%Host.hostName%", getMessage(PatchPlanner.class, "HOST_NAME_REPLACE"));
        msgMapForEM.put("%OracleHome.description%", getMessage(PatchPlanner.class, "ORACLE_HOME_DESC_REPLACE"));
        // In EM mode the database and home name placeholders are removed rather than substituted.
        msgMapForEM.put("%RACDatabase.databaseName%","");
        msgMapForEM.put("%OracleHome.homeName%","");
    }
    
    /* In EM mode, replaces the placeholders listed in msgMapForEM.
     */

    private static String replaceMsgForEM(String message) {
        String result = message;
        if(result != null){
            ExecutionMode executionMode = PatchPlanner.getInstance().getOPlanEnv().getExecutionMode();
            if(ExecutionMode.EM.equals(executionMode)){
                Set<String> matchKeys = msgMapForEM.keySet();
                // HashMap iteration order is unspecified. This is harmless only while no key is a
                // substring of another key or of a replacement.
                for(String matchKey : matchKeys)
                    result = result.replace(matchKey, (msgMapForEM.get(matchKey)));
            }
        }
        return result;
    }

}
