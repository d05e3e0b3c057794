/*
 * Stand-in for opatchauto's binary core, the "opatchauto apply|rollback <patch>|-id <ids> -oh <home> -target_type <t>
 * -binary -persistresult <file> [-analyze -online | -analyzedresult <file>] [-invPtrLoc <f>] [-force_conflict]" run
 * that the plug-in starts on each home. It works through the home's OPatch/opatch: the patches installed in the home
 * come from "opatch lsinventory -details"; the patch's sub-patches that apply to the target type (bundle.xml entities
 * whose target types name it or its home type: cluster crs, has siha, rac_database rac, oracle_database sidb; else
 * the patch itself or its sub-folders) are checked with "opatch prereq
 * CheckApplicable" under -analyze, else applied one by one with "opatch apply <sub-patch>" (those installed already
 * are skipped); a rollback rolls back with "opatch rollback -id" those installed. The outcome goes to the
 * -persistresult file as oracle.opatchauto.core.binary.SessionResults written by writeExternal. The -analyzedresult
 * file and -force_conflict are accepted (the stand-in opatch knows no conflicts to force).
 */
package com.oracle.glcm.patch.auto.binary;

import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAuto;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatch.opatchsdk.OPatchPatch;
import oracle.opatchauto.core.binary.OPatchPatchInfo;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.SessionResults;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BinaryPatchingCore {

  /** The home type that a target type (-target_type, an EM target type) names in a bundle.xml. */
  private static final Map<String, String> HOME_TYPES = new LinkedHashMap<String, String>();

  static {
    HOME_TYPES.put("cluster", "crs");
    HOME_TYPES.put("has", "siha");
    HOME_TYPES.put("rac_database", "rac");
    HOME_TYPES.put("oracle_database", "sidb");
  }

  private static final Pattern PATCH_LINE = Pattern.compile("^Patch\\s+(\\S+)\\s*: applied on");
  private static final Pattern UPI_LINE = Pattern.compile("^Unique Patch ID:\\s*(\\S*)");
  private static final Pattern SQL_LINE = Pattern.compile("^\\s*SQL patch:\\s*(\\S+)");

  private final Logger logger = Logger.getLogger(BinaryPatchingCore.class.getName());
  private final OPatchAutoCommand command;
  private final OPatchAutoOptions options;
  private String home;
  private String invPtrLoc;

  /** A patch OPatch applies or rolls back: its id and folder. */
  private static final class SubPatch {
    final String id;
    final String location;

    SubPatch(String id, String location) {
      this.id = id;
      this.location = location;
    }
  }

  /** The output and exit code of one opatch run. */
  private static final class Run {
    final int code;
    final String output;

    Run(int code, String output) {
      this.code = code;
      this.output = output;
    }
  }

  public BinaryPatchingCore(OPatchAutoCommand command, OPatchAutoOptions options) {
    this.command = command;
    this.options = options;
  }

  /** Runs the -binary session; the exit code (0 when no patch failed). */
  public int run() {
    home = OPatchAuto.valueOf(options, "home");
    invPtrLoc = OPatchAuto.valueOf(options, "inventory.pointer.location");
    String targetType = OPatchAuto.valueOf(options, "target.type");
    String resultFile = OPatchAuto.valueOf(options, "persist.result");
    boolean analyze = Boolean.parseBoolean(OPatchAuto.valueOf(options, "analyze"));
    boolean rollback = command.isRollback();
    String operation = rollback ? "rollback" : "apply";
    Reporting.report(OPatchAutoHelper.getLocalizedString(analyze ? "opatchauto.binary.analyze.start"
        : "opatchauto.binary.start", operation, home, targetType));
    SessionResults results = new SessionResults(home, analyze ? "analyze" : operation);
    boolean failed = false;
    try {
      if (home == null || home.indexOf(',') >= 0 || command.isResumed()) {
        throw new OPatchAutoException("68015");
      }
      Map<String, OPatchPatchInfo> installed = lsinventory();
      for (SubPatch patch : getPatches(rollback, targetType, installed)) {
        OPatchPatchInfo info = installed.get(patch.id);
        if (!rollback && info != null) {
          Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.binary.patch.installed", patch.id, home));
          results.addAnalyzedPatch(info);
          continue;
        }
        if (rollback && info == null) {
          Reporting.report(OPatchAutoHelper.getLocalizedString("opatchauto.binary.patch.absent", patch.id, home));
          continue;
        }
        if (rollback) {
          results.addAnalyzedPatch(info);
        }
        Run run;
        if (analyze) {
          run = rollback ? new Run(0, "") : opatch("prereq", "CheckApplicable", "-ph", patch.location);
        } else if (rollback) {
          run = opatch("rollback", "-id", patch.id, "-silent");
        } else {
          run = opatch("apply", patch.location, "-silent");
        }
        if (run.code == 0) {
          results.addSuccessfulPatch(new PatchResult(patch.id, patch.location, null));
        } else {
          failed = true;
          results.addFailedPatch(new PatchResult(patch.id, patch.location, lastLines(run.output)));
        }
      }
    } catch (OPatchAutoException e) {
      logger.log(Level.SEVERE, "Binary patching failed", e);
      Reporting.report(e.getMessage());
      failed = true;
    }
    if (resultFile != null) {
      try {
        File file = new File(resultFile);
        file.getAbsoluteFile().getParentFile().mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        results.writeExternal(out);
        out.close();
      } catch (IOException e) {
        logger.log(Level.SEVERE, "Unable to write " + resultFile, e);
        Reporting.report(OPatchAutoHelper.getPublishedMessage("68016", resultFile, e.getMessage()));
        failed = true;
      }
    }
    Reporting.report(failed ? results.collectFailSummary() : results.collectSessionSummary());
    Reporting.report(OPatchAutoHelper.getLocalizedString(failed ? "opatchauto.session.failed"
        : "opatchauto.session.successful"));
    return failed ? 1 : 0;
  }

  /** The patches to work on: the -id patches of a rollback by id, else those of the patch for the target type. */
  private List<SubPatch> getPatches(boolean rollback, String targetType, Map<String, OPatchPatchInfo> installed)
      throws OPatchAutoException {
    List<SubPatch> patches = new ArrayList<SubPatch>();
    String ids = OPatchAuto.valueOf(options, "id");
    if (rollback && ids != null) {
      for (String id : ids.split(",")) {
        if (id.trim().length() > 0) {
          patches.add(new SubPatch(id.trim(), null));
        }
      }
      return patches;
    }
    String location = OPatchAuto.valueOf(options, "patch.location");
    if (location == null) {
      location = OPatchAuto.valueOf(options, "patch.base.directory");
    }
    if (location == null || !new File(location).isDirectory()) {
      throw new OPatchAutoException("68017", String.valueOf(location));
    }
    File patchDir = new File(location);
    File bundle = new File(patchDir, "bundle.xml");
    if (bundle.isFile()) {
      Document doc = parse(bundle);
      NodeList entities = doc.getElementsByTagName("entity");
      for (int i = 0; i < entities.getLength(); i++) {
        Element entity = (Element) entities.item(i);
        NodeList types = entity.getElementsByTagName("target");
        boolean applies = types.getLength() == 0;
        for (int j = 0; j < types.getLength(); j++) {
          String type = ((Element) types.item(j)).getAttribute("type");
          applies |= type.equals(targetType) || type.equals(HOME_TYPES.get(targetType));
        }
        if (applies) {
          patches.add(subPatch(new File(patchDir, entity.getAttribute("location"))));
        }
      }
    } else if (new File(patchDir, "etc/config/inventory.xml").isFile()) {
      patches.add(subPatch(patchDir));
    } else {
      File[] dirs = patchDir.listFiles();
      if (dirs != null) {
        java.util.Arrays.sort(dirs);
        for (File dir : dirs) {
          if (new File(dir, "etc/config/inventory.xml").isFile()) {
            patches.add(subPatch(dir));
          }
        }
      }
    }
    if (patches.isEmpty() && !bundle.isFile()) {
      throw new OPatchAutoException("68017", location);
    }
    return patches;
  }

  /** The patch in dir, its id read by OPatch (etc/config/inventory.xml). */
  private static SubPatch subPatch(File dir) throws OPatchAutoException {
    try {
      return new SubPatch(OPatchPatch.getPatchesNoSymbolResolve(dir.getAbsolutePath())[0].getPatchId(),
          dir.getAbsolutePath());
    } catch (OPatchException e) {
      throw new OPatchAutoException("68017", e, dir.getAbsolutePath());
    }
  }

  private static Document parse(File file) throws OPatchAutoException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return factory.newDocumentBuilder().parse(file);
    } catch (Exception e) {
      throw new OPatchAutoException("68018", e, file.getAbsolutePath(), e.getMessage());
    }
  }

  /** The patches installed in the home, from "opatch lsinventory -details". */
  private Map<String, OPatchPatchInfo> lsinventory() throws OPatchAutoException {
    Run run = opatch("lsinventory", "-details");
    if (run.code != 0) {
      throw new OPatchAutoException("68019", home, lastLines(run.output));
    }
    Map<String, OPatchPatchInfo> installed = new LinkedHashMap<String, OPatchPatchInfo>();
    OPatchPatchInfo current = null;
    for (String line : run.output.split("\n")) {
      Matcher m = PATCH_LINE.matcher(line);
      if (m.find()) {
        current = new OPatchPatchInfo();
        current.setPatchID(m.group(1));
        current.setSQLPatch(true);
        installed.put(m.group(1), current);
        continue;
      }
      m = UPI_LINE.matcher(line);
      if (current != null && m.find()) {
        current.setUniquePatchID(m.group(1));
        continue;
      }
      m = SQL_LINE.matcher(line);
      if (current != null && m.find()) {
        current.setSQLPatch(Boolean.parseBoolean(m.group(1)));
      }
    }
    return installed;
  }

  /** Runs <home>/OPatch/opatch <args> -oh <home> [-invPtrLoc <f>]; its output also goes to the log. */
  private Run opatch(String... args) throws OPatchAutoException {
    List<String> cmd = new ArrayList<String>();
    cmd.add(home + File.separator + "OPatch" + File.separator + "opatch");
    for (String arg : args) {
      cmd.add(arg);
    }
    cmd.add("-oh");
    cmd.add(home);
    if (invPtrLoc != null) {
      cmd.add("-invPtrLoc");
      cmd.add(invPtrLoc);
    }
    logger.info("Running " + cmd);
    try {
      Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      process.getOutputStream().close();
      String output = IOUtils.getContent(process.getInputStream()).toString();
      int code = process.waitFor();
      logger.info("opatch exit code " + code + ", output:\n" + output);
      return new Run(code, output);
    } catch (IOException e) {
      throw new OPatchAutoException("68019", e, home, e.getMessage());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new OPatchAutoException("68019", e, home, e.getMessage());
    }
  }

  /** The end of an opatch output (where it says why it failed). */
  private static String lastLines(String output) {
    String[] lines = output.trim().split("\n");
    StringBuilder sb = new StringBuilder();
    for (int i = Math.max(0, lines.length - 6); i < lines.length; i++) {
      sb.append(lines[i]).append('\n');
    }
    return sb.toString().trim();
  }
}
