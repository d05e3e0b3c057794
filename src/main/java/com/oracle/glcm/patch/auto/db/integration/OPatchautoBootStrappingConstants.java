package com.oracle.glcm.patch.auto.db.integration;

/**
 * Process status codes: 0 is success. Failures run 231–246, grouped by patch path reader, version
 * reader and topology creator. Each value identifies one failure, so a new code needs an unused
 * number.
 */
public final class OPatchautoBootStrappingConstants {
  public static final int SUCCESS = 0;

  //OPatchautoBootStrappingConstants for resolving patch path

  //Patch Location Container file not found
  public static final int PATCH_PATH_READER_CONTAINER_FILE_NOT_EXIT = 231;

  //Patch Location does not have valid patch
  public static final int PATCH_LOCATION_NOT_FOUND = 232;
  //Patch location container strings in file are invalid
  public static final int PATCH_PATH_READER_CONTAINER_READ_ERR  = 233;
  //Patch path reader file IO Exception
  public static final int PATCH_PATH_READER_FILE_IO_EXCEPTION = 234;
  //Patch path reader invalid arg
  public static final int PATCH_PATH_READER_NO_CMD_ARG = 235;
  //Multiple patch metadata xml files found in patch location container
  public static final int PATCH_PATH_READER_MULTIPLE_BUNDL_XML = 236;

  //OPatchautoBootStrappingConstants for resolving version

  //Patch version reader file path null
  public static final int PATCH_VER_READER_FILE_PATH_NULL = 237;
  //Patch version reader invalid arg
  public static final int PATCH_VER_READER_NO_CMD_ARG = 238;
  //SAX XML Read Exception
  public static final int PATCH_VER_READER_SAX_EXCEPTION = 239;
  //Patch version reader file IO Exception
  public static final int PATCH_VER_READER_FILE_IO_EXCEPTION = 240;
  //General Exception happened in the
  //patch version reader
  public static final int PATCH_VER_READER_EXCEPTION = 241;

  // Unable to parse the config file
  public static final int PATCH_VER_READER_PARSE_CONFIG_EXCEPTION = 242;

  // OPatchautoBootStrappingConstants for topology creator
  public static final int TOPOLOGY_CREATOR_VALIDATION_FAIL = 243;
  /**
   * Topology creator codes continue from 243.
   */
  public static final int TOPOLOGY_CREATOR_CONFIG_FILE_NOT_FOUND = 244;
  public static final int TOPOLOGY_CREATOR_CONFIG_CREATION_FAILED = 245;
  public static final int TOPOLOGY_CREATOR_DB_TO_OH_FAILED = 246;
}
