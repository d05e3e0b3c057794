/*
 * Adapts the DBCommonSupport product hooks to three patching modes, chosen from the sdb and dg
 * flags and the shard group and shard space names that initialize reads from the command options.
 * initialize must run first: it creates the SDBTopologyBuilder, records those values, runs
 * product-initialisation validation and, once the system instance exists, records whether it is
 * OGG-based. loadTopology then builds and validates the topology, may zip the patch, and prints
 * and stores a configuration summary for sharded runs. The same flags steer the product types,
 * patch plans, plan written into patch.plan and summary ID, and closeSession reports results and
 * then clears the builder and command.
 */
package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

import com.oracle.cie.common.util.ResourceBundleManager;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptionGroup;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.credential.CredentialManager;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationParam;
import com.oracle.glcm.patch.auto.db.framework.validation.ValidationResult;
import com.oracle.glcm.patch.auto.db.integration.controller.PatchZipConstructor;
import com.oracle.glcm.patch.auto.db.integration.controller.action.PatchActionUtil;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.DatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.GISDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.OGGDatabaseProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.PrimaryProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.SIHASDBProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.shard.StandbyProductType;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.DBPatchingHelper;
import com.oracle.glcm.patch.auto.db.integration.model.productsupport.topology.SDBTopologyBuilder;
import com.oracle.glcm.patch.auto.db.product.summary.DBPatchingSummaryCreator;
import com.oracle.glcm.patch.auto.db.product.summary.SummaryID;
import com.oracle.glcm.patch.auto.db.product.validation.DBValidationController;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationParamKey;
import com.oracle.glcm.patch.auto.db.product.validation.ValidationPhase;
import com.oracle.glcm.patch.auto.db.utils.PrintHelp;
import com.oracle.glcm.patch.auto.product.ProductType;

import dbmodel.SystemInstance;
import dbmodel.common.AbstractBaseTarget;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardProperty;
import dbmodel.db_crs.ShardSpace;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import oracle.dbsysmodel.driver.sdk.productdriver.OUIDriver;

public class SDBProductSupport extends DBCommonSupport
{
	private final static Logger _log = Logger.getLogger(SDBProductSupport.class.getName());

	/**
	 * Filled by initialize from the sdb and dg options; for description commands and action runs
	 * initialize never reads them, so they keep their false defaults.
	 */
	private Boolean isShardedDatabase = Boolean.valueOf(false);
	private Boolean isDataGuard = Boolean.valueOf(false);
	/**
	 * Stay null unless the matching option has a value; a null or empty name in either field
	 * selects the third mode throughout this class.
	 */
	private String shardGroupName = null;
	private String shardSpaceName = null;
	/**
	 * Set only in initialize after the system instance is created; it picks the OGG or DG plan
	 * pair for sharded runs and is passed to verifyPatching.
	 */
	private Boolean isOgg = Boolean.valueOf(false);
	/**
	 * The same helper instance prepares local and remote files in loadTopology and deletes remote
	 * files in closeSession.
	 */
	private ProductSupportHelper produtHelper = new ProductSupportHelper();

 /**
  * Pairs each plan name that updateOptions writes into patch.plan with the key of its description
  * in the opatchauto resource bundle; getPatchPlanDescription matches on the name.
  */
 enum SDBPatchPlan
  {
    PATCH_PLAN_SDB_DG_NONROLLING ("sdb-dg-nonrolling", "opatchauto.plan.sdb-nonrolling.desc"), 
    PATCH_PLAN_SDB_DG_ROLLING("sdb-dg-rolling", "opatchauto.plan.sdb-rolling.desc"), 
    PATCH_PLAN_DG_DEFAULT("dg", "opatchauto.plan.dg.desc"),
    PATCH_PLAN_SDB_OGG_NONROLLING ("sdb-ogg-nonrolling", "opatchauto.plan.sdb-ogg-nonrolling.desc"), 
    PATCH_PLAN_SDB_OGG_ROLLING("sdb-ogg-rolling", "opatchauto.plan.sdb-ogg-rolling.desc"), 
    PATCH_PLAN_SHARDOPTION_DEFAULT("shardoption","opatchauto.plan.shardoption.desc");


  private String patchPlan;
  private String desc;

    private SDBPatchPlan(String type, String desc) { this.patchPlan = type;
      this.desc = desc; }

    public String getValue() {
      return this.patchPlan;
    }
    public String getDescription() {
      return this.desc;
    }
  }

  /**
   * Checks the flags in priority order: sdb wins over dg, and only when neither is set does a null
   * or empty group or space name give the single DatabaseProductType. If both names are set and
   * neither flag is, the returned set is empty. The LinkedHashSet keeps the types in the order
   * they are added.
   */
  protected Set<ProductType> loadProductTypes()
  {
    Set<ProductType> productTypes = new LinkedHashSet<ProductType>();
    if (this.isShardedDatabase.booleanValue())
    {
      productTypes.add(new PrimaryProductType());
      productTypes.add(new GISDBProductType());
      productTypes.add(new SIHASDBProductType());
      productTypes.add(new OGGDatabaseProductType());
    }
    else if (this.isDataGuard.booleanValue())
    {
      productTypes.add(new PrimaryProductType());
      productTypes.add(new StandbyProductType());
    }
    else if ((StringUtil.isNullOrEmpty(shardGroupName)) || (StringUtil.isNullOrEmpty(shardSpaceName)))
    {
      productTypes.add(new DatabaseProductType());
    }

    if (_log.isLoggable(java.util.logging.Level.INFO)) {
      _log.log(java.util.logging.Level.INFO, "Product types loaded...");
    }
    return productTypes;
  }

  /**
   * Does work only while no topology has been set, so a second call after success returns at once.
   * Order matters: the default product type flag, the parent load, the build, validation,
   * setTopology, the optional zip, the summary and finally file preparation.
   */
  public void loadTopology(OPatchAutoOptions options, CredentialManager credentialManager) throws OPatchAutoException
  {
    if (getTopology() == null)
    {
      // Must be set before buildTopology so the builder knows whether to add the default product
      // type.
      _topologyBuilder.setDefaultProductTypeRequired(isDefaultTopologyDisable(options));

      super.loadTopology(options, credentialManager);
      int status = 0;
      // Any exception from the builder, checked or not, is rewrapped as OPatchAutoException
      // carrying its message, so callers handle one failure type.
      try{
    	_topologyBuilder.buildTopology(credentialManager);
      } catch( Exception e ){
      	_log.throwing("Detailed Execption in execute steps : ",e.getMessage(),e);
      	throw new OPatchAutoException("Unable to Build Topology " + e.getMessage());
      }
      // Validation runs on the builder's topology before setTopology, so a failing check leaves
      // getTopology null and a later call goes through the whole build again.
      status = validateCredentials(options);
      if (status != 0)
      {
        // The status is the error code of the first failed validation, turned into a string and
        // used as the published message key.
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(status), new Object[0]));
      }
      setTopology(_topologyBuilder.getTopology());

      //Retrieve the patch id for the apply command: -id option, else create zip from the patch.
      String patchID = options.getOption("id").getValue();
      if (StringUtil.isNullOrEmpty(patchID))
      {
        if (_log.isLoggable(java.util.logging.Level.INFO)) {
          _log.log(java.util.logging.Level.INFO, "Creating zip from patch...");
        }
        String patchLocation = null;
        OPatchAutoOption patchLocObj = options.getOption("patch.location");
        patchLocation = patchLocObj.getValue();
        // When patch.location is blank, the patch base directory is zipped instead.
        if (StringUtil.isNullOrEmpty(patchLocation, true))
        {
          patchLocation = options.getOption("patch.base.directory").getValue();
        }
        createzipOnLocal(patchLocation, credentialManager);
      }

	  // The Boolean field is unboxed here; the configuration summary is both printed and stored
	  // for sharded runs only.
	  if(isShardedDatabase) {
		displayConfigSummary(options);
  	    storeSDBSummary(options);
	  }

      // Action and resumed runs skip file preparation.
      if( !(command.isAction() || command.isResumed())){
		produtHelper.prepareLocalAndRemoteFiles(options, credentialManager, _topologyBuilder ,command);
      }
    }
  }




  /**
   * Declares the ten options this product accepts; all apply to apply and rollback except ocmrf,
   * which is apply-only. A new set is built on each call, and its insertion order follows the add
   * calls below, not the declaration order.
   */
  public Set<OPatchAutoOption> getOptions()
  {
    OPatchAutoOption database = OPatchAutoOption.getCommandOption(DBProductParameterConstants.DATABASE_KEY.getValue(), "-database", "opatchauto.option.database.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption sdb = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SDB.getValue(), "-sdb", "opatchauto.option.sdb.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption dg = OPatchAutoOption.getCommandOption(DBProductParameterConstants.DG.getValue(), "-dg", "opatchauto.option.dg.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption shardGroup = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SHARD_GROUP.getValue(), "-shardgroup", "opatchauto.option.shardgroup.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption shardSpace = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SHARD_SPACE.getValue(), "-shardspace", "opatchauto.option.shardspace.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

	// The variable name differs from its key: this is the sid option, which validate falls back
	// from to the SID environment variable.
	OPatchAutoOption catalogDBName = OPatchAutoOption.getCommandOption(DBProductParameterConstants.SID.getValue(), "-sid", "opatchauto.option.sid.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption port = OPatchAutoOption.getCommandOption(DBProductParameterConstants.PORT.getValue(), "-port", "opatchauto.option.port.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption rolling = OPatchAutoOption.getCommandOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue(), "-rolling", "opatchauto.option.rolling.description", true, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

	OPatchAutoOption parentid = OPatchAutoOption.getCommandOption(DBProductParameterConstants.PARENTID.getValue(), "-parentid", "opatchauto.option.parentid.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply, OPatchAutoCommand.rollback });

    OPatchAutoOption ocmrf = OPatchAutoOption.getCommandOption(DBProductParameterConstants.OCMRF_KEY.getValue(), "-ocmrf", "opatchauto.option.ocmrf.description", false, false, new OPatchAutoCommand[] { OPatchAutoCommand.apply });

    Set<OPatchAutoOption> options = new LinkedHashSet<OPatchAutoOption>();

    options.add(database);
    options.add(dg);
    options.add(shardGroup);
    options.add(shardSpace);
    options.add(sdb);
	options.add(catalogDBName);
    options.add(port);
    options.add(rolling);
    options.add(ocmrf);
    options.add(parentid);

    return options;
  }

  /**
   * This product defines no option groups, so an empty set is returned.
   */
  public Set<OPatchAutoOptionGroup> getOptionGroups(OPatchAutoOptions options)
  {
    Set<OPatchAutoOptionGroup> optionGroups = new LinkedHashSet<OPatchAutoOptionGroup>();
    return optionGroups;
  }

  /**
   * Runs the post-topology validators with the shard flag always true. It returns 0 when every
   * check passes, otherwise only the first failure's error code, so later failures are not
   * surfaced.
   */
  private int validateCredentials(OPatchAutoOptions options)
    throws OPatchAutoException
  {
    int status = 0;

    ValidationParam params = new ValidationParam();

    params.set(ValidationParamKey.TOPOLOGY.ordinal(), _topologyBuilder.getTopology());
    params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.POST_TOPOLOGY);
    params.set(ValidationParamKey.GENERATE_STEP_OPTION.ordinal(), Boolean.valueOf(DBPatchingHelper.isGenerateStepCommand(options)));
    params.set(ValidationParamKey.SHARD.ordinal(), Boolean.valueOf(true));

    DBValidationController validationController = new DBValidationController();
    List<ValidationResult> failedValidations = validationController.invoke(params);

    if (!failedValidations.isEmpty()) {
      status = failedValidations.get(0).getFailureReason().getErrorCode();
    }
    return status;
  }

  /**
   * Returns the same two action classes whatever the command or options; as a HashSet their
   * iteration order is not defined.
   */
  public Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options)
  {
    Set<Class<? extends PatchAction>> actions = new HashSet<Class<? extends PatchAction>>();
    actions.add(com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.SDBPatchAction.class);
    actions.add(com.oracle.glcm.patch.auto.db.integration.controller.action.sdb.DGOGGPatchAction.class);

    if (_log.isLoggable(java.util.logging.Level.FINE)) {
      _log.log(java.util.logging.Level.FINE, "Actions loaded...");
    }
    return actions;
  }

  /**
   * A custom plan is left untouched; otherwise the default plan is picked from the mode flags. For
   * sdb, the OGG flag and the rolling option choose among four plans: sdb with OGG and
   * rolling=true gives sdb-ogg-rolling, while a missing rolling value parses as false and gives
   * the nonrolling variant.
   */
  public void updateOptions(OPatchAutoOptions options) throws OPatchAutoException
  {
	super.updateOptions(options);

    // The ocmrf value only triggers a warning on apply; it is not otherwise used here.
    if ((this.command.isApply())) {
      OPatchAutoOption ocmrf = options.getOption(DBProductParameterConstants.OCMRF_KEY.getValue());
      if (ocmrf.getValue() != null) {
        Reporting.report(OPatchAutoHelper.getLocalizedString("Ocmrf.warning.message", new Object[0]));
      }
    }
    OPatchAutoOption plan = options.getOption("patch.plan");
    if (!DBPatchingHelper.isCustomPlan(options)) {
      if (this.isShardedDatabase.booleanValue()) {
        OPatchAutoOption rolling = options.getOption(DBProductParameterConstants.ROLLING_MODE_KEY.getValue());
        boolean isRolling = Boolean.parseBoolean(rolling.getValue());
        if (this.isOgg.booleanValue()) {
            if (isRolling)
              plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getValue());
            else
              plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getValue());
          } else {
            if (isRolling)
              plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getValue());
            else {
              plan.setValue(SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getValue());
            }
          }
        } else if (this.isDataGuard.booleanValue()) {
        // dg without sdb always gets the single dg plan, whatever the rolling option says.
        plan.setValue(SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getValue());
      } else if ((StringUtil.isNullOrEmpty(shardGroupName)) || (StringUtil.isNullOrEmpty(shardSpaceName))) {
        // With no flag set but both names present, patch.plan keeps whatever value it already had.
        plan.setValue(SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getValue());
      }
    }
  }

  /**
   * Must run before loadTopology and updateOptions, since it creates the builder and sets the mode
   * flags those methods read.
   */
  public void initialize(OPatchAutoCommand command, OPatchAutoOptions options) throws OPatchAutoException
  {
    super.initialize(command, options);

    // Listing phases or plans returns before the builder exists and before any flag is read, so
    // getPatchPlans then sees the default false flags.
    boolean isDescriptionCommand = ((command.isLsPhases()) || (command.isLsPlans()));

    if (isDescriptionCommand)
    {
      return;
    }

    // The builder is created for action runs too, even though the setup below is skipped for them.
    _topologyBuilder = new SDBTopologyBuilder(command, options);

    if (!command.isAction())
    {
      // Points the home system property at the tool's own home, and setupEnvironment then reads it
      // back together with the inventory pointer location.
      System.setProperty("ORACLE_HOME", OPatchAutoHelper.getOPatchAutoHome());
      String invPtrLocStr = options.getOption("inventory.pointer.location").getValue();
      DBPatchingHelper.setupEnvironment(System.getProperty("ORACLE_HOME"), invPtrLocStr);

      // Boolean.parseBoolean returns false for null, so an absent sdb or dg value means false.
      this.isShardedDatabase = Boolean.valueOf(Boolean.parseBoolean(options.getOption(DBProductParameterConstants.SDB.getValue()).getValue()));
      this.isDataGuard = Boolean.valueOf(Boolean.parseBoolean(options.getOption(DBProductParameterConstants.DG.getValue()).getValue()));
      // Checking the value first keeps the names null, not overwritten, when the option has no
      // value.
      if (options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue() != null) {
        this.shardGroupName = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue()).getValue();
      }
      if (options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue() != null) {
        this.shardSpaceName = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue()).getValue();
      }

      String sessionID = options.getOption("session").getValue();
      // The summary creator is made only once. Its ID follows the same priority as the modes: sdb
      // gives sdb_patching, dg gives shard_patching, a missing group or space name also gives
      // shard_patching, and otherwise initialize is used.
      if (this._summaryCreator == null)
      {
        this._summaryCreator = new DBPatchingSummaryCreator();
        if (this.isShardedDatabase.booleanValue()) {
          this._summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.sdb_patching);
        } else if (this.isDataGuard.booleanValue()) {
          this._summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.shard_patching);
        } else if ((StringUtil.isNullOrEmpty(shardGroupName)) || (StringUtil.isNullOrEmpty(shardSpaceName))) {
          this._summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.shard_patching);
        } else {
          this._summaryCreator.initializePatchingSummary(command, sessionID, SummaryID.initialize);
        }
      }

      int status = 0;
      // Resumed runs skip product validation and go straight to creating the system instance.
      if (!command.isResumed()) {
        status = validate(options);
      }
      if (status != 0) {
        throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage(Integer.toString(status), new Object[0]));
      }

      // The system instance is read back from the PatchPlanner singleton, so createSystemInstance
      // has to run before isOgg is derived from it.
      _topologyBuilder.createSystemInstance();
      SystemInstance sysInst = PatchPlanner.getInstance().getSystemInstance();
      isOgg = Boolean.valueOf(PatchActionUtil.isOgg(sysInst));
      _log.finer(" OGG set as : " + isOgg);

      storeSessionFile(sessionID, options);
    }
  }

  /**
   * Two option checks return fixed codes before any validator runs: nonrolling=true gives 72062
   * and a log option not using its default gives 72070. Otherwise the gathered values go to the
   * product-initialisation validators, and the first failure's error code, or 0, is returned.
   */
  private int validate(OPatchAutoOptions options)
  {
    ValidationParam params = new ValidationParam();
    String catalogDbHost = null;
    String sid = null;
    String port = null;
    String walletFile = null;

    try
    {
      OPatchAutoOption nonrolling = options.getOption(DBProductParameterConstants.NONROLLING_MODE_KEY.getValue());
      if (Boolean.parseBoolean(nonrolling.getValue())) {
        return 72062;
      }

      OPatchAutoOption logOption = options.getOption(OPatchAutoOptions.LOG_KEY);

      if (!logOption.isUsingDefault()) {
        return 72070;
      }

      OPatchAutoOption sidOption = options.getOption(DBProductParameterConstants.SID.getValue());
      OPatchAutoOption portOption = options.getOption(DBProductParameterConstants.PORT.getValue());
      OPatchAutoOption hostOption = options.getOption("host");
      OPatchAutoOption walletOption = options.getOption("wallet");
      OPatchAutoOption sdbOption = options.getOption(DBProductParameterConstants.SDB.getValue());
      OPatchAutoOption dgOption = options.getOption(DBProductParameterConstants.DG.getValue());
      OPatchAutoOption shrdGrpOption = options.getOption(DBProductParameterConstants.SHARD_GROUP.getValue());
      OPatchAutoOption shrdSpcOption = options.getOption(DBProductParameterConstants.SHARD_SPACE.getValue());
      
      // The catalog host falls back to the local host when no host value is given.
      if (hostOption != null && hostOption.getValue() != null) {
    	catalogDbHost = hostOption.getValue();
      } else {
    	catalogDbHost = OPatchAutoHelper.getOPatchAutoHost();
      }
      
      if (null != catalogDbHost) {
        params.set(ValidationParamKey.CATALOG_DB_HOST.ordinal(), catalogDbHost);
      }

      // The SID falls back to the environment; if that is also unset, no SID parameter is passed.
      if (sidOption != null && sidOption.getValue() != null) {
    	  sid = sidOption.getValue();
      } else {
        sid =  System.getenv("ORACLE_SID");
      }
      if (null != sid) {
        params.set(ValidationParamKey.SID.ordinal(), sid);
      }

      // With no port value the string 1521 is used, so the null check below always sets the PORT
      // parameter.
      if(portOption != null && portOption.getValue() != null){
    	port = portOption.getValue();
      } else {
    	port = "1521";
      }
      if (null != port) {
        params.set(ValidationParamKey.PORT.ordinal(), port);
      }
      
	  if(walletOption != null && walletOption.getValue() != null){
    	walletFile = walletOption.getValue();
      }
      if (null != walletFile) {
        params.set(ValidationParamKey.WALLET_LOC.ordinal(), walletFile);       
      }
      
      // Only presence counts: any non-null value, even "false", sets the SDB_OPTION flag to true,
      // and the same holds for the dg, shard group and shard space flags below.
      if (null != sdbOption.getValue()) {
        params.set(ValidationParamKey.SDB_OPTION.ordinal(), Boolean.valueOf(true));
      } 
      if (null != dgOption.getValue()) {
        params.set(ValidationParamKey.DG_OPTION.ordinal(), Boolean.valueOf(true));
      }
      if (shrdGrpOption != null) {
        if (null != shrdGrpOption.getValue()) {
          params.set(ValidationParamKey.SHARD_GROUP.ordinal(), Boolean.valueOf(true));
        } 
      }
      if (shrdSpcOption != null) {
        if (null != shrdSpcOption.getValue()) {
          params.set(ValidationParamKey.SHARD_SPACE.ordinal(), Boolean.valueOf(true));
        }
      }
    }
    catch (OPatchAutoException e) {
    }

    // Also reached after an OPatchAutoException from an option lookup, in which case only the
    // parameters set before that lookup are validated.
    params.set(ValidationParamKey.VALIDATION_PHASE.ordinal(), ValidationPhase.PRODUCT_INITIALISATION);
    DBValidationController validationController = new DBValidationController();
    List<ValidationResult> failedValidations = validationController.invoke(params);

    int status = 0;

    if (!failedValidations.isEmpty()) {
      status = failedValidations.get(0).getFailureReason().getErrorCode();
    }
    return status;
  }

  /**
   * Uses the same mode priority as updateOptions, offering both rolling variants for sdb, so the
   * listed plans match the ones updateOptions can choose; with both names set and no flag, the set
   * is empty.
   */
  public Set<String> getPatchPlans()
  {
    Set<String> patchPlans = new LinkedHashSet<String>();

    if (this.isShardedDatabase.booleanValue()) {
      if (this.isOgg.booleanValue()) {
        patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getValue());
        patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getValue());
      } else {
        patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getValue());
        patchPlans.add(SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getValue());
      }
    } else if (this.isDataGuard.booleanValue())
      patchPlans.add(SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getValue());
    else if ((StringUtil.isNullOrEmpty(shardGroupName)) || (StringUtil.isNullOrEmpty(shardSpaceName))) {
      patchPlans.add(SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getValue());
    }

    return patchPlans;
  }

  /**
   * Maps a plan name to its localized description from the opatchauto bundle; any name not in
   * SDBPatchPlan, including null, is passed to the parent.
   */
  public String getPatchPlanDescription(String patchPlan)
  {

    if (SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getValue().equals(patchPlan))
      return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SDB_DG_NONROLLING.getDescription());
    if (SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getValue().equals(patchPlan))
      return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SDB_DG_ROLLING.getDescription());
    if (SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getValue().equals(patchPlan))
      return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_DG_DEFAULT.getDescription());
    if (SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getValue().equals(patchPlan))
      return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SDB_OGG_NONROLLING.getDescription());
    if (SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getValue().equals(patchPlan))
      return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SDB_OGG_ROLLING.getDescription());
    if (SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getValue().equals(patchPlan)) {
      return ResourceBundleManager.getString("opatchauto", SDBPatchPlan.PATCH_PLAN_SHARDOPTION_DEFAULT.getDescription());
    }
    return super.getPatchPlanDescription(patchPlan);
  }

    /**
     * Always runs the parent first, then the summary, verification on failure, cleanup of remote
     * files on success, reporting, and finally the teardown of shared state.
     */
    public void closeSession(OPatchAutoCommand command, boolean isSuccessful)
    {
        super.closeSession(command, isSuccessful);

        if (getDBPatchingSummaryCreator(command) != null) {
            this._summaryCreator.generateSummary(command);
        }
        // Only non-action runs that failed verify patching; the third argument tells
        // verifyPatching whether this was a sharded run.
        if (!command.isAction()&&!isSuccessful){
			if(this.isShardedDatabase) {
	        	ProductSupportHelper.verifyPatching(_topologyBuilder, this._summaryCreator, true, this.isOgg);
			}else{
				ProductSupportHelper.verifyPatching(_topologyBuilder, this._summaryCreator, false, this.isOgg);
			}
    	}
		
		// A successful sharded run updates the parent session info file, and any successful run
		// deletes the remote files prepared in loadTopology.
		if(isSuccessful){			
        	if(this.isShardedDatabase) {
				ProductSupportHelper.updateParentSessionInfoFile();   		
			}
        	produtHelper.deleteRemoteFiles();
	    }

        // Sharded runs always report the session log location, and report the success message only
        // when the run succeeded.
        if (isShardedDatabase) {
	        LogFactory logFactory = LogFactory.getFactory();
	        Reporting.report(OPatchAutoHelper.getLocalizedString("Sharded.db.session.log.file", new Object[]{logFactory.getRootDestination().getDestName()}));
	        
	        if(isSuccessful){
				Reporting.report(OPatchAutoHelper.getLocalizedString(
				"PatchAction.opatchauto.successful.message", new Object[0]));
	        }        	       	
        }

        // Uses the same test as the dg and missing-name modes; action runs never move the summary
        // file.
        if ((this.isDataGuard.booleanValue()) || ((StringUtil.isNullOrEmpty(shardGroupName)) || (StringUtil.isNullOrEmpty(shardSpaceName))))
        {
            if (!command.isAction())
                ProductSupportHelper.changeSummaryFileDest();
        }
		ProductSupportHelper.changeLogFolderPermission();

        // After this the builder and command are gone, so initialize must run again before any
        // method that uses them, such as loadTopology or getConfigContent.
        PatchPlanner.getInstance().cleanup();
        _topologyBuilder = null;
        this.command = null;
    }

	/**
	 * Zips the patch from the tool's home, passing the owner of oraInst.loc in that home and the
	 * password of the credential stored for the local short host name. For example,
	 * hostA.dept.corp is looked up as hostA; with no credential manager or no matching credential
	 * the password stays null.
	 */
	public void createzipOnLocal( String patchLocation, CredentialManager credentialManager ) throws OPatchAutoException{
		String homeForZipCreation = OPatchAutoHelper.getOPatchAutoHome();
		PatchZipConstructor patchZipConstructor =  new PatchZipConstructor();
		_log.info("Home For Zip Creation : " + homeForZipCreation);
		byte[] password = null;
		String ohOwner = OUIDriver.checkFileOwner( new java.io.File(homeForZipCreation,"oraInst.loc") );
		if(credentialManager!= null){
		    String currentHostName = OPatchAutoHelper.getOPatchAutoHost();
			if (currentHostName != null && currentHostName.indexOf(".") != -1) {
			  currentHostName = currentHostName.substring(0, currentHostName.indexOf("."));
			}
			com.oracle.glcm.patch.auto.credential.Credential credential = credentialManager.getCredential(currentHostName);
			if(credential!=null){
			password = OPatchAutoHelper.toBytes(credential.getPassword());
			}
		}
		patchZipConstructor.createZip(patchLocation, homeForZipCreation, ohOwner, password );
	}


  /**
   * This product reports an empty string as its ID.
   */
  public String getId()
  {
    return "";
  }
  public List<String> loadUnSupportedOptions() { return UNSUPPORTED_OPTIONS; } 
  /**
   * Adds six option keys to the inherited UNVISIBLE_OPTIONS list on every call and returns that
   * same list, not a copy.
   */
  public List<String> loadUnVisibleOptions() {
    
	UNVISIBLE_OPTIONS.add(DBProductParameterConstants.DG.getValue());
	UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SHARD_GROUP.getValue());
	UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SHARD_SPACE.getValue());
	UNVISIBLE_OPTIONS.add(DBProductParameterConstants.PORT.getValue());
	UNVISIBLE_OPTIONS.add(DBProductParameterConstants.SID.getValue());
	UNVISIBLE_OPTIONS.add(DBProductParameterConstants.PARENTID.getValue());
	
	return UNVISIBLE_OPTIONS;
  }

  /**
   * Stores the same lines that displayConfigSummary prints, under the sdb_patching summary ID at
   * index 0.
   */
  private void storeSDBSummary(OPatchAutoOptions options) throws OPatchAutoException{

    List<String> summaryList = getConfigContent(options);
    this._summaryCreator.storeConfigSummary(0 ,SummaryID.sdb_patching, summaryList);
  }

  /**
   * Joins the lines into one string, each followed by a newline, and reports it as a single
   * message.
   */
  private void displayConfigSummary(OPatchAutoOptions options) throws OPatchAutoException{

    List<String> summaryList = getConfigContent(options);
    String args = "";
    for(String summary : summaryList){
		args += summary;
		args+="\n";
    }
    Reporting.report(args);
  }

  /**
   * Builds the configuration report: a header, the operation name, and one tab-indented line for
   * each option that is in the sdb option list and has a non-empty value. Four keys get readable
   * labels and the others show as key : value, followed by a topology section when a system
   * instance exists. command must still be set, so this cannot run after closeSession.
   */
  private List<String> getConfigContent(OPatchAutoOptions options) throws OPatchAutoException{
    String argsStr;
    List<String> allSDBOptions = PrintHelp.getAllSDBOptions();
    List<String> summaryList = new ArrayList<String>();
    summaryList.add("\nOptions used in the current patching session:");

    summaryList.add("\toperation : "+this.command.name());

    for (OPatchAutoOption option : options.getAllOptions()){
	  argsStr = "";
	  if(allSDBOptions.contains(option.getKey()) && null != option.getValue() && option.getValue().length() > 0){

        if(option.getKey().equalsIgnoreCase("patch.location"))
			argsStr = "\tpatch location : "+option.getValue();    
	    else if(option.getKey().equalsIgnoreCase("patch.base.directory"))
			argsStr = "\tpatch directory : "+option.getValue();
	    else if(option.getKey().equalsIgnoreCase("id"))
			argsStr = "\tpatch ID : "+option.getValue();
	    else if(option.getKey().equalsIgnoreCase(OPatchAutoOptions.LOG_LEVEL_KEY))
			argsStr = "\tlog level : "+option.getValue();
	    else
			argsStr = "\t"+option.getKey() + " : " + option.getValue();
            summaryList.add(argsStr);
	    }
    }
    
    // This local isOgg hides the field and is derived again from the current system instance.
    SystemInstance sysInst = PatchPlanner.getInstance().getSystemInstance();
    boolean isOgg = PatchActionUtil.isOgg(sysInst);
    String shardingType = PatchActionUtil.getShardingType(sysInst);

	if (null != sysInst) {
      summaryList.add("\nSharded Database Configuration");
      summaryList.add("------------------------------");
      // For OGG, databases are grouped by shard group unless the sharding type is user-defined, in
      // which case they are grouped by shard space.
      if(isOgg){
		if(!shardingType.equalsIgnoreCase("user-defined")){
			List<ShardGroup> shardGroups = sysInst.getTargetsOfType(ShardGroup.class);
			for (ShardGroup shardGroup : shardGroups){
				summaryList.add("\nOracle Golden Gate databases in Shard Group " + shardGroup.getShardGroupName() + " : ");
			  	String sb = new String();
			  	String abtShrdGrpName;
			  	// A database is listed only when its own shard group name matches the group's
			  	// name, ignoring case.
			  	for (AbstractBaseTarget abt : shardGroup.getDatabases()){
					abtShrdGrpName = getAbtShardGrpOrSpcName(abt, "shardgroup");
					if(abtShrdGrpName!=null && abtShrdGrpName.equalsIgnoreCase(shardGroup.getShardGroupName())){
						sb += abt.getName() + " ("+getDBType(abt)+")" + " on host " + abt.getHostName() + ", ";
					}
			  	}if(!StringUtil.isNullOrEmpty(sb)){
				  		sb = sb.trim();
				  		if(sb.endsWith(",")){
				  			sb = sb.substring(0,sb.length()-1);
						}
						summaryList.add("\t" + sb);
				  }
			  }
		}
		else{		
			List<ShardSpace> shardSpaces = sysInst.getTargetsOfType(ShardSpace.class);
			for (ShardSpace shardSpace : shardSpaces){
				summaryList.add("\nOracle Golden Gate databases in Shard Space " + shardSpace.getShardSpaceName() + " : ");
			  	String sb = new String();
			  	String abtShrdSpcName;
			  	for (AbstractBaseTarget abt : shardSpace.getDatabases()){
					abtShrdSpcName = getAbtShardGrpOrSpcName(abt, "shardspace");
			  		if(abtShrdSpcName!=null && abtShrdSpcName.equalsIgnoreCase(shardSpace.getShardSpaceName())){
			  			sb += abt.getName() + " ("+getDBType(abt)+")" + " on host " + abt.getHostName() + ", ";
			  		}
			  	}
			  	if(!StringUtil.isNullOrEmpty(sb)){
			  		sb = sb.trim();
			  		if(sb.endsWith(",")){
			  			sb = sb.substring(0,sb.length()-1);
					}
			  	}
			  	// Unlike the shard group branch, this line is added even when no database matched,
			  	// giving a bare tab under the heading.
			  	summaryList.add("\t" + sb);
			}
		}
      }
      else{
	     // Without OGG, each DataGuard target gives one block headed by the DR-set number from its
	     // primary's shard property.
	     List<DataGuard> dataguards = sysInst.getTargetsOfType(DataGuard.class);
	     for (DataGuard dataGuard : dataguards){
             String dbname = ""; 
             int drsetNumber = 0;
             String hostname = "";
			 String dbtype = "";
             // A primary that is neither SIDatabase nor RACDatabase keeps the empty name, host and
             // type and DR-set number 0.
             if(dataGuard.getPrimary() instanceof SIDatabase){
   				   SIDatabase sidb = (SIDatabase)dataGuard.getPrimary();
				   				   dbname = sidb.getName();
				   drsetNumber = sidb.getShardProperty().getDrsetNumber();
				   hostname = sidb.getHostName();
				   dbtype = getDBType(sidb);
				}
			else if(dataGuard.getPrimary() instanceof RACDatabase){
				   RACDatabase racdb =(RACDatabase)dataGuard.getPrimary(); 
				   dbname = racdb.getName();
				   drsetNumber = racdb.getShardProperty().getDrsetNumber();
				   hostname = racdb.getHostName();
				   dbtype = getDBType(racdb);
			}	
		    summaryList.add("\nOracle Data Guard with DR-set number "
                             + drsetNumber + " : ");
            summaryList.add("\tPrimary database : "
			                             + dbname + "("+dbtype+")"
                                         + " on host " 
                                                  + hostname );
            
            String sb = new String();
            for (AbstractBaseTarget abt : 
                 dataGuard.getStandbyDatabases()){
               // Standby entries use the same "name (type) on host h, " format, stripped of the
               // final comma below.
               sb+= abt.getName() + " ("+getDBType(abt)+")" + " on host " + abt.getHostName() + ", ";
             }
            if(!StringUtil.isNullOrEmpty(sb)){
			  		sb = sb.trim();
			  		if(sb.endsWith(",")){
			  			sb = sb.substring(0,sb.length()-1);
					}
			}
             summaryList.add("\tStandby database(s) : " + sb);
	     }
     }
	}
	return summaryList;
  }

  /**
   * Maps the shard property's database type, ignoring case: ADMIN_RAC and POLICY_RAC give RAC DB,
   * NON_RAC gives Standalone DB and SIHA gives SIHA DB. Any other value, an empty value, or a
   * target that is neither SIDatabase nor RACDatabase gives the default label.
   */
  private String getDBType(AbstractBaseTarget abt){
	String dbType = "Unknown DB type";
	
	String catalogDBType = null;
	
	if(abt instanceof SIDatabase){
      SIDatabase sidb = (SIDatabase)abt;
	  catalogDBType = sidb.getShardProperty().getDbType();
	}
	else if (abt instanceof RACDatabase){
      RACDatabase racdb =(RACDatabase)abt; 
	  catalogDBType = racdb.getShardProperty().getDbType();
	}
		
	if(!StringUtil.isNullOrEmpty(catalogDBType)){
		if(catalogDBType.equalsIgnoreCase("ADMIN_RAC") || catalogDBType.equalsIgnoreCase("POLICY_RAC"))
			dbType = "RAC DB";
		else if(catalogDBType.equalsIgnoreCase("NON_RAC"))
			dbType = "Standalone DB";
		else if (catalogDBType.equalsIgnoreCase("SIHA"))
			dbType = "SIHA DB";
	}
	return dbType;
  }
  
  /**
   * Any value other than "shardgroup" selects the shard space name. For a target that is neither
   * SIDatabase nor RACDatabase, the name is read from a freshly constructed ShardProperty.
   */
  private String getAbtShardGrpOrSpcName(AbstractBaseTarget abt, String value){
    String name = null;
	ShardProperty shardProperty = new ShardProperty();
	if(abt instanceof SIDatabase){
      SIDatabase sidb = (SIDatabase)abt;
	  shardProperty = sidb.getShardProperty();
	}
	else if (abt instanceof RACDatabase){
      RACDatabase racdb =(RACDatabase)abt; 
	  shardProperty = racdb.getShardProperty();
	}
	if(value.equals("shardgroup"))
		name = shardProperty.getShardGroupName();
	else
		name = shardProperty.getShardSpaceName();
	return name;
  }
}
