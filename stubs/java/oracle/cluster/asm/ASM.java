/* Stand-in for Oracle Clusterware's oracle.cluster.asm.ASM: the ASM resource and its instances. */
package oracle.cluster.asm;

import java.util.List;

import oracle.cluster.common.SoftwareModuleException;
import oracle.cluster.util.AlreadyStoppedException;

public interface ASM {
  String getName() throws SoftwareModuleException;

  List<ASMInstance> instances() throws SoftwareModuleException, AlreadyStoppedException;
}
