/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.PatchingPhase: one
   <patching-phase> of an automation: its phase type, the service status during it and its actions in order. */
package oracle.opatch.system.db.automation.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "patching-phase")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchingPhase {

  @XmlAttribute(name = "phase-type")
  protected PhaseType phaseType;

  @XmlAttribute(name = "service-status")
  protected ServiceStatus serviceStatus;

  @XmlElements({
      @XmlElement(name = "action", type = ActionType.class),
      @XmlElement(name = "command-action", type = CommandAction.class),
      @XmlElement(name = "lifecycle-action", type = LifecycleAction.class),
      @XmlElement(name = "opatch-action", type = OpatchAction.class),
      @XmlElement(name = "apply-sql-action", type = ApplySqlAction.class),
      @XmlElement(name = "manual-action", type = ManualAction.class)})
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
