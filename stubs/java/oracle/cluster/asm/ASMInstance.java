/* Stand-in for Oracle Clusterware's oracle.cluster.asm.ASMInstance: an ASM instance ("+ASM1") on one node. */
package oracle.cluster.asm;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.server.Node;

public interface ASMInstance {
  String getName();

  Node node() throws SoftwareModuleException;
}
