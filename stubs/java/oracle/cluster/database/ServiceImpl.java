/* Part of the Oracle Clusterware stand-in: a oracle.cluster.database.Service of db.<name>.services in the clusterware
   state file; its PDB is db.<name>.service.<service>.pdb. Public, as callers call getPDB() by reflection. */
package oracle.cluster.database;

public class ServiceImpl implements Service {
  private final String name;
  private final String pdb;

  public ServiceImpl(String name, String pdb) {
    this.name = name;
    this.pdb = pdb;
  }

  public String getPDB() {
    return pdb;
  }

  public String toString() {
    return name;
  }
}
