/* Stand-in for Oracle Clusterware's oracle.cluster.asm.ASMFactory: loads the ASM resource of CRS or Oracle Restart
   from the clusterware state file of the Grid home (see ClusterwareState.find). */
package oracle.cluster.asm;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.NotExistsException;

public class ASMFactory {
  private final ClusterwareState state;

  private ASMFactory(ClusterwareState state) {
    this.state = state;
  }

  public static ASMFactory getInstance() throws SoftwareModuleException {
    ClusterwareState state = ClusterwareState.find(null);
    if (state == null || "none".equals(state.configured())) {
      throw new SoftwareModuleException("Neither Oracle Clusterware nor Oracle Restart is configured on this node");
    }
    return new ASMFactory(state);
  }

  public ASM getASM() throws SoftwareModuleException, NotExistsException {
    if (state.get("asm.name") == null) {
      throw new NotExistsException("ASM is not configured");
    }
    return new ASMImpl(state);
  }
}
