package com.oracle.glcm.patch.auto.db.integration.model.productsupport;

/**
 * Keys of the DB plug-in's options (named after their command-line words),
 * option groups, patch action container parameters and system properties.
 */

public enum DBProductParameterConstants {

    // options of DBBaseProductSupport
    REMOTE_KEY("remote"),
    NONROLLING_MODE_KEY("nonrolling"),
    GENERATE_STEPS_KEY("generatesteps"),
    SYSTEM_SNAPSHOT_FILE_PATH_KEY("systemsnapshotfilepath"),
    NORESTART_KEY("norestart"),
    DATABASE_KEY("database"),
    OCMRF_KEY("ocmrf"),
    SIDB_ONLY("sidbonly"),

    // options of SDBProductSupport
    SDB("sdb"),
    DG("dg"),
    SHARD_GROUP("shardgroup"),
    SHARD_SPACE("shardspace"),
    SID("sid"),
    PORT("port"),
    ROLLING_MODE_KEY("rolling"),
    PARENTID("parentid"),

    // option groups
    OH_DATABASE_GROUP_KEY("oh.database.group"),
    NORESTART_REMOTE_GROUP_KEY("norestart.remote.group"),

    // patch action container parameters
    PATCH_WITH_FILES_FROM_LOC("patch.with.files.from.location"),
    GRID_HOME("grid.home"),
    SKIP_GRID_HOME("skip.grid.home"),
    STEPS_GENERATED_KEY("steps.generated"),

    // container parameter and system property; PatchZipConstructor sets the
    // system property "patch.zip.location"
    PATCH_ZIP_FILE_LOC("patch.zip.location");

  private String value;

  DBProductParameterConstants(String value) {
      this.value = value;
  }

  public String getValue() {
      return this.value;
  }

}
