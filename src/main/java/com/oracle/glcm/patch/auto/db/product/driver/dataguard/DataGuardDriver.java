/*
 * Groups shard databases into Data Guard entities and attaches them to a system instance and to
 * its matching shard spaces. addDataGuardInstances walks the shard list, and for each RAC or
 * single-instance database flagged primary it builds a DataGuard whose standbys come from
 * findStandByDBs, matched on the same drset number. Each DataGuard is appended to the system
 * instance's entities and to the DataGuard list of every ShardSpace whose name matches the
 * primary's, ignoring case. buildSystemInstance and getLocalInfo return null.
 */
package com.oracle.glcm.patch.auto.db.product.driver.dataguard;

import dbmodel.BaseClass;
import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardSpace;

import java.util.ArrayList;
import java.util.List;

import oracle.dbsysmodel.driver.sdk.productdriver.LocalInfo;
import oracle.dbsysmodel.driver.sdk.productdriver.ProductDriver;

public class DataGuardDriver extends ProductDriver {
    public SystemInstance buildSystemInstance() {
        return null;
    }

    @Override
    public LocalInfo getLocalInfo() {
        return null;
    }

    /**
     * Modifies sdbInstance in place and returns that same object; a null shardList returns it
     * unchanged.
     */
    public SystemInstance addDataGuardInstances(List<AbstractBaseTarget> shardList, SystemInstance sdbInstance) {
        SystemInstance updatedSysInstance = sdbInstance;
        if (shardList != null) {
            for(AbstractBaseTarget abt : shardList) {
                boolean isPrimary = false;
                String shardSpaceName = "";
                int drsetNumber =-1;
                // Targets that are neither RACDatabase nor SIDatabase keep isPrimary false and
                // produce no DataGuard.
                if (abt instanceof RACDatabase) {
                    RACDatabase racDB = (RACDatabase) abt;
                    isPrimary = racDB.getPrimary();
                    shardSpaceName = racDB.getShardProperty().getShardSpaceName();
                    drsetNumber = racDB.getShardProperty().getDrsetNumber();
                } else if (abt instanceof SIDatabase) {
                    SIDatabase siDatabase = (SIDatabase) abt;
                    isPrimary = siDatabase.getPrimary();
                    shardSpaceName = siDatabase.getShardProperty().getShardSpaceName();
                    drsetNumber = siDatabase.getShardProperty().getDrsetNumber();
                }
                if(isPrimary) {
                    DataGuard dgInst = new DataGuard();
                    dgInst.setPrimary(abt);

                    // The whole list is rescanned for each primary, so a primary with drset 3
                    // collects every standby whose drset is also 3.
                    List<AbstractBaseTarget> standByDBs = findStandByDBs(drsetNumber, shardList);
                    dgInst.setStandbyDatabases(standByDBs);
                    // The new entity is added before the scan below, so the scan also visits it,
                    // but it is not a ShardSpace and is passed over.
                    updatedSysInstance.getEntities().add(dgInst);
                    for(BaseClass base : updatedSysInstance.getEntities()) {
                        if(base instanceof ShardSpace) {
                            ShardSpace shSpace = (ShardSpace)base;
                            // A primary whose shard space name matches several ShardSpace entities
                            // is added to each of them.
                            if(shSpace.getShardSpaceName().equalsIgnoreCase(shardSpaceName)) {
                                // The DataGuard list is created only on first use, so one
                                // ShardSpace can collect DataGuards from several primaries.
                                if(null == shSpace.getDataGuards()) {
                                    shSpace.setDataGuards(new ArrayList<DataGuard>());
                                }
                                shSpace.getDataGuards().add(dgInst);
                            }
                        }
                    }
                }
            }
        }
        return updatedSysInstance;
    }

    /**
     * Returns a new list, which is empty when shardList is null or holds no matching standby.
     */
    private List<AbstractBaseTarget> findStandByDBs(int primaryDrset, List<AbstractBaseTarget> shardList) {
        List<AbstractBaseTarget> standByDBs = new ArrayList<>();
        if (shardList != null) {
            for(AbstractBaseTarget abt : shardList) {
                boolean isStandby = false;
                int drsetNumber =-1;
                if (abt instanceof RACDatabase) {
                    RACDatabase racDB = (RACDatabase) abt;
                    isStandby = racDB.getStandby();
                    drsetNumber = racDB.getShardProperty().getDrsetNumber();
                }
                else if (abt instanceof SIDatabase) {
                    SIDatabase database = (SIDatabase) abt;
                    isStandby = database.getStandby();
                    drsetNumber = database.getShardProperty().getDrsetNumber();
                }
                // A database matches only when it is flagged standby and its drset equals the
                // primary's; a RAC standby and a single-instance standby with the same drset are
                // both included.
                if(isStandby && drsetNumber == primaryDrset) {
                    standByDBs.add(abt);
                }
            }
        }
        return standByDBs;
    }
}
