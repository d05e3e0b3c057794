/* Stand-in for Oracle's opatchauto automation model oracle.opatch.system.db.automation.jaxb.Automation: the root
   <automation> element of a patch's automation XML (automation/*.xml): what operation and strategy it is for, and
   its patching phases with their actions (shape in README, "A patch"). */
package oracle.opatch.system.db.automation.jaxb;

import java.util.List;

public class Automation {

  protected Operation operation;

  protected Strategy strategy;

  protected DeploymentType deploymentType;

  protected DeploymentSubType deploymentSubType;

  /** The message bundle of the automation (normally messages.properties next to the XML). */
  protected String bundleFile;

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
