package com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.SystemInstance;

import java.util.Map;

/**
 * Builds the opatchauto topology (hosts and homes to patch) of a DB product
 * support from the system instance of the configuration.
 */
public interface TopologyBuilder {

    /**
     * Loads the system instance and sets it, with its configuration graph,
     * on the PatchPlanner.
     */
    void createSystemInstance() throws OPatchAutoException;

    /**
     * Validates the system instance; returns 0 or the id of the failure
     * message.
     */
    int validate(SystemInstance systemInstance, ConfigGraph configGraph) throws OPatchAutoException;

    void buildTopology(CredentialManager credentialManager) throws OPatchAutoException;

    void setDefaultProductTypeRequired(boolean isDefaultProductTypeRequired);

    Topology getTopology();

    /**
     * Host name to the perl library path found on that host.
     */
    Map<String, String> getLibPathMap();
}
