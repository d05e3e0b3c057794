/*
 * Stores the required literal message attribute through setMessage and, when the silent task runs,
 * hands it to Reporting.report; execute reads the field that setMessage filled, so the attribute
 * must be set before execute runs.
 */
package com.oracle.glcm.patch.auto.db.integration.task;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.wizard.silent.tasks.AbstractSilentTask;
import com.oracle.cie.wizard.tasks.TaskAttribute;
import com.oracle.cie.wizard.tasks.TaskAttributeType;
import com.oracle.cie.wizard.tasks.TaskDescription;
import com.oracle.cie.wizard.tasks.TaskExecutionException;

@TaskDescription(name = "plan-message-output")
public class MessageTask extends AbstractSilentTask
{
    private String _message;

    @TaskAttribute(type = TaskAttributeType.LITERAL, required = true)
    public void setMessage(String message)
    {
        _message = message;
    }

    @Override
    public void execute() throws TaskExecutionException
    {
        Reporting.report(_message);
    }
}
