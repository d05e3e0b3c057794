/* Stand-in for Oracle CIE's com.oracle.cie.wizard.WizardConfiguration: names the log priorities a wizard (and opatchauto's -logLevel) accepts. */
package com.oracle.cie.wizard;

import java.util.logging.Level;

public class WizardConfiguration {

  public static final LogPriorityProperty LOGPRIORITY = new LogPriorityProperty();

  /** The log priority setting: its allowed values are the java.util.logging level names. */
  public static class LogPriorityProperty {

    private static final String[] ALLOWED = {
        Level.SEVERE.getName(), Level.WARNING.getName(), Level.INFO.getName(), Level.CONFIG.getName(),
        Level.FINE.getName(), Level.FINER.getName(), Level.FINEST.getName(), Level.ALL.getName(), Level.OFF.getName() };

    public String[] getAllowedValues() {
      return ALLOWED.clone();
    }
  }
}
