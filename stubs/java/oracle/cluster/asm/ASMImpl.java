/* Part of the Oracle Clusterware stand-in: the oracle.cluster.asm.ASM of the clusterware state file (asm.name; an
   instance asm.instance.<node> on each node that has one, running when asm.state.<node>=ONLINE and the stack runs on that node). */
package oracle.cluster.asm;

import java.util.ArrayList;
import java.util.List;

import oracle.cluster.common.ClusterwareState;
import oracle.cluster.util.AlreadyStoppedException;

public class ASMImpl implements ASM {
  private final ClusterwareState state;

  public ASMImpl(ClusterwareState state) {
    this.state = state;
  }

  public String getName() {
    return state.get("asm.name");
  }

  /** The configured instances; AlreadyStoppedException when none of them runs. */
  public List<ASMInstance> instances() throws AlreadyStoppedException {
    List<ASMInstance> insts = new ArrayList<ASMInstance>();
    boolean running = false;
    for (String n : state.list("nodes")) {
      String inst = state.get("asm.instance." + n);
      if (inst != null) {
        insts.add(new ASMInstanceImpl(n, inst));
        running = running || (state.isOnline("asm.state." + n) && state.isStackOnline(n));
      }
    }
    if (!running) {
      throw new AlreadyStoppedException("ASM " + getName() + " is not running");
    }
    return insts;
  }
}
