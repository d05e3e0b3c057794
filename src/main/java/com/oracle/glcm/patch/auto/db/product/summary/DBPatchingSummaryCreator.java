package com.oracle.glcm.patch.auto.db.product.summary;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.summary.generator.AnalyzeSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.GenerateStepSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.PatchingActionSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.SDBPatchingActionSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.ShardingPatchingActionSummaryGenerator;
import com.oracle.glcm.patch.auto.db.product.summary.generator.SkippedHomePatchSummaryGenerator;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

/**
 * Keeps the patching summary of a session in an XML file and reports it at the end of the session.
 * The file is read again and rewritten on every store, so that a child opatchauto process and its
 * parent see each other's entries; the parent also reads the files of other nodes.
 */
public class DBPatchingSummaryCreator {
  static final String PATCHING_SUMMARY_FILE = "/tmp/patchingsummary.xml";
  static final String SDB_PATCHING_SUMMARY_FILE = "/tmp/sdbpatchingsummary.xml";
  static final String SHARD_PATCHING_SUMMARY_FILE = "/tmp/shardpatchingsummary.xml";

  private static final Logger _log = Logger.getLogger(DBPatchingSummaryCreator.class.getName());

  private final List<ISummaryGenerator> generators = Arrays.<ISummaryGenerator>asList(
      new AnalyzeSummaryGenerator(), new GenerateStepSummaryGenerator(), new PatchingActionSummaryGenerator(),
      new SDBPatchingActionSummaryGenerator(), new ShardingPatchingActionSummaryGenerator(),
      new SkippedHomePatchSummaryGenerator());

  private String summaryFile = PATCHING_SUMMARY_FILE;
  private String sessionID = "";

  public void initializePatchingSummary(OPatchAutoCommand command, String sessionID) {
    initializePatchingSummary(command, sessionID, SummaryID.initialize);
  }

  /**
   * Picks the summary file by id and drops what an earlier session left in it. An empty file means
   * that nothing has been stored yet in this session.
   */
  public void initializePatchingSummary(OPatchAutoCommand command, String sessionID, SummaryID id) {
    if (id == SummaryID.sdb_patching) {
      summaryFile = SDB_PATCHING_SUMMARY_FILE;
    } else if (id == SummaryID.shard_patching) {
      summaryFile = SHARD_PATCHING_SUMMARY_FILE;
    } else {
      summaryFile = PATCHING_SUMMARY_FILE;
    }
    this.sessionID = sessionID == null ? "" : sessionID;
    File file = new File(summaryFile);
    PatchingSummary stored = read(summaryFile);
    if (file.length() > 0 && (stored == null || !this.sessionID.equals(stored.sessionID))) {
      file.delete();
    }
    createFile();
  }

  public synchronized void storePatchingSummary(int status, SummaryID id, PatchTarget target, String text) {
    PatchingSummary summary = current();
    Map<SummaryTarget, Summary> targets = summary.getTargets(id, true).getSummaryList();
    SummaryTarget key = new SummaryTarget(target);
    Summary earlier = targets.get(key);
    // status 2 (resume) replaces the earlier entry; otherwise a new text is added and a failure is kept
    if (earlier != null && status != 2) {
      if (!earlier.getSummaryDetails().equals(text)) {
        text = earlier.getSummaryDetails() + "\n" + text;
      }
      status = Math.max(status, earlier.getStatus());
    }
    targets.put(key, new Summary(status, text));
    save(summary);
  }

  public synchronized void storePatchingSummary(int status, SummaryID id, List<String> lines) {
    PatchingSummary summary = current();
    summary.getGeneral(id, true).lines.addAll(lines);
    save(summary);
  }

  /** Configuration lines come before the other general lines of the id. */
  public synchronized void storeConfigSummary(int status, SummaryID id, List<String> lines) {
    PatchingSummary summary = current();
    summary.getGeneral(id, true).lines.addAll(0, lines);
    save(summary);
  }

  /** Runs every generator on each summary id stored in this session's file. */
  public synchronized void generateSummary(OPatchAutoCommand command) {
    PatchingSummary summary = current();
    for (SummaryID id : SummaryID.values()) {
      SummaryTargetList targets = summary.getTargets(id, false);
      PatchingSummary.GeneralSummary general = summary.getGeneral(id, false);
      if (targets == null && general == null) {
        continue;
      }
      Map<SummaryTarget, Summary> targetMap =
          targets == null ? new LinkedHashMap<SummaryTarget, Summary>() : targets.getSummaryList();
      List<String> lines = general == null ? null : general.lines;
      for (ISummaryGenerator generator : generators) {
        generator.generateSummary(id, targetMap, lines, command);
      }
    }
  }

  public Set<SummaryID> getSummaryIDList(String file) {
    PatchingSummary summary = read(file);
    if (summary == null) {
      return null;
    }
    Set<SummaryID> ids = new LinkedHashSet<SummaryID>();
    for (SummaryTargetList list : summary.targetSummaries) {
      ids.add(list.id);
    }
    return ids;
  }

  public SummaryTargetList getSummary(String file, SummaryID id) {
    PatchingSummary summary = read(file);
    return summary == null ? null : summary.getTargets(id, false);
  }

  public Set<SummaryID> getGeneralSummaryIDList(String file) {
    PatchingSummary summary = read(file);
    if (summary == null) {
      return null;
    }
    Set<SummaryID> ids = new LinkedHashSet<SummaryID>();
    for (PatchingSummary.GeneralSummary general : summary.generalSummaries) {
      ids.add(general.id);
    }
    return ids;
  }

  public List<String> getGeneralSummary(String file, SummaryID id) {
    PatchingSummary summary = read(file);
    PatchingSummary.GeneralSummary general = summary == null ? null : summary.getGeneral(id, false);
    return general == null ? null : new ArrayList<String>(general.lines);
  }

  /** What this session has stored so far, including entries written by other processes. */
  private PatchingSummary current() {
    PatchingSummary summary = read(summaryFile);
    if (summary == null || !sessionID.equals(summary.sessionID)) {
      summary = new PatchingSummary();
      summary.sessionID = sessionID;
    }
    return summary;
  }

  private static PatchingSummary read(String fileName) {
    File file = new File(fileName);
    if (file.length() == 0) {
      return null;
    }
    try {
      return (PatchingSummary) JAXBContext.newInstance(PatchingSummary.class).createUnmarshaller().unmarshal(file);
    } catch (JAXBException e) {
      _log.log(Level.WARNING, "Unable to read summary file " + fileName, e);
      return null;
    }
  }

  private void save(PatchingSummary summary) {
    createFile();
    try {
      Marshaller marshaller = JAXBContext.newInstance(PatchingSummary.class).createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      marshaller.marshal(summary, new File(summaryFile));
    } catch (JAXBException e) {
      _log.log(Level.WARNING, "Unable to write summary file " + summaryFile, e);
    }
  }

  /** Creates the file as the owner of the opatchauto home when run as root, so that its processes can rewrite it. */
  private void createFile() {
    String owner = System.getProperty("user.name");
    if ("root".equals(owner)) {
      try {
        owner = OUIDriver.checkFileOwner(new File(OPatchAutoHelper.getOPatchAutoHome()));
      } catch (OPatchAutoException e) {
        _log.fine("OPatchAuto home unknown, the summary file stays with root: " + e.getMessage());
      }
    }
    DBPatchingUtil.createNewFile(summaryFile, owner, null);
  }
}
