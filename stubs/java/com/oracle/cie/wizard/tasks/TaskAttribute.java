/* Stand-in for Oracle CIE's com.oracle.cie.wizard.tasks.TaskAttribute: marks the setter of a task attribute given in a plan. */
package com.oracle.cie.wizard.tasks;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TaskAttribute {

  TaskAttributeType type();

  boolean required() default false;
}
