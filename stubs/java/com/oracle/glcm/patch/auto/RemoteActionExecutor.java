/*
 * Stand-in for opatchauto's execution of a patch action on another node. Local side (execute): for a target whose
 * host is remote to the session, the action prepares the node (prepareRemoteActionExecutionHost) and fills a
 * PatchActionExecutorContainer with the target; the container is serialized to
 * <target home>/.opatchauto_storage/<session id>/<action>_<goal>.ser on the node and
 * "<target home>/OPatch/opatchauto action -container <file>" runs there; its result comes back from <file>.result
 * (both files are then deleted).
 * A node keeps its connection for the session (close() deletes what the actions marked for deletion on close).
 * Node side (runContainer, the launcher's "action" command): reads the container, makes the session of the
 * container's command, initializes the product support for "action", sets up the action
 * (setupRemoteActionExecutionEnvironment), executes it on the container's targets and writes the result.
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.product.CommonProductSupport;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

class RemoteActionExecutor {

  private static final Logger logger = Logger.getLogger(RemoteActionExecutor.class.getName());

  private final Map<String, RemoteConnectionHandler> handlers = new LinkedHashMap<String, RemoteConnectionHandler>();

  /** Runs action on target on the target's node; a failure to reach or prepare the node is a failed result. */
  PatchActionResult execute(CommonPatchAction action, PatchTarget target, String sessionId) {
    try {
      RemoteConnectionHandler handler = handlers.get(target.getHost().getHost());
      if (handler == null) {
        handler = OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(target.getHost());
        handlers.put(target.getHost().getHost(), handler);
      }
      PatchActionExecutorContainer container = new PatchActionExecutorContainer();
      container.addPatchTarget(target);
      action.prepareRemoteActionExecutionHost(handler, container);
      container.setSessionId(sessionId);

      String home = target.getHome().getLocation();
      String dir = home + File.separator + ".opatchauto_storage" + File.separator + sessionId;
      String file = dir + File.separator + action.getClass().getSimpleName() + "_" + action.getCurrentGoal().getName()
          + ".ser";
      File local = File.createTempFile("opatchauto_container", ".ser");
      try {
        write(container, local);
        handler.mkdir(dir);
        handler.put(file, local);
      } finally {
        local.delete();
      }
      handler.delete(file + ".result", false, true);
      String command = home + File.separator + "OPatch" + File.separator + "opatchauto action -container " + file;
      logger.info("Running on host " + target.getHost().getHost() + ": " + command);
      RemoteConnectionException failure = null;
      try {
        handler.exec(command, System.out);
      } catch (RemoteConnectionException e) {
        failure = e;
      }
      PatchActionResult result = handler.exists(file + ".result")
          ? (PatchActionResult) handler.getObject(file + ".result")
          : new PatchActionResult(failure != null ? failure : new RemoteConnectionException("No result in " + file));
      handler.delete(file, false, true);
      handler.delete(file + ".result", false, true);
      return result;
    } catch (RemoteConnectionException | PatchActionException | OPatchAutoException | IOException e) {
      logger.log(Level.SEVERE, "Remote execution of " + action.getClass().getName() + " on " + target, e);
      return new PatchActionResult(e);
    }
  }

  /** Closes the connections to the nodes. */
  void close() {
    for (RemoteConnectionHandler handler : handlers.values()) {
      handler.close();
    }
    handlers.clear();
  }

  /** The launcher's "action -container <file>": runs the action of the container here; 0 when it succeeded. */
  static int runContainer(OPatchAutoOptions options, CommonProductSupport product) {
    String file = OPatchAuto.valueOf(options, "container");
    PatchActionResult result;
    try {
      PatchActionExecutorContainer container = (PatchActionExecutorContainer) read(new File(file));
      PatchSessionImpl session = new PatchSessionImpl(container.getSessionId(), OPatchAutoCommand.action, options,
          new CredentialManager());
      session.setOperation(container.getCommand());
      session.addProductSupport(product);
      ObjectStoreManager.getObjectStore("opatchauto").storeObject("patch.session", session);
      product.initialize(OPatchAutoCommand.action, options);
      CommonPatchAction action = (CommonPatchAction) Class.forName(container.getPatchActionClassName(), true,
          OPatchAutoHelper.getPluginClassLoader()).newInstance();
      action.setupRemoteActionExecutionEnvironment(session, container);
      session.setCurrentGoal(action.getCurrentGoal());
      result = new PatchActionResult();
      for (PatchTarget target : container.getPatchTargets()) {
        logger.info("Executing " + action.getClass().getName() + " on " + target + " for " + action.getCurrentGoal());
        result = action.execute(target);
        if (result.isFailure()) {
          break;
        }
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, "The action of " + file + " failed", e);
      result = new PatchActionResult(e);
    }
    try {
      product.closeSession(OPatchAutoCommand.action, result.isSuccess());
    } catch (RuntimeException e) {
      logger.log(Level.SEVERE, "closeSession failed", e);
    }
    try {
      write(result, new File(file + ".result"));
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Unable to write the result of " + file, e);
      return 1;
    }
    return result.isSuccess() ? 0 : 1;
  }

  private static void write(Object object, File file) throws IOException {
    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
    try {
      out.writeObject(object);
    } finally {
      out.close();
    }
  }

  private static Object read(File file) throws IOException, ClassNotFoundException {
    ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
    try {
      return in.readObject();
    } finally {
      in.close();
    }
  }
}
