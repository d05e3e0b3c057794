/*
 * Stand-in for opatchauto's Java launcher (the host's part of a session, no more): reads the command line (command
 * first), loads the product support "db" (DBProductSupport), registers the host's and the product's options and
 * bundles, then initialize, updateOptions, loadTopology; runs the plan named by option patch.plan phase by phase and
 * goal by goal over the topology's targets with the product's patch actions, increment by increment; closeSession;
 * prints "OPatchAuto successful." or "OPatchAuto failed." (exit code 0 only on success). With -binary it is the
 * host's binary core instead (BinaryPatchingCore). The opatchauto bootstrap stand-in (stubs/bin/opatchauto) starts
 * it with the system properties OPatch.ORACLE_HOME (the opatchauto home) and OPatchauto.PATCH_LOCATION (the patch
 * folder the bootstrap resolved). An apply or rollback keeps its progress under the opatchauto home (SessionProgress)
 * so that "resume -session <id>" runs the same session again from the step that failed; the actions of a target whose
 * host is remote run there through "opatchauto action -container <file>" (RemoteActionExecutor).
 */
package com.oracle.glcm.patch.auto;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.action.CommonPatchAction;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionException;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.binary.BinaryPatchingCore;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementContainer;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.plan.PatchPlanManager;
import com.oracle.glcm.patch.auto.product.CommonProductSupport;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTargetImpl;
import com.oracle.glcm.patch.auto.session.SessionProgress;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OPatchAuto {

  /** The product support the host knows ("db"). */
  private static final String PRODUCT_SUPPORT =
      "com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport";

  /** The host's plans: the product types in the order their targets are patched (shut down in reverse order). */
  private static final Map<String, List<String>> PLAN_PRODUCT_TYPES = new HashMap<String, List<String>>();

  /** The increment type a plan asks the product for (a plan without one: one increment per host). */
  private static final Map<String, String> PLAN_INCREMENT_TYPES = new HashMap<String, String>();

  static {
    List<String> crs = Arrays.asList("crs", "rac", "rac-shared", "rac-nonshared", "sidb");
    PLAN_PRODUCT_TYPES.put("siha", Arrays.asList("siha", "sidb"));
    PLAN_PRODUCT_TYPES.put("crs-rolling", crs);
    PLAN_PRODUCT_TYPES.put("crs-nonrolling", crs);
    PLAN_INCREMENT_TYPES.put("crs-nonrolling", "host_nonrolling");
  }

  static final String PATCH_LOCATION_PROPERTY = "OPatchauto.PATCH_LOCATION";

  private final Logger logger = Logger.getLogger(OPatchAuto.class.getName());

  /** The progress of this apply or rollback session, or of the session a resume continues (null for others). */
  private SessionProgress progress;

  /** Runs the actions of targets whose host is remote to the session (opatchauto action -container). */
  private final RemoteActionExecutor remote = new RemoteActionExecutor();

  public static void main(String[] args) {
    System.exit(new OPatchAuto().run(args));
  }

  /** Runs one opatchauto command line; the exit code (0 only on success). */
  public int run(String[] args) {
    long start = System.currentTimeMillis();
    if (args == null || args.length == 0) {
      printUsage(null);
      return 1;
    }
    OPatchAutoCommand command;
    try {
      command = OPatchAutoCommand.valueOf(args[0]);
    } catch (IllegalArgumentException e) {
      Reporting.report(OPatchAutoHelper.getPublishedMessage("68011", args[0]));
      return 1;
    }
    OPatchAutoOptions options = OPatchAutoOptions.getInstance();
    CommonProductSupport product;
    try {
      product = loadProductSupport();
      for (String bundle : product.getResourceBundles()) {
        ResourceBundleManager.manageBundle(OPatchAutoHelper.NAMESPACE, bundle, OPatchAutoHelper.getPluginClassLoader());
      }
      if (product.getUnsupportedCommand().contains(command)) {
        throw new OPatchAutoException("68012", command.name(), product.getProductDisplayName());
      }
      options.registerOptions(product.getOptions());
      product.updateOptionApplicability(options);
      options.parse(command, Arrays.copyOfRange(args, 1, args.length));
      for (OPatchAutoOptionGroup group : product.getOptionGroups(options)) {
        group.validate();
      }
    } catch (OPatchAutoException e) {
      Reporting.report(e.getMessage());
      return 1;
    }
    if (switchOn(options, "help")) {
      printUsage(command);
      return 0;
    }
    if (command == OPatchAutoCommand.version) {
      Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.version.message",
          OPatchAutoHelper.getInstance().getOPatchAutoVersion()));
      for (Map.Entry<String, String> version : product.getPluginVersions().entrySet()) {
        Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.plugin.version.message", version.getKey(),
            version.getValue()));
      }
      return 0;
    }
    if (command == OPatchAutoCommand.resume && !loadResumedSession(options)) {
      return 1;
    }
    String resolvedPatch = System.getProperty(PATCH_LOCATION_PROPERTY);
    OPatchAutoOption patchLocation = optionOrNull(options, "patch.location");
    if (resolvedPatch != null && resolvedPatch.length() > 0 && patchLocation != null
        && patchLocation.getValue() != null) {
      patchLocation.setValue(resolvedPatch);
    }
    boolean binary = switchOn(options, "binary");
    String log;
    try {
      log = setupLog(options, binary);
    } catch (OPatchAutoException e) {
      Reporting.report(e.getMessage());
      return 1;
    }
    int code = binary ? new BinaryPatchingCore(command, options).run()
        : command == OPatchAutoCommand.action ? RemoteActionExecutor.runContainer(options, product)
        : runSession(command, options, product, log, start);
    // closes the session log (PatchPlanner.cleanup takes it off the root logger without closing it)
    LogFactory.getFactory().setupLogging(null, valueOf(options, OPatchAutoOptions.LOG_LEVEL_KEY), true, null);
    return code;
  }

  private int runSession(OPatchAutoCommand command, OPatchAutoOptions options, CommonProductSupport product,
      String log, long start) {
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.initiated", new Date().toString()));
    String sessionId = valueOf(options, "session");
    if (sessionId == null || sessionId.trim().length() == 0) {
      sessionId = newSessionId();
      optionOrNull(options, "session").setValue(sessionId);
    }
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.log", log));
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.id", sessionId));
    logger.info("opatchauto " + command + " " + options.getAllOptions());

    CredentialManager credentialManager = new CredentialManager();
    PatchSessionImpl session = new PatchSessionImpl(sessionId, command, options, credentialManager);
    session.addProductSupport(product);
    if (progress != null) {
      session.setOperation(progress.getCommand());
      Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.resumed", sessionId,
          progress.getCommand()));
    }
    ObjectStoreManager.getObjectStore("opatchauto").storeObject("patch.session", session);

    boolean success = false;
    try {
      String wallet = valueOf(options, "wallet");
      if (wallet != null) {
        credentialManager.setWallet(new File(wallet), null);
      }
      if (progress == null && (command.isApply() || command.isRollback()) && !session.isAnalyze()) {
        progress = new SessionProgress(OPatchAutoHelper.getOPatchAutoHome(), sessionId, command, givenOptions(options));
        saveProgress(null);
      }
      product.initialize(command, options);
      product.updateOptions(options);
      options.checkRequired(command);
      product.loadTopology(options, credentialManager);
      success = runPlan(session, product, options);
    } catch (OPatchAutoException e) {
      logger.log(Level.SEVERE, "Session failed", e);
      Reporting.report(e.getMessage());
    } catch (RuntimeException e) {
      logger.log(Level.SEVERE, "Session failed", e);
      Reporting.report(OPatchAutoHelper.getPublishedMessage("68013", String.valueOf(e)));
    }
    remote.close();
    if (success && progress != null) {
      progress.delete();
    }
    Reporting.report("");
    Reporting.report(OPatchAutoHelper.getLocalizedString(success ? "opatchauto.session.successful"
        : "opatchauto.session.failed"));
    try {
      product.closeSession(command, success);
    } catch (RuntimeException e) {
      logger.log(Level.SEVERE, "closeSession failed", e);
      Reporting.report(OPatchAutoHelper.getPublishedMessage("68013", String.valueOf(e)));
      success = false;
    }
    Reporting.report("");
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.completed", new Date().toString()));
    long seconds = (System.currentTimeMillis() - start) / 1000;
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.time", seconds / 60, seconds % 60));
    if (!success) {
      Reporting.report("");
      Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.session.exitcode", 1));
    }
    return success ? 0 : 1;
  }

  /** Runs the plan: init on all targets, then each increment's shutdown, offline, startup and online, then finalize. */
  private boolean runPlan(PatchSessionImpl session, CommonProductSupport product, OPatchAutoOptions options)
      throws OPatchAutoException {
    Topology topology = product.getTopology();
    if (topology == null || topology.getHosts().isEmpty()) {
      throw new OPatchAutoException("68036");
    }
    String plan = valueOf(options, "patch.plan");
    logger.info("Patch plan " + plan + ": " + product.getPatchPlanDescription(plan));
    List<PatchTarget> targets = getTargets(topology, PLAN_PRODUCT_TYPES.get(plan));
    logger.info("Targets: " + targets);
    session.setPatchPlanManager(new PatchPlanManager(targets));
    List<CommonPatchAction> actions = new ArrayList<CommonPatchAction>();
    for (Class<? extends PatchAction> type : product.getPatchActions(session.getCommand(), options)) {
      try {
        actions.add((CommonPatchAction) type.newInstance());
      } catch (InstantiationException | IllegalAccessException e) {
        throw new OPatchAutoException("68014", e, type.getName());
      }
    }
    Collections.sort(actions, new Comparator<CommonPatchAction>() {
      public int compare(CommonPatchAction a, CommonPatchAction b) {
        return a.getClass().getName().compareTo(b.getClass().getName());
      }
    });

    if (!runPhase(Phase.init, targets, session, actions)) {
      return false;
    }
    for (List<PatchTarget> increment : getIncrements(product, plan, targets)) {
      logger.info("Increment: " + increment);
      for (Phase phase : new Phase[] {Phase.shutdown, Phase.offline, Phase.startup, Phase.online}) {
        if (!runPhase(phase, increment, session, actions)) {
          return false;
        }
      }
    }
    return runPhase(Phase.finalize, targets, session, actions);
  }

  /** One step of a goal: an action on a target. */
  private static final class Step {
    final CommonPatchAction action;
    final PatchTarget target;
    final int weight;
    final int order;

    Step(CommonPatchAction action, PatchTarget target, int weight, int order) {
      this.action = action;
      this.target = target;
      this.weight = weight;
      this.order = order;
    }
  }

  /**
   * Runs the goals of a phase: for each goal, the actions that serve it and are required for a target of their
   * product types (under -analyze only those that support analyze, in a rollback only those that support it),
   * ordered by weight (the heavier first), then by the target's place in the plan (reversed in the shutdown phase).
   * Stops at a failure.
   */
  private boolean runPhase(Phase phase, List<PatchTarget> targets, PatchSessionImpl session,
      List<CommonPatchAction> actions) throws OPatchAutoException {
    for (Goal goal : phase.getGoals()) {
      logger.info("Phase " + phase + ", goal " + goal.getName());
      session.setCurrentGoal(goal);
      List<Step> steps = new ArrayList<Step>();
      for (CommonPatchAction action : actions) {
        if (!action.getGoals().contains(goal)) {
          continue;
        }
        action.setPatchSession(session);
        action.setCurrentGoal(goal);
        if ((session.isAnalyze() && !action.isAnalyzeSupported())
            || (session.isRollback() && !action.isRollbackSupported())) {
          continue;
        }
        for (int i = 0; i < targets.size(); i++) {
          PatchTarget target = targets.get(i);
          if (!action.getSupportedProductTypes().contains(target.getType())
              || servesLaterType(action, target, targets.subList(i + 1, targets.size()))) {
            continue;
          }
          try {
            if (!action.isActionRequired(target)) {
              continue;
            }
          } catch (PatchActionException e) {
            logger.log(Level.SEVERE, action.getClass().getName() + " on " + target, e);
            reportFailure(phase, goal, action, target, new PatchActionResult(e));
            return false;
          }
          int order = phase == Phase.shutdown ? targets.size() - i : i;
          steps.add(new Step(action, target, action.getOrderingWeight(goal), order));
        }
      }
      Collections.sort(steps, new Comparator<Step>() {
        public int compare(Step a, Step b) {
          return a.weight != b.weight ? b.weight - a.weight : a.order - b.order;
        }
      });
      for (Step step : steps) {
        String key = SessionProgress.stepKey(phase.name(), goal.getName(), step.action.getClass().getName(),
            step.target);
        if (progress != null && progress.isDone(key)) {
          logger.info("Finished before the resume: " + key);
          continue;
        }
        PatchAction action;
        try {
          action = step.action.clone();
        } catch (CloneNotSupportedException e) {
          throw new OPatchAutoException("68014", e, step.action.getClass().getName());
        }
        logger.info("Executing " + action.getClass().getName() + " on " + step.target + " for " + goal.getName());
        PatchActionResult result = step.target.isRemote() && !step.action.isRemoteExecutionHandled(step.target)
            ? remote.execute((CommonPatchAction) action, step.target, session.getSessionId())
            : action.execute(step.target);
        ((CommonPatchAction) action).postExecute(step.target, result);
        session.recordActionExecutionStatus(action, step.target, goal, result.getStatus());
        logger.info(action.getClass().getName() + " on " + step.target + ": " + result.getStatus());
        if (result.isFailure()) {
          reportFailure(phase, goal, action, step.target, result);
          return false;
        }
        saveProgress(key);
      }
    }
    return true;
  }

  /**
   * True when the action also serves a later (more specific) product type of the target's home on the same host, e.g.
   * rac-nonshared after rac: an action runs once on a home, as its most specific type.
   */
  private static boolean servesLaterType(CommonPatchAction action, PatchTarget target, List<PatchTarget> later) {
    for (PatchTarget other : later) {
      if (other.getHome() == target.getHome() && action.getSupportedProductTypes().contains(other.getType())) {
        return true;
      }
    }
    return false;
  }

  private void reportFailure(Phase phase, Goal goal, PatchAction action, PatchTarget target, PatchActionResult result) {
    if (result.getException() != null) {
      logger.log(Level.SEVERE, "Action failed", result.getException());
    }
    List<String> details = result.getDetailsList();
    if (details != null && !details.isEmpty()) {
      for (String detail : details) {
        Reporting.report(detail);
      }
    } else if (result.getException() != null) {
      Reporting.report(String.valueOf(result.getException().getMessage()));
    }
    Reporting.report(OPatchAutoHelper.getPublishedMessage("68061", goal.getName(), phase.name(),
        action.getClass().getSimpleName(), target.getHome().getLocation(), target.getHost().getHost()));
  }

  /** The targets of the topology (a home as each of its product types), ordered by the plan's product types. */
  private static List<PatchTarget> getTargets(Topology topology, final List<String> typeOrder) {
    List<PatchTarget> targets = new ArrayList<PatchTarget>();
    for (Host host : topology.getHosts()) {
      for (Home home : host.getHomes()) {
        for (ProductType type : home.getProductTypes()) {
          targets.add(new PatchTargetImpl(home, type));
        }
      }
    }
    if (typeOrder != null) {
      Collections.sort(targets, new Comparator<PatchTarget>() {
        public int compare(PatchTarget a, PatchTarget b) {
          return rank(a) - rank(b);
        }

        private int rank(PatchTarget t) {
          int i = typeOrder.indexOf(t.getType());
          return i < 0 ? typeOrder.size() : i;
        }
      });
    }
    return targets;
  }

  /** The increments of the plan: the product's increment type when it gives one, else one increment per host. */
  private static List<List<PatchTarget>> getIncrements(CommonProductSupport product, String plan,
      List<PatchTarget> targets) {
    List<List<PatchTarget>> increments = new ArrayList<List<PatchTarget>>();
    String incrementName = PLAN_INCREMENT_TYPES.get(plan);
    PatchPlanIncrementType type = incrementName == null ? null : product.getPatchPlanIncrementType(incrementName);
    if (type != null) {
      for (PatchPlanIncrementContainer container
          : type.getPatchPlanIncrementSetCreator().getContainers(new LinkedHashSet<PatchTarget>(targets))) {
        List<PatchTarget> increment = new ArrayList<PatchTarget>();
        for (PatchTarget target : targets) {
          if (container.getPatchTargets().contains(target)) {
            increment.add(target);
          }
        }
        increments.add(increment);
      }
      return increments;
    }
    Map<String, List<PatchTarget>> byHost = new LinkedHashMap<String, List<PatchTarget>>();
    for (PatchTarget target : targets) {
      String host = target.getHost().getHost();
      if (!byHost.containsKey(host)) {
        byHost.put(host, new ArrayList<PatchTarget>());
      }
      byHost.get(host).add(target);
    }
    increments.addAll(byHost.values());
    return increments;
  }

  /** resume: the progress and the options of the session given with -session; false (reported) when there is none. */
  private boolean loadResumedSession(OPatchAutoOptions options) {
    String id = valueOf(options, "session");
    String home = System.getProperty(OPatchAutoHelper.ORACLE_HOME_PROPERTY);
    try {
      progress = id == null || home == null ? null : SessionProgress.load(home, id);
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Unable to read the session " + id, e);
    }
    if (progress == null) {
      Reporting.report(id == null ? OPatchAutoHelper.getPublishedMessage("68072", home)
          : OPatchAutoHelper.getPublishedMessage("68071", id, home));
      return false;
    }
    for (Map.Entry<String, String> given : progress.getOptions().entrySet()) {
      OPatchAutoOption option = optionOrNull(options, given.getKey());
      if (option != null && option.isUsingDefault()) {
        option.setValue(given.getValue());
      }
    }
    return true;
  }

  /** The options given on the command line (and the patch location the bootstrap resolved), by key. */
  private static Map<String, String> givenOptions(OPatchAutoOptions options) {
    Map<String, String> given = new LinkedHashMap<String, String>();
    for (OPatchAutoOption option : options.getAllOptions()) {
      if (!option.isUsingDefault() && !"session".equals(option.getKey())) {
        given.put(option.getKey(), option.getValue());
      }
    }
    return given;
  }

  /** Records a finished step in the session's progress (when it keeps one). */
  private void saveProgress(String doneStep) {
    if (progress == null) {
      return;
    }
    try {
      progress.save(doneStep);
    } catch (IOException e) {
      logger.log(Level.WARNING, "Unable to save the progress of the session", e);
    }
  }

  private static CommonProductSupport loadProductSupport() throws OPatchAutoException {
    try {
      Class<?> type = Class.forName(PRODUCT_SUPPORT, true, OPatchAutoHelper.getPluginClassLoader());
      return (CommonProductSupport) type.newInstance();
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      throw new OPatchAutoException("68014", e, PRODUCT_SUPPORT);
    }
  }

  /** The log file: -log, else <opatchauto home>/cfgtoollogs/opatchauto[/core]/opatchauto<time>.log. */
  private static String setupLog(OPatchAutoOptions options, boolean binary) throws OPatchAutoException {
    String log = valueOf(options, OPatchAutoOptions.LOG_KEY);
    if (log == null) {
      log = OPatchAutoHelper.getOPatchAutoHome() + File.separator + "cfgtoollogs" + File.separator + "opatchauto"
          + (binary ? File.separator + "core" : "") + File.separator + "opatchauto"
          + OPatchAutoHelper.getCurrentDateTimeStamp("yyyy-MM-dd_hh-mm-ssa") + ".log";
    }
    LogFactory.getFactory().setupLogging(log, valueOf(options, OPatchAutoOptions.LOG_LEVEL_KEY), true, new String[0]);
    return log;
  }

  private static String newSessionId() {
    Random random = new Random();
    StringBuilder id = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      id.append((char) ('A' + random.nextInt(26)));
    }
    return id.toString();
  }

  private static void printUsage(OPatchAutoCommand command) {
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.usage.header1",
        OPatchAutoHelper.getInstance().getOPatchAutoVersion()));
    Reporting.report("");
    Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.syntax.description.header"));
    for (OPatchAutoCommand c : OPatchAutoCommand.values()) {
      if (command == null || command == c) {
        Reporting.report("     opatchauto " + c.name() + "  " + c.getDescription());
      }
    }
    if (command != null) {
      Reporting.report("");
      Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.options.description.header"));
      for (OPatchAutoOption option : OPatchAutoOptions.getInstance().getAllOptions()) {
        if (option.isVisible() && !option.isDisabled() && option.appliesTo(command)) {
          Reporting.report("     " + option.getCommandLineDescription());
          Reporting.report("          " + option.getDescription());
        }
      }
    }
  }

  static OPatchAutoOption optionOrNull(OPatchAutoOptions options, String key) {
    try {
      return options.getOption(key);
    } catch (OPatchAutoException e) {
      return null;
    }
  }

  /** The value of the option registered under key; null when there is none. */
  public static String valueOf(OPatchAutoOptions options, String key) {
    OPatchAutoOption option = optionOrNull(options, key);
    return option == null ? null : option.getValue();
  }

  static boolean switchOn(OPatchAutoOptions options, String key) {
    OPatchAutoOption option = optionOrNull(options, key);
    return option != null && option.isSwitchEnabled();
  }
}
