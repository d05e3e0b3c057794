/*
 * Stand-in for opatchauto's com.oracle.glcm.patch.auto.action.CommonPatchAction: the base of a patch action. It names
 * the goals it serves; the host gives it the session and the current goal before it asks isActionRequired and calls
 * execute then postExecute. Defaults: weight 100 (the launcher runs the heavier first), no analyze support, remote
 * execution left to the host, a remote node gets the command and goal in the container and takes the session it is
 * given.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

public abstract class CommonPatchAction implements PatchAction, Cloneable {

  protected Logger _logger = Logger.getLogger(getClass().getName());

  private final Set<Goal> goals;
  private PatchSession patchSession;
  private Goal currentGoal;

  public CommonPatchAction(Goal... goals) {
    this.goals = new LinkedHashSet<Goal>(Arrays.asList(goals));
  }

  /** The goals this action serves. */
  public Set<Goal> getGoals() {
    return Collections.unmodifiableSet(goals);
  }

  public PatchSession getPatchSession() {
    return patchSession;
  }

  public void setPatchSession(PatchSession patchSession) {
    this.patchSession = patchSession;
  }

  public Goal getCurrentGoal() {
    return currentGoal;
  }

  public void setCurrentGoal(Goal currentGoal) {
    this.currentGoal = currentGoal;
  }

  public int getOrderingWeight(Goal goal) {
    return 100;
  }

  public boolean isAnalyzeSupported() {
    return false;
  }

  /** True when the action itself takes care of a remote target; false lets the host run it on the target's node. */
  public boolean isRemoteExecutionHandled(PatchTarget target) throws OPatchAutoException {
    return false;
  }

  /** Puts the command and the current goal into the container that goes to the remote node. */
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException {
    if (patchSession != null) {
      // the node runs one action of an apply or a rollback (also when this session resumes one)
      container.setCommand(patchSession.isRollback() ? OPatchAutoCommand.rollback : OPatchAutoCommand.apply);
    }
    container.setPatchActionClassName(getClass().getName());
    container.setGoal(currentGoal);
  }

  /** On the remote node: takes the session and the goal that came with the container. */
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession session, PatchActionExecutorContainer container)
      throws PatchActionException {
    this.patchSession = session;
    if (container.getGoal() != null) {
      this.currentGoal = container.getGoal();
    }
  }

  public abstract boolean isActionRequired(PatchTarget target) throws PatchActionException;

  public abstract boolean isActionRequiredLocalOnly();

  /** The product types (ProductType.getType()) whose targets this action serves. */
  public abstract Set<String> getSupportedProductTypes();

  public abstract boolean isRollbackSupported();

  public void postExecute(PatchTarget target, PatchActionResult result) throws OPatchAutoException {
  }

  public PatchAction clone() throws CloneNotSupportedException {
    return (PatchAction) super.clone();
  }
}
