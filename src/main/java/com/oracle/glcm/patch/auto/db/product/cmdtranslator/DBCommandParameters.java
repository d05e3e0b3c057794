/*
 * Holds the literal strings that DB commands use: command-line flags, percent-delimited
 * placeholders and property names, each returned unchanged by getValue.
 */
package com.oracle.glcm.patch.auto.db.product.cmdtranslator;

public enum DBCommandParameters {

    ROLLBACK("-rollback"),
    DETAILS("-details"),
    GLOBAL_ROOT_USER("%Global.RootUser%"),
    PREPATCH("-prepatch"),
    UNLOCK("-unlock"),
    POSTPATCH("-postpatch"),
    PATCH("-patch"),
    SYSDBA("sysdba"),
    DV_OWNER("%DV_OWNER_USER%"),
    CHECKCOMPONENT("CheckComponents"),
    CHECKCONFLICT("CheckConflictAgainstOH"),
    PREREQNAME("PrereqName"),
    MANUAL("manual"),
    DBHOME("-dbhome"),
    PREREQ("-prereq"),
    NORESTART("-norestart"),
    NONROLLING("-nonrolling"),
    DO_NOT_SKIP("do_not_skip"),
    TEMP_PATCH_LOC("TEMP_PATCH_LOC"),
    REPORT("-report"),
    OCMFIlEPATH("ocmfilepath"),
    OCMRF("-ocmrf"),
    /**
     * The trailing comma before the semicolon is legal Java and adds no constant.
     */
    ROOT_CRS_PL_PATH("ROOT_CRS_PL_PATH"),;

    DBCommandParameters(String string) {
        parameter = string;
    }

    /**
     * Assigned once, by the constructor.
     */
    private String parameter;

    public String getValue() {
        return parameter;
    }
}
