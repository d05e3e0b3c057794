/*
 * Builds and prints help text for the apply and rollback commands when `-sdb` is given. main picks
 * the operation from the arguments, gathers option definitions from the general option registry
 * and two product supports, and passes them to sdbusage. sdbusage checks the leftover arguments,
 * then appends the header, description, syntax, parameters, options and examples to one shared
 * static StringBuilder before reporting it. The static block creates that buffer once and nothing
 * here clears it, so a second sdbusage call in the same JVM reports the earlier text again. The
 * static block also registers the resource bundles that every localized lookup below reads from.
 */
package com.oracle.glcm.patch.auto.db.utils;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.wizard.WizardConfiguration;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBBaseProductSupport;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductParameterConstants;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.SDBProductSupport;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PrintHelp {

    /**
     * Shared output buffer that every static helper except getIndent and getUsageHeader appends
     * to; sdbusage reports its whole content once at the end.
     */
    private static StringBuilder sb;

    static {
        sb = new StringBuilder();

        // Runs when the class loads, before main, so every getLocalizedString call below can
        // resolve its keys from these bundles under the "opatchauto" name.
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchauto/messages");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchauto/opatchauto");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchauto/usage");
        ResourceBundleManager.manageBundle("opatchauto", "resources/opatchautodb/usage");
        ResourceBundleManager.setPrefix("opatchauto", "OPATCHAUTO");

    }

    public static void main(String[] args) {
        try {
            PrintHelp printhelp = new PrintHelp();
            Set<OPatchAutoOption> options = getAllOptions();
            List<String> argsList = new ArrayList<>();
            if (args != null) {
                argsList.addAll(Arrays.asList(args));
            }
            String operationArg = "";
            // "apply" wins when both operations are present, and only its first occurrence is
            // removed. With neither present, a hint is printed and the JVM exits with status 0
            // before any usage text is built.
            if (argsList.contains("apply")) {
                operationArg = argsList.get(argsList.indexOf("apply"));
                argsList.remove(argsList.indexOf("apply"));
            } else if (argsList.contains("rollback")) {
                operationArg = argsList.get(argsList.indexOf("rollback"));
                argsList.remove(argsList.indexOf("rollback"));
            } else {
                Reporting.report("Try this option : \n\t'opatchauto apply|rollback -sdb -help'");
                System.exit(0);

            }
            // The enum is looked up by the lowercased operation word; valueOf throws
            // IllegalArgumentException when no constant has that name, and the catch below handles
            // only OPatchAutoException.
            OPatchAutoCommand command = OPatchAutoCommand.valueOf(operationArg.toLowerCase());

            // Without the exact, case-sensitive token "-sdb" nothing further is printed.
            if (argsList.contains("-sdb")) {
                printhelp.sdbusage(options, command, argsList);
            }
        } catch (OPatchAutoException e) {
            Reporting.report("Error while displaying help : " + e.getMessage());
        }
    }

    /**
     * LinkedHashSet keeps insertion order, so general options come first, then those from
     * SDBProductSupport, then those from DBBaseProductSupport. Equal options added later are
     * dropped. This order decides the listing order of optional, parameter and option entries in
     * sdbusage.
     */
    public static Set<OPatchAutoOption> getAllOptions() {
        Set<OPatchAutoOption> options = new LinkedHashSet<>();
        OPatchAutoOptions opatchAutoOptions = OPatchAutoOptions.getInstance();
        SDBProductSupport sdbProductSupport = new SDBProductSupport();
        DBBaseProductSupport dbBaseProductSupport = new DBBaseProductSupport();
        options.addAll(opatchAutoOptions.getAllOptions());
        options.addAll(sdbProductSupport.getOptions());
        options.addAll(dbBaseProductSupport.getOptions());
        return options;
    }

//Start of OPatchAutoDB Functionality
    private void sdbusage(Set<OPatchAutoOption> options, OPatchAutoCommand command, List<String> argsList) throws OPatchAutoException {
        List<String> allSDBSupportedOptions = getAllSDBOptions();
        List<String> mandatorySDBOptions = getSDBMandatoryOptions();
        List<String> otherSDBSupportedOptions = getOtherSDBOptions();
        sdbusage(options, command, allSDBSupportedOptions, mandatorySDBOptions, otherSDBSupportedOptions, argsList);
    }

    /**
     * Mandatory keys come first, then the others. Callers use the list only to test whether an
     * option's key is supported.
     */
    public static List<String> getAllSDBOptions() {
        List<String> options = new ArrayList<String>();
        options.addAll(getSDBMandatoryOptions());
        options.addAll(getOtherSDBOptions());
        return options;
    }

    /**
     * The order of these keys sets the order of the required part of the syntax line, because
     * sdbusage loops over this list rather than over the option set.
     */
    private static List<String> getSDBMandatoryOptions() {
        List<String> options = new ArrayList<String>();
        options.add("patch.location");
        options.add(DBProductParameterConstants.SDB.getValue());
        options.add("wallet");
        return options;
    }

    private static List<String> getOtherSDBOptions() {
        List<String> options = new ArrayList<String>();
        options.add(DBProductParameterConstants.PORT.getValue());
        options.add("host");
        options.add(DBProductParameterConstants.SID.getValue());
        options.add(DBProductParameterConstants.ROLLING_MODE_KEY.getValue());
        options.add("analyze");
        options.add("patch.base.directory");
        options.add(OPatchAutoOptions.LOG_LEVEL_KEY);
        return options;
    }

    /**
     * Builds the help in a fixed order: any unsupported-argument message, header, description,
     * syntax, parameters, options, and examples. Each section is appended to sb, and the whole
     * buffer is reported at the end.
     */
    private static void sdbusage(Set<OPatchAutoOption> options, OPatchAutoCommand command, List<String> allSDBSupportedOptions,
                                 List<String> mandatoryOptions, List<String> otherSupportedOptions, List<String> argsList) throws OPatchAutoException {

        // Also removes the recognised tokens from argsList, so the caller's list is changed.
        unsupportedErrorMsg(options, command, allSDBSupportedOptions, argsList);
        sb.append(getUsageHeader());
        // Indent widths are stored as numbers in the bundle; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        String indent = getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.command.description.indent")));
        sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.command.description.header"));
        sb.append("\n");
        String description = "";
        // A command that is neither apply, rollback nor resumed leaves the description empty, so
        // only the indent is printed.
        if (command.isApply()) {
            description = OPatchAutoHelper.getLocalizedString("opatchauto.apply.sdb.description");
        } else if (command.isRollback()) {
            description = OPatchAutoHelper.getLocalizedString("opatchauto.rollback.sdb.description");
        } else if (command.isResumed()) {
            description = command.getDescription();
        }
        // Prefixing each embedded newline with the indent keeps continuation lines aligned with
        // the first line.
        String formattedDescription = description.replace("\n", "\n" + indent);

        sb.append(indent).append(formattedDescription);
        sb.append("\n\n");
        sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.syntax.description.header"));
        sb.append("\n");
        String appName = indent + OPatchAutoHelper.getLocalizedString("opatchauto.usage.app.name");
        String args = "";
        appName = appName + " " + command.name();
        // The extra column lines continuation options up after the command name. If appName were "
        // tool apply" (14 characters), each wrapped line would start with 15 spaces followed by
        // the space that precedes each option.
        int indentSize = appName.length() + 1;
        int mandatoryListSize = mandatoryOptions.size();
        int count = 0;
        // count increases once per matching option, and a line break is added only while count is
        // below the list size. So three mandatory options found give two breaks, and the last one
        // stays on the current line.
        for (String mandatoryOption : mandatoryOptions) {
            for (OPatchAutoOption option : options) {
                String argsStr = "";
                if (mandatoryOption.equalsIgnoreCase(option.getKey())) {
                    // Parameters print as "<arg>", switches print as their bare argument, and any
                    // other option prints as "arg <key>".
                    if (option.isParameter()) {
                        argsStr = "<" + option.getArg() + ">";
                    } else if (option.isSwitch()) {
                        argsStr = option.getArg();
                    } else {
                        argsStr = option.getArg() + " <" + option.getKey() + ">";
                    }
                    args = args + " " + argsStr;
                    ++count;
                    if ( count < mandatoryListSize) {
                        args = args + "\n" + getIndent(indentSize);
                    }
                }
            }
        }
        // Optional entries follow the option set's order, each on its own line in brackets. The
        // key match here is case-sensitive, unlike the equalsIgnoreCase used for mandatory keys.
        for (OPatchAutoOption option : options) {
            String argsStr = "";
            if (otherSupportedOptions.contains(option.getKey())) {
                if (option.isSwitch()) {
                    argsStr = "[ " + option.getArg() + " ]";
                } else {
                    // The host option shows a "<tns-host>" placeholder instead of its key name.
                    if (option.getArg().equalsIgnoreCase("-host")) {
                        argsStr = "[ " + option.getArg() + " <tns-host> ]";
                    } else {
                        argsStr = "[ " + option.getArg() + " <" + option.getKey() + "> ]";
                    }
                }
                args = args + "\n" + getIndent(indentSize);
                args = args + " " + argsStr;
            }
        }
        sb.append(appName).append(args);
        sb.append("\n\n");
        getParamOptions(options, allSDBSupportedOptions);
        sb.append("\n");
        sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.options.description.header"));

        String optionIndent = getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.option.indent")));
        String optionDescIndent = getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.option.description.indent")));

        // Host, wallet and log-level options take their descriptions from bundle keys, and other
        // non-parameter options use their own description. Parameters are skipped here because
        // getParamOptions has already listed them.
        for (OPatchAutoOption option : options) {
            if (allSDBSupportedOptions.contains(option.getKey())) {
                if (option.getArg().equalsIgnoreCase("-host")) {
                    sb.append("\n");
                    sb.append(optionIndent).append(option.getArg()).append(" <tns-host>");
                    sb.append("\n");
                    sb.append(optionDescIndent).append(OPatchAutoHelper.getLocalizedString("opatchauto.sdb.host.description"));
                    sb.append("\n");
                } else if (option.getArg().equalsIgnoreCase("-wallet")) {
                    sb.append("\n");
                    sb.append(optionIndent).append(option.getCommandLineDescription());
                    sb.append("\n");
                    sb.append(optionDescIndent).append(OPatchAutoHelper.getLocalizedString("opatchauto.sdb.wallet.description"));
                    sb.append("\n");
                } else if (option.getArg().equalsIgnoreCase("-logLevel")) {
                    sb.append("\n");
                    sb.append(optionIndent).append(option.getCommandLineDescription());
                    sb.append("\n");
                    sb.append(optionDescIndent).append(OPatchAutoHelper.getLocalizedString("opatchauto.option.logLevel.description"));
                    sb.append("\n");
                    sb.append(optionDescIndent).append("Supported values : ");
                    // Each allowed log priority is appended followed by a space, so the line ends
                    // with a trailing space.
                    for (int i = 0; i < WizardConfiguration.LOGPRIORITY.getAllowedValues().length; i++) {
                        sb.append(WizardConfiguration.LOGPRIORITY.getAllowedValues()[i]);
                        sb.append(" ");
                    }
                    sb.append("\n");
                } else if (!option.isParameter()) {
                    sb.append("\n");
                    sb.append(optionIndent).append(option.getCommandLineDescription());
                    sb.append("\n");
                    sb.append(optionDescIndent).append(option.getDescription().replace("\n", "\n" + optionDescIndent));
                    sb.append("\n");
                } 
            }
        }
        String example = "";
        // Only apply and rollback have example keys; any other command skips the example section
        // below.
        if (command.isApply()) {
            example = OPatchAutoHelper.getLocalizedString("opatchauto.apply.sdb.examples");
        } else if (command.isRollback()) {
            example = OPatchAutoHelper.getLocalizedString("opatchauto.rollback.sdb.examples");
        }

        // The wallet example line is appended only inside this block, so it never appears without
        // the preceding examples.
        if (!StringUtil.isNullOrEmpty(example)) {
            sb.append("\n");
            String exampleHeaderString = OPatchAutoHelper.getLocalizedString("opatchauto.command.example.header");
            sb.append(exampleHeaderString);
            sb.append("\n");
            String formattedExample = example.replace("\n", "\n" + indent);
            sb.append(indent).append(formattedExample);
            sb.append("\n");
            sb.append(indent).append(OPatchAutoHelper.getLocalizedString("opatchauto.sdb.wallet.examples"));
            sb.append("\n");

        }

        // Reports everything in sb, including any unsupported-argument message written before the
        // header.
        Reporting.report(sb.toString());

    }

    /**
     * Any token other than the operation words, "-sdb" and "-help" (compared case-insensitively)
     * counts as unsupported, including option values such as paths. The recognised tokens are
     * removed through the iterator, which avoids ConcurrentModificationException. The message goes
     * into sb ahead of the usage header.
     */
    private static void unsupportedErrorMsg(Set<OPatchAutoOption> options, OPatchAutoCommand command, List<String> allSDBSupportedOptions, List<String> argsList) {
        List<String> unsupportedOptions = new ArrayList<String>();
        Iterator<String> itr = argsList.iterator();

        while (itr.hasNext()) {
            String arg = itr.next();

            if (!arg.equalsIgnoreCase("apply")
                    && !arg.equalsIgnoreCase("rollback")
                    && !arg.equalsIgnoreCase("-sdb")
                    && !arg.equalsIgnoreCase("-help")) {
                unsupportedOptions.add(arg);
            } else {
                itr.remove();

            }
        }
        if (unsupportedOptions != null && unsupportedOptions.size() > 0) {
            String message = OPatchAutoHelper.getPublishedMessage("68148", unsupportedOptions);
            sb.append(message).append("\n\n");
        }

    }

    /**
     * Lists only supported options that are parameters, showing the argument on one line and the
     * description on the next. The indent widths are re-read from the bundle for each matching
     * option.
     */
    private static void getParamOptions(Set<OPatchAutoOption> options, List<String> allSDBSupportedOptions) {
        sb.append("\n");
        sb.append(OPatchAutoHelper.getLocalizedString("opatchauto.parameters.description.header"));
        sb.append("\n");
        for (OPatchAutoOption option : options) {
            if (allSDBSupportedOptions.contains(option.getKey()) && option.isParameter()) {
                String optionIndent = getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.parameter.indent")));
                String optionDescIndent = getIndent(Integer.parseInt(OPatchAutoHelper.getLocalizedString("opatchauto.parameter.description.indent")));
                sb.append(optionIndent).append(option.getArg());
                sb.append("\n");
                sb.append(optionDescIndent).append(option.getDescription().replace("\n", "\n" + optionDescIndent));
                sb.append("\n");
            }
        }
    }

    /**
     * Returns a run of size spaces built by StringUtil.getPad.
     */
    private static String getIndent(int size) {
        return StringUtil.getPad(" ", size);
    }

    /**
     * The version fills the placeholder in the first header line through MessageFormat. The second
     * header line follows, then a blank line.
     */
    private static String getUsageHeader() {
        return MessageFormat.format(OPatchAutoHelper.getLocalizedString("opatchauto.usage.header1"), OPatchAutoHelper.getInstance()
                .getOPatchAutoVersion()) + "\n" + OPatchAutoHelper.getLocalizedString("opatchauto.usage.header2")
                + "\n\n";
    }
}
