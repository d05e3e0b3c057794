/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoOptions: the registry of command-line options, the
 * host's own ones (registered by getInstance) plus those a product support adds (registerOptions). parse() reads a
 * command line: "-x" matches the option whose arg is -x (a switch takes the value "true", a valued option the next
 * word), any other word is the value of the next parameter option (the patch location).
 */
package com.oracle.glcm.patch.auto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OPatchAutoOptions {

  public static final String LOG_KEY = "log";
  public static final String LOG_LEVEL_KEY = "logLevel";

  private static OPatchAutoOptions instance;

  private final Map<String, OPatchAutoOption> options = new LinkedHashMap<String, OPatchAutoOption>();

  /** The options of this opatchauto run, starting with the host's own. */
  public static synchronized OPatchAutoOptions getInstance() {
    if (instance == null) {
      instance = new OPatchAutoOptions();
      instance.registerHostOptions();
    }
    return instance;
  }

  private void registerHostOptions() {
    OPatchAutoCommand apply = OPatchAutoCommand.apply;
    OPatchAutoCommand rollback = OPatchAutoCommand.rollback;
    OPatchAutoCommand resume = OPatchAutoCommand.resume;
    register(OPatchAutoOption.getParameterOption("patch.location", "patch-location",
        "opatchauto.option.patch.location.description", false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("patch.base.directory", "-phBaseDir",
        "opatchauto.option.patch.base.directory.description", false, false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("id", "-id", "opatchauto.option.id.description", false, false, rollback));
    register(OPatchAutoOption.getCommandOption("home", "-oh", "opatchauto.option.home.description", false, false,
        apply, rollback));
    register(OPatchAutoOption.getCommandOption("session", "-session", "opatchauto.option.session.description", false,
        false, resume));
    register(OPatchAutoOption.getCommandOption("wallet", "-wallet", "opatchauto.option.wallet.description", false,
        false, apply, rollback, resume));
    register(OPatchAutoOption.getCommandOption("topology", "-topology", "opatchauto.option.topology.description",
        false, false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("analyze", "-analyze", "opatchauto.option.analyze.description", true,
        false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("inventory.pointer.location", "-invPtrLoc",
        "opatchauto.option.inventory.pointer.location.description", false, false));
    register(OPatchAutoOption.getCommandOption("host", "-host", "opatchauto.option.host.description", false, false,
        apply, rollback));
    register(OPatchAutoOption.getCommandOption("patch.plan", "-plan", "opatchauto.option.patch.plan.description",
        false, false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("binary", "-binary", "opatchauto.option.binary.description", true,
        false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("force.conflict", "-force_conflict",
        "opatchauto.option.force.conflict.description", true, false, apply));
    // the -binary run of one home (the binary core), started by a product support: hidden, no description
    registerHidden(OPatchAutoOption.getCommandOption("target.type", "-target_type", null, false, false, apply,
        rollback));
    registerHidden(OPatchAutoOption.getCommandOption("persist.result", "-persistresult", null, false, false, apply,
        rollback));
    registerHidden(OPatchAutoOption.getCommandOption("analyzed.result", "-analyzedresult", null, false, false, apply,
        rollback));
    registerHidden(OPatchAutoOption.getCommandOption("online", "-online", null, true, false, apply, rollback));
    register(OPatchAutoOption.getCommandOption("container", "-container", "opatchauto.option.container.description",
        false, false, OPatchAutoCommand.action));
    register(OPatchAutoOption.getCommandOption(LOG_KEY, "-log", "opatchauto.option.log.description", false, false));
    OPatchAutoOption logLevel = OPatchAutoOption.getCommandOption(LOG_LEVEL_KEY, "-logLevel",
        "opatchauto.option.logLevel.description", false, false);
    logLevel.setDefaultValue("INFO");
    register(logLevel);
    register(OPatchAutoOption.getCommandOption("help", "-help", "opatchauto.option.help.description", true, false));
  }

  private void register(OPatchAutoOption option) {
    options.put(option.getKey(), option);
  }

  private void registerHidden(OPatchAutoOption option) {
    option.setVisible(false);
    register(option);
  }

  /** Adds options (a product support's); an option with a key already known replaces the known one. */
  public synchronized void registerOptions(Collection<OPatchAutoOption> newOptions) {
    for (OPatchAutoOption option : newOptions) {
      register(option);
    }
  }

  /** The option registered under key; an unknown key is an error. */
  public synchronized OPatchAutoOption getOption(String key) throws OPatchAutoException {
    OPatchAutoOption option = options.get(key);
    if (option == null) {
      throw new OPatchAutoException("68004", key);
    }
    return option;
  }

  public synchronized Set<OPatchAutoOption> getAllOptions() {
    return new LinkedHashSet<OPatchAutoOption>(options.values());
  }

  /** Registers option in place of the one with the same key (or adds it). */
  public synchronized void updateOptionRegistration(OPatchAutoOption option) {
    register(option);
  }

  /**
   * Reads the command line (the words after the command) into the options that apply to command.
   * A disabled, unknown or not applicable option is an error (68148), so is a valued option without its value (68002).
   */
  public synchronized void parse(OPatchAutoCommand command, String[] args) throws OPatchAutoException {
    List<String> unsupported = new ArrayList<String>();
    for (int i = 0; args != null && i < args.length; i++) {
      String word = args[i];
      if (word.startsWith("-") && word.length() > 1) {
        OPatchAutoOption option = findByArg(word);
        if (option == null || option.isDisabled() || !option.appliesTo(command)) {
          unsupported.add(word);
          continue;
        }
        if (option.isSwitch()) {
          option.setValue("true");
        } else {
          if (i + 1 >= args.length) {
            throw new OPatchAutoException("68002", word);
          }
          option.setValue(args[++i]);
        }
      } else {
        OPatchAutoOption parameter = nextFreeParameter(command);
        if (parameter == null) {
          unsupported.add(word);
        } else {
          parameter.setValue(word);
        }
      }
    }
    if (!unsupported.isEmpty()) {
      throw new OPatchAutoException("68148", unsupported);
    }
  }

  /** Fails (68003) when an enabled option that applies to command is required and has no value. */
  public synchronized void checkRequired(OPatchAutoCommand command) throws OPatchAutoException {
    for (OPatchAutoOption option : options.values()) {
      if (option.isRequired() && !option.isDisabled() && option.appliesTo(command) && option.getValue() == null) {
        throw new OPatchAutoException("68003", option.getCommandLineDescription());
      }
    }
  }

  private OPatchAutoOption findByArg(String word) {
    for (OPatchAutoOption option : options.values()) {
      if (!option.isParameter() && word.equals(option.getArg())) {
        return option;
      }
    }
    for (OPatchAutoOption option : options.values()) {
      if (!option.isParameter() && word.equalsIgnoreCase(option.getArg())) {
        return option;
      }
    }
    return null;
  }

  private OPatchAutoOption nextFreeParameter(OPatchAutoCommand command) {
    for (OPatchAutoOption option : options.values()) {
      if (option.isParameter() && !option.isDisabled() && option.appliesTo(command) && option.isUsingDefault()) {
        return option;
      }
    }
    return null;
  }
}
