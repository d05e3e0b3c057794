/* Stand-in for Oracle CIE's com.oracle.cie.wizard.tasks.TaskAttributeType: how a task attribute's value is read (LITERAL: as written). */
package com.oracle.cie.wizard.tasks;

public enum TaskAttributeType {
  LITERAL
}
