package com.oracle.glcm.patch.auto.db;

import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.reporting.Recipient;
import com.oracle.cie.common.util.reporting.messages.Message;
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

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Shared set-up of the tests: a fresh PatchPlanner as the plug-in sets it up, a session, small system instances. */
public final class Fixtures {

  private Fixtures() {
  }

  /** This machine's short name, as the plug-in and the stand-ins name the local host. */
  public static String localHost() {
    try {
      String name = InetAddress.getLocalHost().getHostName();
      return name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
    } catch (IOException e) {
      return "localhost";
    }
  }

  /**
   * A new PatchPlanner with the DB integration factory (as PatchingProcessInitializer sets it), logging into logDir,
   * the plug-in's bundles, and an opatchauto session in the object store (as the host keeps it) if there is none.
   */
  public static PatchPlanner freshPlanner(File logDir) {
    registerBundles();
    PatchPlanner.getInstance().cleanup();
    PatchPlanner planner = PatchPlanner.getInstance();
    planner.setDBPlanInstgFactory(new DBPatchPlanIntgFactory());
    planner.getOPlanEnv().setProperty("logDir", logDir.getAbsolutePath());
    if (ObjectStoreManager.getObjectStore("opatchauto").retrieveObject("patch.session") == null) {
      ObjectStoreManager.getObjectStore("opatchauto").storeObject("patch.session", session(false));
    }
    return planner;
  }

  /** A session that answers the credential manager (no wallet), isAnalyze and nothing else. */
  public static MutablePatchSession session(final boolean analyze) {
    final CredentialManager credentials = new CredentialManager();
    return (MutablePatchSession) Proxy.newProxyInstance(Fixtures.class.getClassLoader(),
        new Class<?>[] {MutablePatchSession.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("getCredentialManager")) {
              return credentials;
            }
            if (m.getReturnType() == boolean.class) {
              return m.getName().equals("isAnalyze") && analyze;
            }
            return null;
          }
        });
  }

  /** The plug-in's bundles registered in namespace opatchauto, after the host's own, as the launcher does. */
  public static void registerBundles() {
    OPatchAutoHelper.getInstance();
    for (String path : new DBProductSupport().getResourceBundles()) {
      ResourceBundleManager.manageBundle("opatchauto", path);
    }
  }

  /** Collects what is reported (Reporting.report) while it is added. */
  public static class Reported implements Recipient {
    public final List<String> messages = new ArrayList<String>();

    public void received(Message message) {
      messages.add(message.getMessage());
    }

    public String text() {
      StringBuilder sb = new StringBuilder();
      for (String m : messages) {
        sb.append(m).append('\n');
      }
      return sb.toString();
    }
  }

  public static void deleteTree(File f) {
    if (f == null || !f.exists()) {
      return;
    }
    File[] children = f.listFiles();
    if (children != null) {
      for (File c : children) {
        deleteTree(c);
      }
    }
    f.delete();
  }

  public static File tempDir(String prefix) throws IOException {
    return Files.createTempDirectory(prefix).toFile();
  }

  public static File write(File file, String content) throws IOException {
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
      crs.setNodes(new ArrayList<Host>(hosts));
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
}
