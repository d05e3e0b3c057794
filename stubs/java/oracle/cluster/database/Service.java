/* Stand-in for Oracle Clusterware's oracle.cluster.database.Service: a database service. Callers reach its PDB only
   by reflection (public String getPDB() of the implementing class ServiceImpl). */
package oracle.cluster.database;

public interface Service {
}
