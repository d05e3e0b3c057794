/* Stand-in for Oracle CIE's com.oracle.cie.wizard.tasks.TaskDescription: names a task class for the plans that use it. */
package com.oracle.cie.wizard.tasks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TaskDescription {

  String name();
}
