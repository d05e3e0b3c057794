package com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * A CommandBuilder implementor receives an AutomationAction type and constructs
 * it with supplied arguments/values of corresponding attributes if supported.
 * It returns null otherwise
 *
 * @param <T> Command and it's subclses
 *
 */
public interface CommandBuilder<T extends Command> {

    /**
     * Provide the Command Instance corresponding to the AutomationAction and
     * appropriate Strategy.
     *
     * @param action AutomationAction. ActionType reference for which the
     * Command instance need to be generated.
     * @param st Strategy. Strategy being used in the step.
     * @return Command
     *
     */
    public T getCommand(ActionType action, Strategy st);

}
