/*
 * Supplies the database side of opatchauto for cluster (GI/RAC) and standalone (SIHA/SIDB) homes:
 * the product types, command options and option groups, the patch action classes, and the three
 * built-in patch plans. initialize runs first. It decides whether the grid home is skipped,
 * creates the topology builder and sets the ORACLE_HOME system property; for non-action commands
 * it also prepares the summary creator, the session file and the patch information stores.
 * updateOptions reads the PatchPlanner config graph to require the wallet option and to pick a
 * plan, and loadTopology builds the topology once and may zip the patch. closeSession writes the
 * summary, removes session files and resets the planner, the builder and the command, so state set
 * up by initialize does not outlive the session.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionExecutorContainer;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.idprocessor.PatchIDProcessor;
import com.oracle.glcm.patch.auto.db.framework.patchinfostore.PatchingInformationStore;
import com.oracle.glcm.patch.auto.db.framework.sdk.graphlib.ConfigGraph;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.integration.controller.PatchZipConstructor;
import com.oracle.glcm.patch.auto.db.integration.controller.action.DeletePatchAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.OPatchAutoBinaryAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIRACPrereqAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.GIStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.OracleHomeLSInventoryGrepAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACDBPrereqAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACFinalizeStartAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACOneAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACOnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACPatchingAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACPrepareShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RACStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.crs.RemoteGIStopAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBFinalizeStartAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBOnlineAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPatchingAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPrepareShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBPrereqAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIDBStartupAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAPrereqAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAShutDownAction;
import com.oracle.glcm.patch.auto.db.integration.controller.action.siha.SIHAStartupAction;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.CRSTopologyBuilder;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.db.product.constant.DBCommonPatchingConstants;
import com.oracle.glcm.patch.auto.db.product.inventory.ClusterInformationLoader;
import com.oracle.glcm.patch.auto.db.product.patch.CRSApplicabilityTarget;
import com.oracle.glcm.patch.auto.db.product.summary.AdminPolicyManagedHomeDetails;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Topology;

import dbmodel.common.OracleHome;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DB Product support implementation. The RAC and SIHA specific common support
 * is implemented here.
 */
public class DBBaseProductSupport extends DBCommonSupport {

    private static final Logger _log = Logger.getLogger(DBBaseProductSupport.class.getName());

    /**
     * Patch plans supported by oPatchauto.
     */
    enum DBPatchPlan {
        /**
         * Each constant pairs the plan name stored in the patch.plan option with a key that
         * getPatchPlanDescription looks up in the "opatchauto" resource bundle.
         */
        PATCH_PLAN_SIHA("siha", "opatchauto.plan.siha.desc"), PATCH_PLAN_CRS_ROLLING("crs-rolling",
                "opatchauto.plan.crs-rolling.desc"), PATCH_PLAN_CRS_NONROLLING("crs-nonrolling",
                        "opatchauto.plan.crs-nonrolling.desc");

        /* Patch plan */
        private String patchPlan;

        /* Patch plan description */
        private String desc;

        /**
         * Constructor.
         * 
         * @param type
         *            Patch Plan name
         * @param desc
         *            Patch plan description
         */
        DBPatchPlan(String type, String desc) {
            this.patchPlan = type;
            this.desc = desc;
        }

        /**
         * Get patch plan name for provided enum
         * 
         * @return Name of patch plan for provide enum type member
         */
        public String getValue() {
            return patchPlan;
        }

        /**
         * Get patch plan description for provided enum
         * 
         * @return Details of patch plan for provide enum type member
         */
        public String getDescription() {
            return desc;
        }
    }

	/**
	 * Returns the set of known product types to oPatchAuto. These product types
	 * are used to identify target of patchActions.
	 */
	@Override
	public Set<ProductType> loadProductTypes() {
		// LinkedHashSet keeps insertion order, so callers iterate GI first and SIDB last.
		Set<ProductType> productTypes = new LinkedHashSet<ProductType>();

		productTypes.add(new GIProductType());
		productTypes.add(new RACProductType());
		productTypes.add(new RACSharedProductType());
		productTypes.add(new RACNonSharedProductType());
		productTypes.add(new SIHAProductType());
		productTypes.add(new SIDBProductType());

		if (_log.isLoggable(Level.INFO)) {
			_log.log(Level.INFO, "Product types loaded...");
		}

		return productTypes;
	}

    /**
     * Load topology from Topology builder.
     */
    @Override
    public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException {

        // The topology is built only on the first call; once it is set, later calls do nothing,
        // and that includes the compression step.
        if (null == getTopology()) {
            // pass the default product type required(crs,rac,siha) to generate
            // topology
            _topologyBuilder.setDefaultProductTypeRequired(isDefaultTopologyDisable(options));
            // _topologyBuilder is created in initialize for non-description commands and set to
            // null in closeSession, so initialize must have run in this session before this point.
            super.loadTopology(options, credentialManager);
            _topologyBuilder.buildTopology(credentialManager);

            // packing the lib path in the libpath map
            libPathMap.putAll(_topologyBuilder.getLibPathMap());

            // storing the skipped admin/policy managed cluster Homes
            storeAdminPolicyManagedSkippedDBSummary();

            // The topology must be stored before the compression check, because the home-owner
            // test and createzip both read it back through getTopology().
            setTopology(_topologyBuilder.getTopology());

			if(isPatchCompressionRequired(options)){
				if (_log.isLoggable(Level.INFO)) {
					_log.log(Level.INFO, "Creating zip from patch...");
				}

				// The zip is built from patch.location, or from patch.base.directory when no
				// location is given.
				String patchLocation = getPatchLocation(options);
				PatchZipConstructor patchZipConstructor = new PatchZipConstructor();
				patchZipConstructor.createzip(getTopology(), patchLocation);
			}
        }
    }

    /**
     * Runs the parent's setup first; a resumed session that carries a non-empty id option also has
     * its patch package refreshed through PatchIDProcessor.
     */
    @Override
    protected void initializePatchData(OPatchAutoOptions options) throws OPatchAutoException {
        super.initializePatchData(options);
        if (this.command.isResumed() && isPatchIDForRollback(options)) {
            PatchIDProcessor.getInstance().updatePatchPackage();
        }
        
    }
    /*
     * The patch needs to be compressed when oPatchauto runs as a non-root user,
     * without generate steps or rollback by patch ID, and either with the remote
     * option or with homes owned by other users.
     */
    private boolean isPatchCompressionRequired(OPatchAutoOptions options) throws OPatchAutoException {
        OPatchAutoOption remoteOption = options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue());
        // Boolean.valueOf yields true only for the text "true" in any letter case, so an unset
        // remote option counts as local.
        boolean isRemote = Boolean.valueOf(remoteOption.getValue());
        String currentUser = System.getProperty("user.name");
        // Root is detected only by the user.name property being exactly "root".
        boolean isRootUser = "root".equals(currentUser);
        // if none of these conditions holds, then we need to do patch compress
        boolean isPatchAccessAvailable = DBPatchingHelper.isGenerateStepCommand(options)
                || isPatchIDForRollback(options)
                || isRootUser
                || !isRemote && isSameHomeOwnersForLocalExecution(currentUser); 
        
        // In the expression above, && binds tighter than ||, so the last term is (!isRemote &&
        // same owners), and short-circuiting means the owner check runs only for a local, non-root
        // run without generate steps or an id. For example, a non-root local run whose homes
        // belong to another user gives false, so compression is required.
        _log.fine("Is patch access available="+isPatchAccessAvailable);
        
        return !isPatchAccessAvailable;
    }


    private boolean isSameHomeOwnersForLocalExecution(String currentUser) {

        // Starts true, so a topology with no homes counts as same-owner.
        boolean isSameOwner = true;
        try {
            Topology topology = getTopology();
            // The loop does not stop at the first mismatch; every home's oraInst.loc is checked,
            // and any single foreign owner makes the result false.
            for (Home home : topology.getHomes()) {
                // file oraInst.loc should be present under every oracle home
                final Path file = Paths.get(home.getLocation(), "oraInst.loc");
                // get the owner of the file
                final UserPrincipal userPrincipal = Files.getOwner(file);
                if (!currentUser.equals(userPrincipal.getName())) {
                    isSameOwner = false;
                }
            }
        } catch (IOException e) {
            isSameOwner = false;
        }

        _log.finest("Is oracle homes owned by same owner="+isSameOwner);
        
        return isSameOwner;
    }

    private String getPatchLocation(OPatchAutoOptions options) throws OPatchAutoException {

        OPatchAutoOption patchLocObj = options.getOption("patch.location");
        String patchLocation = patchLocObj.getValue();

        // Falls back to patch.base.directory when patch.location is null or empty as StringUtil
        // judges it, with the extra true flag passed in.
        if (StringUtil.isNullOrEmpty(patchLocation, true)) {
            patchLocation = options.getOption("patch.base.directory").getValue();
        }
        return patchLocation;
    }

    private boolean isPatchIDForRollback(OPatchAutoOptions options) {
        boolean isPatchID = false;
        try {
            // Gives true only when the id option exists and holds a non-empty value; a failed
            // lookup is caught below and counts as no id.
            isPatchID = !StringUtil.isNullOrEmpty(options.getOption("id").getValue());
        } catch (OPatchAutoException e) {
            // treated as no patch ID
        }
        return isPatchID;
    }

	public Set<OPatchAutoOption> getOptions() {

		OPatchAutoOption nonrolling = OPatchAutoOption.getCommandOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue(),
				"-nonrolling", "opatchauto.option.nonrolling.description", true, false, OPatchAutoCommand.apply,
				OPatchAutoCommand.rollback);

		// The default "false" means Boolean.parseBoolean in updateOptions reads non-rolling as off
		// when the flag is not given.
		nonrolling.setDefaultValue("false");

		OPatchAutoOption generateSteps = OPatchAutoOption.getCommandOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue(),
				"-generatesteps", "opatchauto.option.generateSteps.description", true, false, OPatchAutoCommand.apply,
				OPatchAutoCommand.rollback);
		OPatchAutoOption systemSnapshotFilePath = OPatchAutoOption.getCommandOption(
				DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue(), "-systemsnapshotfilepath",
				"opatchauto.option.systemsnapshotfilepath.description", false, false, OPatchAutoCommand.apply,
				OPatchAutoCommand.rollback);

		// The snapshot path option is accepted but hidden; updateOptions uses it to turn on
		// generate steps.
		systemSnapshotFilePath.setVisible(false);

		OPatchAutoOption noRestart = OPatchAutoOption.getCommandOption(DBProductParameterConstants.NORESTART_KEY.getValue(),
				"-norestart", "opatchauto.option.norestart.description", true, false, OPatchAutoCommand.apply,
				OPatchAutoCommand.rollback);

		OPatchAutoOption database = OPatchAutoOption.getCommandOption(DBProductParameterConstants.DATABASE_KEY.getValue(), "-database",
				"opatchauto.option.database.description", false, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback);

		OPatchAutoOption remote = OPatchAutoOption.getCommandOption(DBProductParameterConstants.REMOTE_KEY.getValue(), "-remote",
				"opatchauto.option.remote.description", true, false, OPatchAutoCommand.apply, OPatchAutoCommand.rollback);

        OPatchAutoOption sidbOnly = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SIDB_ONLY.getValue(),
                "-sidbonly", "opatchauto.option.sidbonly.description", true, false, OPatchAutoCommand.apply,
                OPatchAutoCommand.rollback);

		// Unlike the other options, ocmrf is registered for apply only.
		OPatchAutoOption ocmrf = OPatchAutoOption.getCommandOption(DBProductParameterConstants.OCMRF_KEY.getValue(), "-ocmrf",
				"opatchauto.option.ocmrf.description", false, false, OPatchAutoCommand.apply);

		// The LinkedHashSet keeps the registration order, with remote first and sidbonly last.
		LinkedHashSet<OPatchAutoOption> options = new LinkedHashSet<OPatchAutoOption>();
		options.add(remote);
		options.add(nonrolling);
		options.add(generateSteps);
		options.add(systemSnapshotFilePath);
		options.add(noRestart);
		options.add(database);
		options.add(ocmrf);
        options.add(sidbOnly);

		return options;
	}

	public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options) {

		// Declares two mutually exclusive pairs: home with database, and norestart with remote. If
		// a lookup throws, the error is reported and only the groups added before it are returned,
		// so the set can hold zero, one or two groups.
		Set<OPatchAutoOptionGroup> optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();
		try {
			optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(DBProductParameterConstants.OH_DATABASE_GROUP_KEY.getValue(),
					OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, options.getOption("home"),
					options.getOption(DBProductParameterConstants.DATABASE_KEY.getValue())));
			optionGroups.add(OPatchAutoOptionGroup.getOPatchAutoOptionGroup(DBProductParameterConstants.NORESTART_REMOTE_GROUP_KEY.getValue(),
					OPatchAutoOptionGroup.Relationship.mutually_exclusive, false, options.getOption(DBProductParameterConstants.NORESTART_KEY.getValue()),
					options.getOption(DBProductParameterConstants.REMOTE_KEY.getValue())));
		} catch (OPatchAutoException e) {
			Reporting.report(e.getMessage());
		}
		return optionGroups;
	}

	@Override
	public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options) {
		// A HashSet keeps no order, so the order of the additions below carries no meaning for
		// callers.
		Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();

		actions.add(GIRACPrereqAction.class);
		actions.add(GIShutDownAction.class);
		actions.add(RACPrepareShutDownAction.class);
		actions.add(RACShutDownAction.class);
        actions.add(SIDBPrereqAction.class);
        actions.add(SIDBPrepareShutDownAction.class);
        actions.add(SIDBShutDownAction.class);
		actions.add(RACPatchingAction.class);
		actions.add(SIDBPatchingAction.class);
		actions.add(GIStartupAction.class);
		actions.add(RACStartupAction.class);
		actions.add(RACFinalizeStartAction.class);
        actions.add(SIDBStartupAction.class);
        actions.add(SIDBFinalizeStartAction.class);
		actions.add(RACOnlineAction.class);
		actions.add(SIDBOnlineAction.class);
		actions.add(SIHAPrereqAction.class);
		actions.add(SIHAShutDownAction.class);
		actions.add(SIHAStartupAction.class);
		actions.add(RACOneAction.class);
		actions.add(RemoteGIStopAction.class);
		actions.add(OPatchAutoBinaryAction.class);
		actions.add(RACDBPrereqAction.class);
		actions.add(OracleHomeLSInventoryGrepAction.class);
		actions.add(DeletePatchAction.class);

		if (_log.isLoggable(Level.FINE)) {
			_log.log(Level.FINE, "Actions loaded...");
		}

		return actions;
	}

	@Override
	public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException {
		// Call parent class updateOptions method to update options
		super.updateOptions(options);

		// Looked up here and used only after the wallet check, to force generate steps.
		OPatchAutoOption snapshotFilePath = options
				.getOption(DBProductParameterConstants.SYSTEM_SNAPSHOT_FILE_PATH_KEY.getValue());

        // GI patching counts as requested as soon as one target home's type exactly equals the crs
        // target name; the search stops there.
        ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
        boolean isGIPatchingRequested = false;
        for (OracleHome oh : graph.getTargets(OracleHome.class)) {
            if (CRSApplicabilityTarget.OPlanRecognizedCRSApplicabilityTarget.crs.toString()
                .equals(oh.getHomeType())) {
                isGIPatchingRequested = true;
                break;
            }
        }
		// This will force user to pass -wallet option if GI is patched and the version is 12.2.0.0 or later
        if (DBPatchingUtil
            .isVersionEqalOrlater(PatchPlanner.getInstance().getConfigGraph().getRootVertex().getVersion(), "12.2.0.0")
            && isGIPatchingRequested) {
            // Marks an existing option as required instead of adding a new one; the usual option
            // validation then enforces it.
            OPatchAutoOption walletKey = options.getOption("wallet");
            walletKey.setRequired(true);
        }

		OPatchAutoOption generateSteps = options.getOption(DBProductParameterConstants.GENERATE_STEPS_KEY.getValue());
		// Any non-null snapshot path turns generate steps on, even if the user did not pass
		// -generatesteps.
		if (snapshotFilePath.getValue() != null) {
			generateSteps.setValue("true");
		}

		OPatchAutoOption ocmrf = options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue());
		// Giving ocmrf only triggers a localized warning; its value is not otherwise used here.
		if (ocmrf.getValue() != null) {
			Reporting.report(OPatchAutoHelper.getLocalizedString("Ocmrf.warning.message"));
		}

		OPatchAutoOption plan = options.getOption("patch.plan");
		OPatchAutoOption nonrolling = options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());

		boolean hasSIHAProductType = hasSIHAProductType(options);
        boolean isNonRolling = Boolean.parseBoolean(nonrolling.getValue());
        // Standalone homes cannot be patched non-rolling; the exception carries the message code
        // shown and is thrown before any plan is set.
        if (hasSIHAProductType && isNonRolling) {
            throw new OPatchAutoException(Integer.toString(72056));
        }
		 /* calculating patch plan */
        if (!DBPatchingHelper.isCustomPlan(options)) {
            // A custom plan is left as given. Otherwise standalone gives "siha", a cluster with
            // -nonrolling true gives "crs-nonrolling", and any other cluster run gives
            // "crs-rolling".
            if (hasSIHAProductType) {
                plan.setValue(DBPatchPlan.PATCH_PLAN_SIHA.getValue());
            } else {
                if (isNonRolling) {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue());
                } else {
                    plan.setValue(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue());
                }
            }
        }

	}

	@Override
	public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException {
		super.initialize(command, options);
		boolean skipGridHome = false;

		// Below is to identify action
		if (command.isAction()) {
			// An action command reads the grid-skip flag from the serialized executor container
			// named by the container option; a missing parameter leaves the flag false.
			String containerPath = options.getOption("container").getValue();
			PatchActionExecutorContainer container = deserializePath(containerPath.trim());
			Object skipGridObj = container
					.getPatchActionParameterValue(DBProductParameterConstants.SKIP_GRID_HOME.getValue());

			if (skipGridObj != null) {
				skipGridHome = (boolean) skipGridObj;
			}
		} else if (Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SIDB_ONLY.getValue()).getValue())) {
		    // For top-level commands, -sidbonly true is what skips the grid home.
		    skipGridHome = true;
		}
		// lsphases and lsplans only describe plans, so they create no builder, change no
		// environment and do not touch ORACLE_HOME.
		boolean isDescriptionCommand = command.isLsPhases() || command.isLsPlans();

		if (!isDescriptionCommand) {
			_topologyBuilder = new CRSTopologyBuilder(command, options);
			String invPtrLocStr = null;
			if (!command.isAction()) {
				invPtrLocStr = options.getOption("inventory.pointer.location").getValue();
			}
			// Passes the current ORACLE_HOME property before it is overwritten below; for action
			// commands the inventory pointer is null.
			DBPatchingHelper.setupEnvironment(System.getProperty("ORACLE_HOME"), invPtrLocStr);
			// With grid skipped, ORACLE_HOME points to the opatchauto home; otherwise it points to
			// the grid home that ClusterInformationLoader has already loaded.
			if (skipGridHome) {
				System.setProperty("ORACLE_HOME", OPatchAutoHelper.getOPatchAutoHome());
			} else {
				// Assuming clusterInformationLoader has already
				// loaded the grid home in initialize method
				System.setProperty("ORACLE_HOME", ClusterInformationLoader.getInstance().getGridHome());
			}

			if (!command.isAction()) { // for prechecks or patch
				String sessionID = options.getOption("session").getValue();

				// The summary creator is made only once per instance; closeSession does not clear
				// it, so a later session reuses it.
				if (null == _summaryCreator) {
					_summaryCreator = new DBPatchingSummaryCreator();
					_summaryCreator.initializePatchingSummary(command, sessionID);
				}

				// The system instance is created only for non-action commands; action commands
				// rely on the container state instead.
				_topologyBuilder.createSystemInstance();

				// storing the pointer of the opatchauto session file to opatchauto installation
				// location
				storeSessionFile(sessionID, options);

				// An id-based rollback applies only to rollback or resumed commands that carry a
				// non-empty id option.
				final boolean isPatchIDForRollback = (command.isRollback() || command.isResumed()) && isPatchIDForRollback(options);

				String patchInfo = getPatchLocation(options);

				// The store is keyed by session id and by the patch location, resolved the same
				// way as for compression.
				PatchingInformationStore.getInstance().initialize(sessionID, patchInfo);
				if (isPatchIDForRollback) {
					PatchIDProcessor.getInstance().initialize(sessionID);
				}
			}
		}
	}

	/*
	 * This method scans the product types and returns false if it finds either
	 * CRS or RAC in it.
	 */
	private boolean hasSIHAProductType(OPatchAutoOptions options) {
		// The result is decided by the first home that matches: a crs or rac type, in any letter
		// case, gives false, and a siha type gives true. Other types are skipped, and no match at
		// all gives true. For example, homes [sidb, siha, crs] stop at siha and return true.
		ConfigGraph graph = PatchPlanner.getInstance().getConfigGraph();
		List<OracleHome> homes = graph.getTargets(OracleHome.class);
		boolean hasCrs = false;
		for (OracleHome home : homes) {
			if (home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_CRS.getValue())
					|| home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_RAC.getValue())) {
				hasCrs = true;
				break;
			} else if (home.getHomeType().equalsIgnoreCase(DBProductTypes.PRODUCT_TYPE_SIHA.getValue())) {
				hasCrs = false;
				break;
			}
		}
		return !hasCrs;
	}

	@Override
	public void closeSession(OPatchAutoCommand command, boolean isSuccessful) {
		// Parent cleanup runs before the summary and file work below.
		super.closeSession(command, isSuccessful);

		// if the patching is successful, we will call the method to generate summary
		// report
		if (isSuccessful && !command.isAction()) {
			if (null != getDBPatchingSummaryCreator(command)) {
				// Generation goes through the _summaryCreator field once the accessor reports a
				// creator for this command.
				_summaryCreator.generateSummary(command);
			}

            // delete the additional files after opatchauto session is successful
            deleteAdditionalFile();
		}
        // The summary copy runs for every non-action command, successful or not; a copy failure is
        // only logged and does not stop the cleanup below.
        if (!command.isAction()) {
            File summaryFile = new File("/tmp/patchingsummary.xml");
            String destLoc = "";
            try {
                // Copy summary file
                if (summaryFile.exists()) {
                    destLoc = OPatchAutoHelper
                        .getOPatchAutoHome() + DBCommonPatchingConstants.OPATCH_AUTO_DBSESSIONINFO;
                    DBPatchingUtil.copyFileToDestLoc(summaryFile, destLoc, System.getProperty("user.name"), null, true);
                    // destLoc is used as a directory prefix, so the copied file is checked at
                    // destLoc plus the file name before its mode is set to 775.
                    if (new File(destLoc + "patchingsummary.xml").exists()) {
                        IOUtils.chmodTo775(new File(destLoc + "patchingsummary.xml"), null);
                    }
                }
            } catch (OPatchAutoException e) {
                _log.warning("Unable to copy file " + summaryFile + " to destination " + destLoc);
            }

        }
        // Clears the planner graph, the builder and the command, so any later use needs a fresh
        // initialize.
        PatchPlanner.getInstance().cleanup();
        _topologyBuilder = null;
        this.command = null;
	}
    /**
     * This method deletes the patch info file and the analyzed patch info file
     * generated during the opatchauto session.
     */
    private void deleteAdditionalFile() {
        String patchInfoFile = PatchingInformationStore.getInstance().getPatchInfoFile();
        // File.delete reports failure by returning false, which is ignored here, so a file that is
        // already gone does not raise an error.
        new File(patchInfoFile).delete();
        String analyzedPatchInfoFile = PatchIDProcessor.getInstance().getAnalyzedPatchInfoFile();
        new File(analyzedPatchInfoFile).delete();
    }

	@Override
	public String getId() {
		return "";
	}

	@Override
	public Set<String> getPatchPlans() {
		// Lists the three built-in plans in a fixed order: siha, crs-rolling, crs-nonrolling.
		Set<String> patchPlans = new LinkedHashSet<String>();

		patchPlans.add(DBPatchPlan.PATCH_PLAN_SIHA.getValue());
		patchPlans.add(DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue());
		patchPlans.add(DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue());

		return patchPlans;
	}

	@Override
	public String getPatchPlanDescription(String patchPlan) {
		// A known plan name is mapped to its localized description; any other name is passed to
		// the superclass.
		if (DBPatchPlan.PATCH_PLAN_SIHA.getValue().equals(patchPlan)) {
			return ResourceBundleManager.getString("opatchauto",
					DBPatchPlan.PATCH_PLAN_SIHA.getDescription());
		}
		if (DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getValue().equals(patchPlan)) {
			return ResourceBundleManager.getString("opatchauto",
					DBPatchPlan.PATCH_PLAN_CRS_ROLLING.getDescription());
		}

		if (DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getValue().equals(patchPlan)) {
			return ResourceBundleManager.getString("opatchauto",
					DBPatchPlan.PATCH_PLAN_CRS_NONROLLING.getDescription());
		}
		return super.getPatchPlanDescription(patchPlan);

	}

	protected List<String> loadUnSupportedOptions() {
		// Appends to the inherited list and returns that same list object, not a copy.
		UNSUPPORTED_OPTIONS.add("phases");
		UNSUPPORTED_OPTIONS.add("instance");
		UNSUPPORTED_OPTIONS.add("username");
		UNSUPPORTED_OPTIONS.add("password");
		UNSUPPORTED_OPTIONS.add("parallel");
		UNSUPPORTED_OPTIONS.add("out.of.place");
		UNSUPPORTED_OPTIONS.add("image.location");
		UNSUPPORTED_OPTIONS.add("create.image");
		UNSUPPORTED_OPTIONS.add("apply.image");
		UNSUPPORTED_OPTIONS.add("wallet.password");
		return UNSUPPORTED_OPTIONS;
	}

	protected List<String> loadUnVisibleOptions() {
		// Hides the plan, session, sidbonly and topology options, which are still accepted when
		// given.
		UNVISIBLE_OPTIONS.add("patch.plan");
		UNVISIBLE_OPTIONS.add("session");
        UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SIDB_ONLY.getValue());
        UNVISIBLE_OPTIONS.add("topology");
		return UNVISIBLE_OPTIONS;
	}

	/*
	 * Making the list of skipped Admin/Policy managed Database from
	 * AdminPolicyManagedHomeDetails class and storing it in the patching
	 * summary
	 */

	protected void storeAdminPolicyManagedSkippedDBSummary() {
		// The details map home names to a type label; a null or empty map stores nothing.
		AdminPolicyManagedHomeDetails dbDetails = new AdminPolicyManagedHomeDetails();
		dbDetails.retrieveInformation();
		Map<String, String> dbInfo = dbDetails.getHomeInformation();

		if (dbInfo == null || dbInfo.isEmpty()) {
			return;
		}

		Iterator<String> skippedItr = dbInfo.keySet().iterator();
		String dbType = "";

		List<String> summaryList = new ArrayList<String>();
		while (skippedItr.hasNext()) {
			String key = skippedItr.next();
			// Only the exact value "adminManagedDB" maps to "admin"; any other value is reported
			// as "policy".
			dbType = (dbInfo.get(key).equals("adminManagedDB")) ? "admin" : "policy";
			summaryList.add(OPatchAutoHelper.getLocalizedString(
					"Summary.adminpolicy.managed.skippedhome.message", dbType, key));
		}

		// Relies on _summaryCreator, which initialize creates only for non-action commands; each
		// skipped home adds one localized line.
		_summaryCreator.storePatchingSummary(0, SummaryID.skipped_admin_policy_home_summary, summaryList);

	}
}
