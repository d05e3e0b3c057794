/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer: what the host serializes
 * to run an action on another node ("opatchauto action -container <file>"): the command, the action class, the goal,
 * the session id, the targets and named parameters (their values must be serializable).
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PatchActionExecutorContainer implements Serializable {

  private static final long serialVersionUID = 1L;

  private OPatchAutoCommand command;
  private String patchActionClassName;
  private Goal goal;
  private String sessionId;
  private final Set<PatchTarget> patchTargets = new LinkedHashSet<PatchTarget>();
  private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

  public OPatchAutoCommand getCommand() {
    return command;
  }

  public void setCommand(OPatchAutoCommand command) {
    this.command = command;
  }

  public String getPatchActionClassName() {
    return patchActionClassName;
  }

  public void setPatchActionClassName(String patchActionClassName) {
    this.patchActionClassName = patchActionClassName;
  }

  public Goal getGoal() {
    return goal;
  }

  public void setGoal(Goal goal) {
    this.goal = goal;
  }

  /** The id of the session the action belongs to. */
  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public Set<PatchTarget> getPatchTargets() {
    return patchTargets;
  }

  public void addPatchTarget(PatchTarget target) {
    patchTargets.add(target);
  }

  public void addPatchActionParameter(String key, Object value) {
    parameters.put(key, value);
  }

  public Object getPatchActionParameterValue(String key) {
    return parameters.get(key);
  }
}
