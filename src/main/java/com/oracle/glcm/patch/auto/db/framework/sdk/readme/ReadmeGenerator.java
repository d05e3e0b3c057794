/*
 * Contract for writers that append execution steps to readme files and return the files written.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.readme;

import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionStep;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface ReadmeGenerator
{
    public List<File> logStepsInReadme(List<ExecutionStep> steps) throws IOException;
}
