package com.oracle.glcm.patch.auto.db;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.DBProductSupport;
import com.oracle.glcm.patch.auto.db.product.intg.DBPatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.Host;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Shared set-up of the tests: a fresh PatchPlanner as the plug-in sets it up, a session, small system instances; the
 * programs run in a child JVM (the mains call System.exit) or as commands from the project folder, as the bootstrap
 * runs them; the stand-in machine and patch (stubs/machine scripts).
 */
public final class Fixtures {

  private Fixtures() {
  }

  /** This machine's short name, as the plug-in and the stand-ins name the local host. */
  public static String localHost() {
    try {
      String name = InetAddress.getLocalHost().getHostName();
      // Keeps the part before the first dot, so "node1.example.com" gives "node1"; a name with no
      // dot, or one starting with a dot, is kept whole.
      return name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
    } catch (IOException e) {
      // Used when the local host name cannot be resolved, so tests still get a host name.
      return "localhost";
    }
  }

  /**
   * A new PatchPlanner with the DB integration factory (as PatchingProcessInitializer sets it), logging into logDir,
   * the plug-in's bundles, and an opatchauto session in the object store (as the host keeps it) if there is none.
   */
  public static PatchPlanner freshPlanner(File logDir) {
    registerBundles();
    // The settings below come after cleanup, so state left in the singleton by an earlier test is
    // dropped before they are applied.
    PatchPlanner.getInstance().cleanup();
    PatchPlanner planner = PatchPlanner.getInstance();
    planner.setDBPlanInstgFactory(new DBPatchPlanIntgFactory());
    planner.getOPlanEnv().setProperty("logDir", logDir.getAbsolutePath());
    // Only the first session stored stays in the object store; later calls never replace it, even
    // if it was made with analyze set.
    if (ObjectStoreManager.getObjectStore("opatchauto").retrieveObject("patch.session") == null) {
      ObjectStoreManager.getObjectStore("opatchauto").storeObject("patch.session", session(false));
    }
    return planner;
  }

  /** A session that answers the credential manager (no wallet), isAnalyze and nothing else. */
  public static MutablePatchSession session(final boolean analyze) {
    // One credential manager per proxy, so every getCredentialManager call on that session returns
    // the same object.
    final CredentialManager credentials = new CredentialManager();
    return (MutablePatchSession) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
        new Class<?>[] {MutablePatchSession.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("getCredentialManager")) {
              return credentials;
            }
            // A proxy must not return null for a primitive boolean, so every boolean method
            // answers false except isAnalyze, which answers the flag.
            if (m.getReturnType() == boolean.class) {
              return m.getName().equals("isAnalyze") && analyze;
            }
            // Every other method, including ones returning objects, answers null.
            return null;
          }
        });
  }

  /** The plug-in's bundles registered in namespace opatchauto, after the host's own, as the launcher does. */
  public static void registerBundles() {
    // Called only for its effect before the plug-in bundles are added; the instance is not kept.
    OPatchAutoHelper.getInstance();
    for (String path : new DBProductSupport().getResourceBundles()) {
      ResourceBundleManager.manageBundle("opatchauto", path);
    }
  }

  /** Collects what is reported (Reporting.report) while it is added. */
  public static File write(File file, String content) throws IOException {
    // Missing parent folders are created; an existing folder is not an error, and an existing file
    // is overwritten.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  /**
   * A cluster as the CRS driver models it: CRSCluster (version 19.0.0.0.0) on the given hosts (named as given),
   * a HAS per host running from the Grid home, and the RAC databases added with addRacDatabase.
   */
  public static class Cluster {
    public final SystemInstance si = new SystemInstance();
    public final CRSCluster crs = new CRSCluster();
    public final List<Host> hosts = new ArrayList<Host>();
    public final OracleHome grid;

    /**
     * Hosts keep the order given; addRacDatabase refers to them by index in this order.
     */
    public Cluster(String base, String... hostNames) {
      crs.setName("cluster1");
      crs.setClusterName("cluster1");
      crs.setVersion("19.0.0.0.0");
      si.setTop(crs);
      si.getEntities().add(crs);
      for (String name : hostNames) {
        Host h = new Host();
        h.setName(name);
        h.setHostName(name);
        h.setNodeName(name);
        hosts.add(h);
        si.getEntities().add(h);
      }
      // A copy, so hosts added to the list later do not change the cluster's nodes.
      crs.setNodes(new ArrayList<Host>(hosts));
      // The Grid home is made after all hosts are added, so it covers every host.
      grid = home(base + "/grid", "crs", hosts);
      for (Host h : hosts) {
        HAS has = new HAS();
        has.setName("has_" + h.getName());
        has.setVersion("19.0.0.0.0");
        has.setHost(h);
        has.setNodeName(h.getName());
        has.setRuns_from(grid);
        has.setCluster(crs);
        crs.getHAS().add(has);
        grid.getInstalledSWComponents().add(has);
        si.getEntities().add(has);
      }
    }

    public OracleHome home(String path, String type, List<Host> on) {
      OracleHome oh = new OracleHome();
      oh.setName(path);
      oh.setPath(path);
      oh.setHomeType(type);
      oh.setVersion("19.0.0.0.0");
      oh.setOwner(System.getProperty("user.name"));
      oh.setHosts(new ArrayList<Host>(on));
      si.getEntities().add(oh);
      return oh;
    }

    /** A RAC database with one instance per (host, home) pair: instanceOn(host index), runsFrom(home). */
    public RACDatabase addRacDatabase(String name, String type, Object... hostIndexAndHome) {
      RACDatabase db = new RACDatabase();
      db.setName(name);
      db.setDatabaseName(name);
      db.setDatabaseType(type);
      db.setVersion("19.0.0.0.0");
      si.getEntities().add(db);
      crs.getDbRAC().add(db);
      // Arguments come in pairs (host index, home): an odd count or an index that is not an
      // Integer fails. Instances are numbered from 1 in pair order, so "orcl" with two pairs gives
      // orcl1 and orcl2.
      for (int i = 0; i < hostIndexAndHome.length; i += 2) {
        Host h = hosts.get((Integer) hostIndexAndHome[i]);
        OracleHome oh = (OracleHome) hostIndexAndHome[i + 1];
        RACDBInstance inst = new RACDBInstance();
        inst.setName(name + (i / 2 + 1));
        inst.setInstanceName(name + (i / 2 + 1));
        inst.setVersion("19.0.0.0.0");
        inst.setHost(h);
        inst.setRuns_from(oh);
        inst.setDbRAC(db);
        db.getDbInstances().add(inst);
        oh.getInstalledSWComponents().add(inst);
        si.getEntities().add(inst);
      }
      return db;
    }
  }

  /** Names of targets, in order. */
  public static List<String> names(List<? extends AbstractBaseTarget> targets) {
    List<String> names = new ArrayList<String>();
    for (AbstractBaseTarget t : targets) {
      names.add(t.getName());
    }
    return names;
  }

  /** The exit code and output (standard output and error together) of a program run. */
  public static final class Run {
    public final int exitCode;
    public final String out;

    private Run(Process p) throws IOException, InterruptedException {
      // Closing the child's input lets a program that reads standard input see its end instead of
      // waiting.
      p.getOutputStream().close();
      InputStream in = p.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      // All output is read before waitFor, so a child that writes more than the pipe holds cannot
      // block; read returns -1 at the end.
      for (int n; (n = in.read(b)) > 0;) {
        buf.write(b, 0, n);
      }
      out = new String(buf.toByteArray(), StandardCharsets.UTF_8);
      exitCode = p.waitFor();
    }
  }

  /** Runs a program's main in a child JVM with the test's class path; props are "-Dkey=value" words. */
  public static Run java(List<String> props, Class<?> main, String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<String>();
    // The child runs on the same Java installation as the test.
    cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.addAll(props);
    cmd.add(main.getName());
    cmd.addAll(Arrays.asList(args));
    // Error output is merged into standard output, so reading one stream collects both in the
    // order written.
    return new Run(new ProcessBuilder(cmd).redirectErrorStream(true).start());
  }

  /**
   * Runs a command from the project folder (stubs/bin/opatchauto, a home's tools) as a user does, without the
   * caller's ORACLE_HOME; the Java programs it starts get the test's class path.
   */
  public static Run command(String... cmd) throws IOException, InterruptedException {
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    pb.environment().put("OPATCHAUTO_CLASSPATH", System.getProperty("java.class.path"));
    // Without this the scripts could pick up a home from the test's environment instead of the one
    // they are given.
    pb.environment().remove("ORACLE_HOME");
    return new Run(pb.start());
  }

  /** A command (as command) that must succeed; its output. */
  public static String run(String... cmd) throws IOException, InterruptedException {
    Run r = command(cmd);
    if (r.exitCode != 0) {
      // The failure carries the command, its exit code and its whole output.
      throw new AssertionError(Arrays.toString(cmd) + " ended with " + r.exitCode + ":\n" + r.out);
    }
    return r.out;
  }

  /** Lays out the stand-in Oracle machine of the variant (siha: grid, dbhome_1, database orcl; cluster; sdb) in dir. */
  public static Path machine(Path dir, String variant) throws IOException, InterruptedException {
    // The script path is relative, so tests must run with the project folder as working directory.
    run("bash", "stubs/machine/make-machine.sh", dir.toString(), variant);
    return dir;
  }

  /** Makes the stand-in bundle patch 30000000 (sub-patches 30000001-3, Linux x86-64) under dir; returns its folder. */
  public static Path patch(Path dir) throws IOException, InterruptedException {
    run("bash", "stubs/machine/make-patch.sh", dir.toString());
    // The script makes the bundle in a folder named by its ID.
    return dir.resolve("30000000");
  }

  /** A text of bundle resources/<bundle> (e.g. opatchautodb/Bundle), formatted with args if any. */
  public static String text(String bundle, String key, Object... args) {
    String text = ResourceBundle.getBundle("resources/" + bundle).getString(key);
    // Without args the text is returned as written; with args MessageFormat treats single quotes
    // and braces as syntax.
    return args.length == 0 ? text : MessageFormat.format(text, args);
  }

  /** The published form of a message of the plug-in's (host=true: the host's) bundle: "OPATCHAUTO-<id>: <text>". */
  public static String published(boolean host, String id, Object... args) {
    return "OPATCHAUTO-" + id + ": " + text(host ? "opatchauto/messages" : "opatchautodb/messages", id, args);
  }
}
