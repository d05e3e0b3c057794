/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.OPatchAutoOption: one command-line option. It is a switch
 * ("-analyze": value "true" when given), a valued option ("-oh <value>") or a parameter (a positional value such as
 * the patch location; its arg is the name shown in the usage). It applies to the commands it names (all when none),
 * and keeps its value or else its default. Two options are equal when their keys are.
 */
package com.oracle.glcm.patch.auto;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class OPatchAutoOption {

  private final String key;
  private final String arg;
  private final String descriptionKey;
  private final boolean isSwitch;
  private final boolean isParameter;
  private boolean required;
  private boolean disabled;
  private boolean visible = true;
  private Set<OPatchAutoCommand> commands = new LinkedHashSet<OPatchAutoCommand>();
  private String value;
  private String defaultValue;

  OPatchAutoOption(String key, String arg, String descriptionKey, boolean isSwitch, boolean isParameter,
      boolean required, OPatchAutoCommand... commands) {
    this.key = key;
    this.arg = arg;
    this.descriptionKey = descriptionKey;
    this.isSwitch = isSwitch;
    this.isParameter = isParameter;
    this.required = required;
    setCommands(commands);
  }

  /**
   * A switch (isSwitch) or a valued option.
   * @param required the option must be given for the commands it applies to
   */
  public static OPatchAutoOption getCommandOption(String key, String arg, String descriptionKey, boolean isSwitch,
      boolean required, OPatchAutoCommand... commands) {
    return new OPatchAutoOption(key, arg, descriptionKey, isSwitch, false, required, commands);
  }

  /** A positional parameter; arg is the name shown in the usage. */
  public static OPatchAutoOption getParameterOption(String key, String arg, String descriptionKey, boolean required,
      OPatchAutoCommand... commands) {
    return new OPatchAutoOption(key, arg, descriptionKey, false, true, required, commands);
  }

  public String getKey() {
    return key;
  }

  public String getArg() {
    return arg;
  }

  /** The value given or set, else the default value (which may be null). */
  public String getValue() {
    return value != null ? value : defaultValue;
  }

  public String getValue(String defaultIfNone) {
    String v = getValue();
    return v != null ? v : defaultIfNone;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /** True while no value was given or set. */
  public boolean isUsingDefault() {
    return value == null;
  }

  public boolean isSwitchEnabled() {
    return Boolean.parseBoolean(getValue());
  }

  public boolean isSwitch() {
    return isSwitch;
  }

  public boolean isParameter() {
    return isParameter;
  }

  public String getDescription() {
    return descriptionKey == null ? "" : OPatchAutoHelper.getLocalizedString(descriptionKey);
  }

  /** How the option is written on the command line: "-analyze", "-oh <home>", "<patch-location>". */
  public String getCommandLineDescription() {
    if (isParameter) {
      return "<" + arg + ">";
    }
    if (isSwitch) {
      return arg;
    }
    return arg + " <" + key + ">";
  }

  public void setCommands(OPatchAutoCommand... commands) {
    this.commands = new LinkedHashSet<OPatchAutoCommand>();
    if (commands != null) {
      this.commands.addAll(Arrays.asList(commands));
    }
  }

  /** True when the option names no command or names this one. */
  public boolean appliesTo(OPatchAutoCommand command) {
    return commands.isEmpty() || commands.contains(command);
  }

  public boolean isDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isRequired() {
    return required;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  public boolean equals(Object o) {
    return o instanceof OPatchAutoOption && ((OPatchAutoOption) o).key.equals(key);
  }

  public int hashCode() {
    return key.hashCode();
  }

  public String toString() {
    return key + "=" + getValue();
  }
}
