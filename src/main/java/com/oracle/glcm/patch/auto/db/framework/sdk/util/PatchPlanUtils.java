/*
 * Static helpers that render an automation's properties as one line of text and normalize path
 * strings. One rewrites a path with the platform separator, and the other strips trailing
 * separators so two paths can be compared as text.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.util;

import com.oracle.glcm.patch.auto.db.framework.sdk.exec.api.ExecutionPlan;

import java.io.File;

import oracle.opatch.system.db.automation.jaxb.Automation;

public class PatchPlanUtils
{
  public static String getAutomationInfo(Automation auto)
  {
    StringBuilder str = new StringBuilder();

    str.append("Automation Properties: ").append(auto.getDeploymentType()).append(", ").append(auto.getDeploymentSubType()).append(", ").append(auto.getOperation()).append(", ").append(auto.getStrategy());

    return str.toString();
  }

  public static String getExecutionPlanInfo(ExecutionPlan plan)
  {
    StringBuilder str = new StringBuilder();

    str.append(getAutomationInfo(plan.getAutomation()));

    return str.toString();
  }

  /**
   * Turns both slash kinds into File.separator, skips "." segments and adds no separator after the
   * last segment. On Unix, a\./b becomes a/b, and a leading slash survives as an empty first
   * segment; null or empty input gives an empty string.
   */
  public static String getPlatformDependentPath(String path)
  {
    String tmp = "";

    if ((path == null) || (path.equals("")))
      return "";

    path = path.replace('\\', '/');

    String[] splittedStr = path.split("/");
    String separator = File.separator;

    if (splittedStr == null)
      throw new RuntimeException("Internal Error: OPlanUtils::getPlatformDependentPath(): Input String is invalid");

    for (int i = 0; i < splittedStr.length; i++) {
      if (splittedStr[i].equals("."))
      {
        continue;
      }

      if (i == splittedStr.length - 1)
      {
        separator = "";
      }

      tmp = tmp + splittedStr[i] + separator;
    }

    return tmp;
  }

  /**
   * Trims whitespace first, then strips every trailing separator, so /x/y// becomes /x/y on Unix.
   */
  public static String removeFileSeperatorAtEnd(String source) {
    String tmpS = source;
    tmpS = tmpS.trim();

    while (tmpS.endsWith(File.separator)) {
      tmpS = tmpS.substring(0, tmpS.length() - 1);
    }
    source = tmpS;
    return source;
  }
}
