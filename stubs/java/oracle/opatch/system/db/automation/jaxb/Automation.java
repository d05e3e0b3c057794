/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Automation: the root
   <automation> element of a patch's automation XML (automation/*.xml): what operation and strategy it is for, and
   its patching phases with their actions (shape in README, "Automation XML"). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "automation")
@XmlAccessorType(XmlAccessType.FIELD)
public class Automation {

  @XmlAttribute(name = "operation")
  protected Operation operation;

  @XmlAttribute(name = "strategy")
  protected Strategy strategy;

  @XmlAttribute(name = "deployment-type")
  protected DeploymentType deploymentType;

  @XmlAttribute(name = "deployment-sub-type")
  protected DeploymentSubType deploymentSubType;

  /** The message bundle of the automation (normally messages.properties next to the XML). */
  @XmlAttribute(name = "bundle-file")
  protected String bundleFile;

  @XmlElement(name = "patching-phase")
  protected List<PatchingPhase> patchingPhase;

  public Operation getOperation() {
    return operation;
  }

  public Strategy getStrategy() {
    return strategy;
  }

  public DeploymentType getDeploymentType() {
    return deploymentType;
  }

  public DeploymentSubType getDeploymentSubType() {
    return deploymentSubType;
  }

  public String getBundleFile() {
    return bundleFile;
  }
}
