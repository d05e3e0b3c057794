/*
 * Accepts only directories, so listFiles with this filter leaves out regular files.
 */
package com.oracle.glcm.patch.auto.db.product.patch;

import java.io.File;
import java.io.FileFilter;

public class FilterPatchDirectories implements FileFilter
{

  @Override
  public boolean accept(File pathname)
  {
    return pathname.isDirectory();
  }

}
