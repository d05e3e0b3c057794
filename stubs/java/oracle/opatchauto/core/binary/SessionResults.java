/* Stand-in for Oracle OPatchAuto's oracle.opatchauto.core.binary.SessionResults: what one "opatchauto <apply|rollback>
   ... -binary" run did on one home. The run saves it to its -persistresult file as Java serialization written by
   writeExternal straight onto an ObjectOutputStream:
     ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)); results.writeExternal(out); out.close();
   and the plug-in reads it back the same way (new SessionResults().readExternal(new ObjectInputStream(...))). */
package oracle.opatchauto.core.binary;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class SessionResults implements Externalizable {

  private static final long serialVersionUID = 1L;

  private String oracleHome;
  private String operation;
  private ArrayList<PatchResult> successfulPatches = new ArrayList<PatchResult>();
  private ArrayList<PatchResult> failedPatches = new ArrayList<PatchResult>();
  private ArrayList<OPatchPatchInfo> analyzedOpatchPatchList = new ArrayList<OPatchPatchInfo>();

  public SessionResults() {
  }

  /** The home the run worked on and its operation ("apply", "rollback"; "analyze" for an -analyze run). */
  public SessionResults(String oracleHome, String operation) {
    this.oracleHome = oracleHome;
    this.operation = operation;
  }

  public void addSuccessfulPatch(PatchResult result) {
    successfulPatches.add(result);
  }

  public void addFailedPatch(PatchResult result) {
    failedPatches.add(result);
  }

  /** A patch the run found installed (for a rollback by patch id: the patches it will roll back). */
  public void addAnalyzedPatch(OPatchPatchInfo info) {
    analyzedOpatchPatchList.add(info);
  }

  public ArrayList<PatchResult> getSuccessfulPatches() {
    return successfulPatches;
  }

  public ArrayList<OPatchPatchInfo> getAnalyzedOpatchPatchList() {
    return analyzedOpatchPatchList;
  }

  public String collectSessionSummary() {
    StringBuilder sb = new StringBuilder();
    sb.append("Oracle Home: ").append(oracleHome).append("\n");
    sb.append("Operation: ").append(operation).append("\n");
    appendPatches(sb, "Patches successfully " + pastTense(), successfulPatches);
    appendPatches(sb, "Patches failed", failedPatches);
    if (!analyzedOpatchPatchList.isEmpty()) {
      sb.append("Patches analyzed:\n");
      for (OPatchPatchInfo info : analyzedOpatchPatchList) {
        sb.append("  ").append(info).append("\n");
      }
    }
    return sb.toString();
  }

  public String collectFailSummary() {
    StringBuilder sb = new StringBuilder();
    sb.append("Oracle Home: ").append(oracleHome).append("\n");
    sb.append("Operation: ").append(operation).append("\n");
    appendPatches(sb, "Patches failed", failedPatches);
    return sb.toString();
  }

  private String pastTense() {
    if ("apply".equalsIgnoreCase(operation)) {
      return "applied";
    }
    if ("rollback".equalsIgnoreCase(operation)) {
      return "rolled back";
    }
    return "analyzed";
  }

  private static void appendPatches(StringBuilder sb, String title, ArrayList<PatchResult> patches) {
    if (patches.isEmpty()) {
      return;
    }
    sb.append(title).append(":\n");
    for (PatchResult r : patches) {
      sb.append("  ").append(r.getPatchID());
      if (r.getPatchLocn() != null) {
        sb.append(" (").append(r.getPatchLocn()).append(")");
      }
      if (r.getMessage() != null && r.getMessage().length() > 0) {
        sb.append(": ").append(r.getMessage());
      }
      sb.append("\n");
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(oracleHome);
    out.writeObject(operation);
    out.writeObject(successfulPatches);
    out.writeObject(failedPatches);
    out.writeObject(analyzedOpatchPatchList);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    oracleHome = (String) in.readObject();
    operation = (String) in.readObject();
    successfulPatches = (ArrayList<PatchResult>) in.readObject();
    failedPatches = (ArrayList<PatchResult>) in.readObject();
    analyzedOpatchPatchList = (ArrayList<OPatchPatchInfo>) in.readObject();
  }
}
