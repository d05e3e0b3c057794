/*
 * Builds manual SQL-action commands that save, open or upgrade-open all pluggable databases, and
 * decides whether such a command should run on the current node. Each public builder passes its
 * PL/SQL block and the "/" terminator to one shared helper. The helper fills a parameter map with
 * type, target, SYSDBA connection, readme keys and the SQL list, then generates an ActionType. It
 * asks the planner's command factory for a MANUAL command in an apply or rollback phase chosen by
 * the constructor flag. The result is a PDBCOmmandModel holding both the action type and the
 * command.
 */
package com.oracle.glcm.patch.auto.db.integration.controller.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.framework.sdk.cmdtranslator.Command;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.CommandDetailsGenerator;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandActionType;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.DBCommandParameters;
import com.oracle.glcm.patch.auto.db.product.cmdtranslator.SQLCommandModel;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.opatch.system.db.automation.jaxb.ActionType;
import oracle.opatch.system.db.automation.jaxb.PatchingPhase;
import oracle.opatch.system.db.automation.jaxb.PhaseType;
import oracle.opatch.system.db.automation.jaxb.ServiceStatus;
import oracle.opatch.system.db.automation.jaxb.Strategy;

/**
 * One instance serves either apply or rollback planning, fixed when constructed; it holds no other
 * mutable state.
 */
public class PDBActions {
    /**
     * Read only by getPatchingPhase, so every command from this instance gets the same phase type.
     */
    private boolean isRollback = false;
    private final Logger _logger = Logger.getLogger(PDBActions.class.getName());
    public PDBActions(boolean isRollback)
    {
        this.isRollback=isRollback;
    }
    
    /**
     * acts_on is stored as the ACTS_ON parameter and, for start and upgrade, also picks the readme
     * keys.
     */
    public PDBCOmmandModel getSavePDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget,String acts_on) throws OPatchAutoException
    {
        
        // The block counts rows in CDB_PDBS and issues the ALTER only when the count exceeds one;
        // for a count of 0 or 1 it just commits.
        String savePDBCommand="DECLARE \n" +
        "l_count NUMBER(4) :=0; \n" +
        "BEGIN \n" +
        "SELECT count(*) INTO l_count FROM CDB_PDBS; \n" +
        "IF l_count >1 then \n" +
        "EXECUTE IMMEDIATE 'alter pluggable database ALL SAVE STATE'; \n" +
        "END IF; \n" +
        "commit; \n" +
        "END;";
        // A lone "/" is the SQL*Plus line that runs the preceding PL/SQL block, so it is sent as
        // the second SQL command.
        String sqlExecuteCommand="/";
        PDBCOmmandModel pdbCommand=getPDBStateCommand(configGraph,patchTarget,DBCommandActionType.savePDBState.toString(),acts_on,savePDBCommand,sqlExecuteCommand);
        return pdbCommand;
    }
    
    /**
     * Same count guard as the save block, but the ALTER opens all pluggable databases normally.
     */
    public PDBCOmmandModel getStartPDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget,String acts_on) throws OPatchAutoException
    {
        String startPDBCommand="DECLARE \n" +
        "l_count NUMBER(4) :=0; \n" +
        "BEGIN \n" +
        "SELECT count(*) INTO l_count FROM CDB_PDBS; \n" +
        "IF l_count >1 then \n" +
        "EXECUTE IMMEDIATE 'alter pluggable database ALL OPEN'; \n" +
        "END IF; \n" +
        "commit; \n" +
        "END;";
        
        String sqlExecuteCommand="/";
        PDBCOmmandModel pdbCommand=getPDBStateCommand(configGraph,patchTarget,DBCommandActionType.startPDB.toString(),acts_on,startPDBCommand,sqlExecuteCommand);
        return pdbCommand;
    }
    
    /**
     * Same count guard, but the pluggable databases are opened in upgrade mode.
     */
    public PDBCOmmandModel getUpgradePDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget,String acts_on) throws OPatchAutoException
    {
        String upgradePDBCommand="DECLARE \n" +
        "l_count NUMBER(4) :=0; \n" +
        "BEGIN \n" +
        "SELECT count(*) INTO l_count FROM CDB_PDBS; \n" +
        "IF l_count >1 then \n" +
        "EXECUTE IMMEDIATE 'alter pluggable database all open upgrade'; \n" +
        "END IF; \n" +
        "commit; \n" +
        "END;";
        
        String sqlExecuteCommand="/";
        PDBCOmmandModel pdbCommand=getPDBStateCommand(configGraph,patchTarget,DBCommandActionType.upgradePDB.toString(),acts_on,upgradePDBCommand,sqlExecuteCommand);
        return pdbCommand;
    }
    /**
     * Shared builder for all three public methods; type must be a DBCommandActionType name so
     * setReadMe can match it.
     */
    private  PDBCOmmandModel getPDBStateCommand(ConfigGraph configGraph, PatchTarget patchTarget,String type,String acts_on,String ... pdbCommandStr) throws OPatchAutoException
    {
        HashMap<CommandDetailsGenerator.ActionTypeParams,  Object> argList = new HashMap<CommandDetailsGenerator.ActionTypeParams,  Object>();
        argList.put(CommandDetailsGenerator.ActionTypeParams.TYPE, type);
        argList.put(CommandDetailsGenerator.ActionTypeParams.ACTS_ON, acts_on);
        // Every command built here connects as SYSDBA.
        argList.put(CommandDetailsGenerator.ActionTypeParams.SQL_ACTION_CONNECT_AS, DBCommandParameters.SYSDBA.getValue());
        setReadMe(argList,type,acts_on);
        List<SQLCommandModel> sqlCommandList=new ArrayList<SQLCommandModel>();
        // Each varargs string becomes one SQLCommandModel in the given order, so the PL/SQL block
        // precedes its "/" terminator; passing no strings yields an empty list.
        for(String sqlCommand : pdbCommandStr)
        {
            SQLCommandModel model=new SQLCommandModel(sqlCommand,"no error",null);
            sqlCommandList.add(model);
        }
        argList.put(CommandDetailsGenerator.ActionTypeParams.SQL_ACTION_COMMANDS,sqlCommandList );
        // The map must be complete before this call, since the ActionType is generated from it and
        // then reused for the Command.
        ActionType actionType=CommandDetailsGenerator.generateActionType(CommandDetailsGenerator.ActionTypes.APPLY_SQL_ACTION, argList);
        PatchingPhase phase= getPatchingPhase();
        // The command is always requested with the MANUAL strategy and the phase derived from
        // isRollback.
        Command pdbStateCommand=PatchPlanner.getInstance().getCommandFactory().getCommand(actionType, Strategy.MANUAL, phase);
        return new PDBCOmmandModel(actionType,pdbStateCommand);
    }
    
    
    /**
     * Both branches use ServiceStatus.LIMITED; only the phase type differs, ROLLBACK when
     * isRollback is true and APPLY otherwise.
     */
    private PatchingPhase getPatchingPhase()
    {
        PatchingPhase phase=null;
        if(isRollback)
        {
            phase= CommandDetailsGenerator.generatePatchingPhase(PhaseType.ROLLBACK, ServiceStatus.LIMITED);
        }else
        {
            phase= CommandDetailsGenerator.generatePatchingPhase(PhaseType.APPLY, ServiceStatus.LIMITED);
        }
        return phase;
    }
    
    /**
     * Chooses readme entries from type and, for start and upgrade, from acts_on; a type matching
     * no branch adds nothing to the map.
     */
    private void setReadMe(Map<CommandDetailsGenerator.ActionTypeParams,  Object> argList,String type,String acts_on)
    {
        if(DBCommandActionType.discardPDBState.toString().equals(type))
        {
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Discard-PDB-State-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Discard-PDB-State-Message");
            
        }else if(DBCommandActionType.savePDBState.toString().equals(type))
        {
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Save-PDB-Title");
            argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Save-PDB-Message");
        }else if(DBCommandActionType.startPDB.toString().equals(type))
        {
            // acts_on must be non-null here, because equals is called on it directly; any value
            // other than "SIDatabase" takes the else branch.
            if(acts_on.equals("SIDatabase"))
            {
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-SIDB-PDB-Title");
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-SIDB-PDB-Message");
            }
            else
            {
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-PDB-Title");
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-PDB-Message");
            }
        }else if(DBCommandActionType.upgradePDB.toString().equals(type))
        {
            if(acts_on.equals("SIDatabase"))
            {
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-UPGRADE-SIDB-PDB-Title");
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-UPGRADE-SIDB-PDB-Message");
            }
            else
            {
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-PDB-UPGRADE-Title");
                argList.put(CommandDetailsGenerator.ActionTypeParams.README_TITLE_KEY,"Start-PDB-UPGRADE-Message");
            }
        }
        
    }
    /**
     * Non-static inner class, so creating one needs an enclosing PDBActions instance.
     */
    public class PDBCOmmandModel{
        private final ActionType actionType;
        private final Command pdbCommand;
        public PDBCOmmandModel(ActionType actionType,Command command)
        {
            this.actionType=actionType;
            this.pdbCommand=command;
        }
        
        public ActionType getActionType() {
            return actionType;
        }
        
        public Command getPdbCommand() {
            return pdbCommand;
        }
    }

    /**
     * Returns true unless the database name cannot be resolved for a non-null instance name, or
     * the database is found to be down.
     */
    public boolean isPDBCommandNeedToBeExecuted(PatchSession session, PatchTarget target, String homePath, String user, String command, String actOn, String version) {
        boolean isRequired = true;
        // The instance name is taken from the command text and then mapped to a single-instance or
        // RAC database name.
        String instName = DBPatchingUtil.getInstNameUsingCommand(command);
        boolean isDBUp = true;
        String dbname = "";
        // actOn must be non-null; "SIDatabase" selects the single-instance lookup and any other
        // value the RAC lookup.
        if (actOn.equals("SIDatabase")) {
            dbname = DBPatchingUtil.getSIDBNameFromInstancename(instName, target);

            // the DB-up check is skipped for a static configuration
            if (!DBPatchingHelper.isStaticConfiguration(session.getOptions())) {
                // For a static configuration this check is skipped and isDBUp stays true.
                isDBUp = DBPatchingUtil.isDBUpOnSIHA(homePath, dbname, user, target, version);
            }

        } else {
            // In the RAC path the up check also depends on whether the database is RAC One Node.
            dbname = DBPatchingUtil.getRACDBNameFromInstancename(instName, target);

            // the DB-up check is skipped for a static configuration
            if (DBPatchingHelper.isStaticConfiguration(session.getOptions())) {
                // DO Nothing
            } else if (DBPatchingUtil.isRACOneDB(dbname)) {
                // RAC One is checked by database status on this host rather than by its instance.
                isDBUp = DBPatchingUtil.isRACOneDBUp(homePath, dbname, target.getHost().getHost(), user, target, version);
            } else {
                // For ordinary RAC the check concerns the instance on the current host.
                isDBUp = DBPatchingUtil.isDBInstanceUp(homePath, dbname, target.getHost().getHost(), user, target, version);
            }
        }
        // An empty or null database name with a known instance name means the lookup failed, so
        // the command is skipped; with a null instance name this check does not apply.
        if (StringUtil.isNullOrEmpty(dbname, true) && instName != null) {
            _logger.log(
                    Level.INFO,
                    "Database instance \""
                            + instName
                            + "\" is not running. PDB instances on the current node will not be checked.");
            isRequired = false;
        }
        // This check runs even when the name check already returned false, so both log lines may
        // appear; the result is still false.
        if (!isDBUp) {
            _logger.log(Level.INFO, "Database \"" + dbname
                    + "\" is not running. PDB instances on the current node will not be checked.");
            isRequired = false;
        }
        return isRequired;
    }
}
