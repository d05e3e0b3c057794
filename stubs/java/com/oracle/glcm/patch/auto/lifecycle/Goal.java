/* Stand-in for opatchauto's com.oracle.glcm.patch.auto.lifecycle.Goal: one step of a lifecycle phase (each phase lists its goals as an enum). */
package com.oracle.glcm.patch.auto.lifecycle;

public interface Goal {

  String getName();
}
