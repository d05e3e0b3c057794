/*
 * Acts as the "db" product plugin by passing most work to a delegate chosen at initialization,
 * either a plain database support or a sharded/Data Guard support. Before initialize runs, calls
 * reach a DBCommonSupport instance; initialize reads the option flags and replaces it, so topology
 * loading, plan queries, summaries and session closing go to the chosen one. Product types,
 * options, option groups, patch actions and option lists are instead merged from two fixed helper
 * instances, one of each kind, whatever the choice. updateOptionApplicability then disables or
 * hides options named by those helpers.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.plan.PatchPlanIncrementType;
import com.oracle.glcm.patch.auto.product.CommonProductSupport;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * DB Product support.
 */
public class DBProductSupport extends CommonProductSupport {

    private static final Logger _log = Logger
            .getLogger(DBProductSupport.class.getName());

    public static final String DB_PRODUCT = "db";

    /**
     * Static, so shared by every DBProductSupport instance; filled by loadUnSupportedOptions and
     * read by updateOptionApplicability, as is the list below.
     */
    private static final List<String> UNSUPPORTED_OPTIONS = new ArrayList<String>();
    private static final List<String> UNVISIBLE_OPTIONS = new ArrayList<String>();

    /**
     * Delegate for topology, plans and session work; it is replaced in initialize, so calls made
     * before initialize reach a different object than calls made after it.
     */
    private DBCommonSupport productSupport = new DBCommonSupport();

    /**
     * Used only to merge types, options, groups, actions and option lists; initialize's choice of
     * delegate does not affect it or the sharded helper below.
     */
    DBBaseProductSupport dBBaseProductSupport = new DBBaseProductSupport();

    SDBProductSupport sdBProductSupport = new SDBProductSupport();

	/**
	 * Host-to-lib-path map copied from the delegate in loadTopology; null until a topology has
	 * been loaded.
	 */
	private Map<String, String> libPathMap = null;

    public boolean isSupportedTopology(File topologyFile,
            OPatchAutoOptions options, CredentialManager credentialManager)
            throws OPatchAutoException {

        return productSupport.isSupportedTopology(topologyFile, options,
                credentialManager);
    }

    protected Set<ProductType> loadProductTypes() {
        // LinkedHashSet keeps base types ahead of sharded ones and drops duplicates through
        // equals, which the product type classes base on type string and support type.
        Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
        productTypes.addAll(dBBaseProductSupport.loadProductTypes());
        productTypes.addAll(sdBProductSupport.loadProductTypes());
        return productTypes;
    }

    public void loadTopology(OPatchAutoOptions options,
            CredentialManager credentialManager) throws OPatchAutoException {
        productSupport.loadTopology(options, credentialManager);
        // Taken right after the delegate loads, so getLibPathFromHost reflects this load and not
        // an earlier one.
        libPathMap = productSupport.getLibPathMap();
        // Copies the delegate's topology onto this object so base-class code sees the same
        // topology.
        setTopology(productSupport.getTopology());
    }

    public Set<OPatchAutoOption> getOptions() {
        // HashSet union: order is not kept, and options equal between the two helpers collapse
        // into one.
        Set<OPatchAutoOption> options = new HashSet<OPatchAutoOption>();
        options.addAll(dBBaseProductSupport.getOptions());
        options.addAll(sdBProductSupport.getOptions());
        return options;
    }

    public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {
        Set<OPatchAutoOptionGroup> optionGroups = new HashSet<OPatchAutoOptionGroup>();
        optionGroups.addAll(dBBaseProductSupport.getOptionGroups(options));
        optionGroups.addAll(sdBProductSupport.getOptionGroups(options));
        return optionGroups;
    }

    public Set<String> getResourceBundles() {
        return productSupport.getResourceBundles();
    }

    public String getId() {
        return DB_PRODUCT;
    }

    public Set<Class<? extends PatchAction>> getPatchActions(
            OPatchAutoCommand command, OPatchAutoOptions options) {
        Set<Class<? extends PatchAction>> patchActions = new HashSet<Class<? extends PatchAction>>();
        patchActions.addAll(dBBaseProductSupport.getPatchActions(command,
                options));
        patchActions.addAll(sdBProductSupport.getPatchActions(command, options));
        return patchActions;
    }

    public void updateOptions(OPatchAutoOptions options)
            throws OPatchAutoException {
        productSupport.updateOptions(options);

    }

    @Override
    public PatchPlanIncrementType getPatchPlanIncrementType(String incrementType) {
        return productSupport.getPatchPlanIncrementType(incrementType);
    }

    @Override
    public void initialize(OPatchAutoCommand command, OPatchAutoOptions options)
            throws OPatchAutoException {
        OPatchAutoOption option = null;
        Boolean isShardedDatabase = false;
        Boolean isDataGuard = false;
        //get sharded DB option
        option = options.getOption(DBProductParameterConstants.SDB.getValue());
        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text gives false. The option itself must be registered, as getValue is called on it
        // without a check.
        isShardedDatabase = Boolean.parseBoolean(option.getValue());
        _log.finer(" ShardedDatabase set as " + isShardedDatabase);

        option = options.getOption(DBProductParameterConstants.DG.getValue());
        isDataGuard = Boolean.parseBoolean(option.getValue());
        _log.finer(" DataGuard set as : " + isDataGuard);

        String shardGroupName = null;
        String shardSpaceName = null;

        // Shard group and space names are read only when set; an empty name counts as unset in the
        // choice below.
        if ((options
                .getOption(DBProductParameterConstants.SHARD_GROUP.getValue()))
                .getValue() != null) {
            shardGroupName = (options
                    .getOption(
                            DBProductParameterConstants.SHARD_GROUP.getValue()))
                    .getValue();
            _log.finer(" ShardGroup set as : " + shardGroupName);
        }

        if ((options
                .getOption(DBProductParameterConstants.SHARD_SPACE.getValue()))
                .getValue() != null) {
            shardSpaceName = (options
                    .getOption(DBProductParameterConstants.SHARD_SPACE
                            .getValue())).getValue();
            _log.finer(" ShardSpace set as : " + shardSpaceName);
        }

        // sharded DB or Data Guard is requested
        if (isDataGuard || isShardedDatabase
                || (!StringUtil.isNullOrEmpty(shardGroupName))
                || (!StringUtil.isNullOrEmpty(shardSpaceName))) {

            // Any one of four signals selects the sharded delegate; for example DG false, SDB
            // false, shard group "" and shard space null fall through to the base delegate.
            productSupport = new SDBProductSupport();
        } else {
            productSupport = new DBBaseProductSupport();
        }

        _log.finer(" productSupport initialize: " + productSupport);

        // The new delegate is initialized here; loadTopology must run after this so the topology
        // lands in the chosen delegate.
        productSupport.initialize(command, options);
    }

    @Override
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
        // Base class first, then the delegate, then this object's topology copy is cleared; the
        // delegate's own state is left to its closeSession.
        super.closeSession(command, isSuccessful);
        productSupport.closeSession(command, isSuccessful);
        setTopology(null);
    }

    public Map<String, String> getPluginVersions() {
        return productSupport.getPluginVersions();
    }

    @Override
    public boolean isDefaultTopologyDisable(OPatchAutoOptions options)
            throws OPatchAutoException {
        return productSupport.isDefaultTopologyDisable(options);
    }

    public String getProductDisplayName() {
        return productSupport.getProductDisplayName();
    }

    @Override
    public Set<String> getPatchPlans() {
        return productSupport.getPatchPlans();
    }

    @Override
    public String getPatchPlanDescription(String patchPlan) {
        // The delegate's description wins; only a null answer falls back to the base class.
        String description = productSupport.getPatchPlanDescription(patchPlan);
        if (null != description) {
            return description;
        } else {
            return super.getPatchPlanDescription(patchPlan);
        }
    }

    public void updateOptionApplicability(OPatchAutoOptions options)
            throws OPatchAutoException {
        // The "session" option is restricted before the applicability pass, over the same option
        // collection.
        handleCommandOptions(options);
        loadUnSupportedOptions();
        loadUnVisibleOptions();
        Iterator<OPatchAutoOption> optionItr = options.getAllOptions()
                .iterator();
        while (optionItr.hasNext()) {
            OPatchAutoOption option = optionItr.next();
            // Disabling and hiding are independent, so an option in both lists ends up disabled
            // and hidden.
            if (UNSUPPORTED_OPTIONS.contains(option.getKey())) {
                option.setDisabled(true);
            }
            if (UNVISIBLE_OPTIONS.contains(option.getKey())) {
                option.setVisible(false);
            }
        }
    }

    public DBPatchingSummaryCreator getDBPatchingSummaryCreator(OPatchAutoCommand command) {
        return productSupport.getDBPatchingSummaryCreator(command);
    }

    private void handleCommandOptions(OPatchAutoOptions options) {
        Iterator<OPatchAutoOption> optionItr = options.getAllOptions()
                .iterator();
        while (optionItr.hasNext()) {
            OPatchAutoOption option = optionItr.next();
            if ("session".equals(option.getKey())) {
                // Limits "session" to the resume command and re-registers it so the options object
                // picks up the change; the break stops at the first match.
                option.setCommands(new OPatchAutoCommand[] { OPatchAutoCommand.resume });
                options.updateOptionRegistration(option);
                break;
            }
        }
    }

    private void loadUnSupportedOptions() {
        // Appends both helpers' lists on each call; the check in updateOptionApplicability uses
        // contains, so membership alone decides.
        UNSUPPORTED_OPTIONS.addAll(dBBaseProductSupport
                .loadUnSupportedOptions());
        UNSUPPORTED_OPTIONS.addAll(sdBProductSupport.loadUnSupportedOptions());
    }

    private void loadUnVisibleOptions() {
        UNVISIBLE_OPTIONS
                .addAll(dBBaseProductSupport.loadUnVisibleOptions());
        UNVISIBLE_OPTIONS.addAll(sdBProductSupport.loadUnVisibleOptions());
    }

    public Set<? extends OPatchAutoCommand> getUnsupportedCommand() {
        // Built fresh on each call, so a caller changing the returned set does not affect later
        // results.
        Set<OPatchAutoCommand> unSupportedCommands = new HashSet<OPatchAutoCommand>();

        unSupportedCommands.add(OPatchAutoCommand.lsphases);
        unSupportedCommands.add(OPatchAutoCommand.lsplans);

        return unSupportedCommands;
    }

    public String getLibPathFromHost(String hostName) {
        // Get Lib path from the map loaded with the topology
        String homePath = null;

        // Gives null when no topology has been loaded yet or the host has no entry.
        if(libPathMap!=null && libPathMap.containsKey(hostName)) {
            homePath = libPathMap.get(hostName);
        }

        return homePath;
    }

    public boolean isGIPatchingRequested() {
        boolean isGIPatchingRequested = false;
        // Reads the current delegate's topology, so loadTopology must have run after initialize
        // for this to find any homes.
        Set<Home> homes = productSupport.getTopology().getHomes();
        Iterator<Home> itr = homes.iterator();
        // Iterate through each of the homes to find out which is GI Home
        while (itr.hasNext()) {
            Home home = itr.next();
            Set<ProductType> productTypes = home.getProductTypes();
            Iterator<ProductType> prdTypeItr = productTypes.iterator();
            while (prdTypeItr.hasNext()) {
                ProductType productType = prdTypeItr.next();
                String type = productType.getType();
                // A home counts as GI when any of its product types reports the crs string; the
                // outer break then skips remaining homes. Example: homes [sidb] and [crs, rac]
                // give true at the second home.
                if (type.equals(DBProductTypes.PRODUCT_TYPE_CRS.getValue())) {
                    isGIPatchingRequested = true;
                    break;
                }
            }
            if (isGIPatchingRequested) {
                break;
            }
        }
        _log.info("isGIPatchingRequested: " + isGIPatchingRequested);
        return isGIPatchingRequested;
    }

}
