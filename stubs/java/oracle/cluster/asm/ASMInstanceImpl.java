/* Part of the Oracle Clusterware stand-in: an ASM instance asm.instance.<node> of the clusterware state file. */
package oracle.cluster.asm;

import oracle.cluster.server.Node;
import oracle.cluster.server.NodeImpl;

public class ASMInstanceImpl implements ASMInstance {
  private final String node;
  private final String name;

  public ASMInstanceImpl(String node, String name) {
    this.node = node;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Node node() {
    return new NodeImpl(node);
  }

  public String toString() {
    return name;
  }
}
