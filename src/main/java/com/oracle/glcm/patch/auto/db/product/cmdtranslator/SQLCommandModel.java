package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

/**
 * Container for a piece of SQL command
 * command
 *   The command to execute
 * errorType
 *   The type of error associated with the command
 * errorMsg
 *   The message to pass to the user on failure
 */
public class SQLCommandModel {
    /**
     * Immutable holder: all three values are fixed by the constructor and only read through the
     * getters, with nulls stored exactly as given.
     */
    private final String command;
    private final String errorType;
    private final String errorMsg;

    public SQLCommandModel(String command, String errorType, String errorMsg) {
        this.command = command;
        this.errorType = errorType;
        this.errorMsg = errorMsg;
    }

    public String getCommand() {
        return command;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
