/* Stand-in for Oracle OPatch's oracle.opatch.ipm.InstalledComponent: one component installed in an Oracle home (a COMP
   entry of its comps.xml). */
package oracle.opatch.ipm;

public interface InstalledComponent {

  String getVersion();
}
