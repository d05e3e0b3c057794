package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

/**
 * Highlighting markers placed around highlighted readme text; empty for plain text.
 */

public class ReadmeDecorator
{
    /**
     * Both markers are passed as MessageFormat arguments {0} and {1}; empty strings leave plain
     * text.
     */
    public String startHighlight()
    {
        return "";
    }

    public String endHighlight()
    {
        return "";
    }
}
