/* Stand-in for Oracle OPatchAuto's oracle.opatchauto.core.binary.PatchResult: the outcome for one patch of an
   "opatchauto ... -binary" run: its id, its location, and for a failed patch the error message. */
package oracle.opatchauto.core.binary;

import java.io.Serializable;

public class PatchResult implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String patchID;
  private final String patchLocn;
  private final String message;

  public PatchResult(String patchID, String patchLocn, String message) {
    this.patchID = patchID;
    this.patchLocn = patchLocn;
    this.message = message;
  }

  public String getPatchID() {
    return patchID;
  }

  public String getPatchLocn() {
    return patchLocn;
  }

  public String getMessage() {
    return message;
  }
}
