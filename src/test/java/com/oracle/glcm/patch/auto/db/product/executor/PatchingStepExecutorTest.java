/*
 * Runs a step whose only command is a shell script that prints to both streams and exits non-zero,
 * through PatchingStepExecutor, first in a normal session and then in an analyze session. The
 * normal session must throw CommandFailureException carrying the command path, the standard output
 * and the error text. The analyze session must instead return a failed ExecutionResult with a
 * single FAILURE entry that holds both texts.
 */
package com.oracle.glcm.patch.auto.db.product.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.CommandContext;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;
import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.User;
import com.oracle.glcm.patch.auto.db.product.CommandFailureException;

import dbmodel.common.Host;
import dbmodel.common.OracleHome;

import java.io.File;
import java.util.Arrays;

import oracle.opatch.system.db.automation.jaxb.CommandAction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One failing command of a step, as DBCommonPatchAction.runCommand runs it, in a session and in an analyze session. */
public class PatchingStepExecutorTest {

  @TempDir
  File tmp;
  private File script;

  @BeforeEach
  public void setUp() throws Exception {
    Fixtures.freshPlanner(new File(tmp, "log"));
    // One line goes to stdout and one to stderr, and the script exits with 3, so the test can tell
    // which stream ends up in which field.
    script = Fixtures.write(new File(tmp, "fail.sh"), "#!/bin/sh\necho partial output\necho broken >&2\nexit 3\n");
    // The step runs the script path directly as its command, so it must be executable.
    script.setExecutable(true);
  }

  /** A step on this host running the script as the owner of its Oracle home (this user). */
  private ExecutionStep step() {
    // The account running the test is both the home owner and the step user.
    String user = System.getProperty("user.name");
    Host host = new Host();
    host.setName(Fixtures.localHost());
    OracleHome home = new OracleHome();
    home.setPath(tmp.getPath());
    home.setOwner(user);
    home.setHosts(Arrays.asList(host));
    CommandContext context = new CommandContext();
    // The step's properties hold both targets it acts on, the home and the host.
    context.putTarget(home);
    context.putTarget(host);
    CommandAction action = new CommandAction();
    action.setType("shell");
    ExecutionStep step = new ExecutionStep(action);
    step.setStepProperties(context);
    step.setHost(host);
    User u = new User();
    u.setValue(user);
    step.setUser(u);
    step.getCommand().add(new ExecutionStep.Command(script.getPath()));
    return step;
  }

  @Test
  public void failingCommandFailsTheStepOrIsReportedInAnalyze() throws Exception {
    CommandFailureException e = assertThrows(CommandFailureException.class,
        () -> PatchingStepExecutor.getInstance().processSteps(step(), Fixtures.session(false), null));
    assertEquals(script.getPath(), e.getCommand());
    assertTrue(e.getCommandOutput().contains("partial output"), e.getCommandOutput());
    // The exception message carries the stderr text, while getCommandOutput holds the stdout text.
    assertTrue(e.getMessage().contains("broken"), e.getMessage());

    // session(true) is the analyze session: the same failure comes back in the result instead of
    // being thrown.
    ExecutionResult result = PatchingStepExecutor.getInstance().processSteps(step(), Fixtures.session(true), null);
    assertFalse(result.isSuccessful());
    assertEquals(1, result.getResultList().size());
    ExecutionResult.CommandExecutionResult r = result.getResultList().get(0);
    assertEquals(ExecutionResult.ExecutionStatus.FAILURE, r.getStatus());
    assertTrue(r.getMessage().contains("partial output"), r.getMessage());
    assertTrue(r.getErrorMessage().contains("broken"), r.getErrorMessage());
  }
}
