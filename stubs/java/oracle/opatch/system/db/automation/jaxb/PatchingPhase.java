/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.PatchingPhase: one
   <patching-phase> of an automation: its phase type, the service status during it and its actions in order. */
package oracle.opatch.system.db.automation.jaxb;

import java.util.List;

public class PatchingPhase {

  protected PhaseType phaseType;

  protected ServiceStatus serviceStatus;

  protected List<ActionType> actions;

  public PhaseType getPhaseType() {
    return phaseType;
  }

  public void setPhaseType(PhaseType phaseType) {
    this.phaseType = phaseType;
  }

  public void setServiceStatus(ServiceStatus serviceStatus) {
    this.serviceStatus = serviceStatus;
  }
}
