package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

import com.oracle.glcm.patch.auto.db.framework.core.patch.impl.PatchPackageFactoryImpl;
import com.oracle.glcm.patch.auto.db.framework.sdk.intg.PatchPlanIntgFactory;
import com.oracle.glcm.patch.auto.db.framework.sdk.patchplanner.PatchPlanner;

import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipInputStream;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Abstract entry point for building PatchPackage instances from directories, zip or tgz streams,
 * and bundle streams. Callers obtain the implementation through getInstance.
 */
public abstract class PatchPackageFactory {
  /**
   * Prepares the patch package instance from given patch directory, which contains unzipped copy 
   * of patch directories
   * @param patchDir patch directory
   * @return {@link PatchPackage} instance
   * @throws PatchPackageException
   */
  public abstract PatchPackage getPatchPackageFromDir(File patchDir) throws PatchPackageException;

  /**
   * Prepares PatchPackage instance from the given zip stream and patch location 
   * @param cis zip stream
   *  
   * @param patchStageLocation patch location where the files will be unzipped
   * @return {@link PatchPackage} instance
   * @throws PatchPackageException
   */
  @Deprecated
  public abstract PatchPackage getPatchPackageFromZip(ZipInputStream cis, String patchStageLocation) throws PatchPackageException;

  /**
   * Same inputs as the deprecated overload, plus a patch number, as in getPatchPackageFromTGZ.
   */
  public abstract PatchPackage getPatchPackageFromZip(ZipInputStream cis, String patchStageLocation, String patchNumTobeExtracted) throws PatchPackageException;

  /**
   * Prepares PatchPackage instance from the input tgz stream
   * @param patchStream patch tgz stream,for extracting individual entries
   * @param patchNumTobeExtracted when , not NULL,only entries beginning with this patch number shall be extracted.
   * When NULL all the entries shall be extracted
   * @return patch package instance prepared
   * @throws PatchPackageException
   */
  public abstract PatchPackage getPatchPackageFromTGZ(TarArchiveInputStream patchStream, String patchStageLocation
	        , final String patchNumTobeExtracted) throws PatchPackageException;


  /**
   * Returns patch bundle instance by doing necessary patchstream operations for given patchbundle input stream
   * @param patchBundleStream
   * @param patchStageLocation this location is where the patch bundle should be extracted
   * @return patchbundle object from instance
   * @throws PatchPackageException 
   */
  public abstract PatchPackage getPatchBundleFromBundleStream(InputStream patchBundleStream, String patchStageLocation) throws PatchPackageException;

  /**
   * Returns an empty instance/impl of {@link PatchPackagesBag}
   * @return empty {@link PatchPackagesBag}
   */
  public abstract PatchPackagesBag getPatchPackageBagInstance();
  
  public abstract PatchPackage getPatchPackage(String patchNumber, String patchLocation, List<String> applicableTargets, boolean setExtractDir) throws PatchPackageException;

  /**
   * Returns {@link PatchPackageFactory} instance  
   * @return PatchPackageFactory instance
   */
  public static PatchPackageFactory getInstance(PatchPlanIntgFactory oplanIntgFactory) {
    // Registers the integration factory on the shared PatchPlanner before the package factory is
    // created. Each call replaces the registered factory, so the most recent caller's factory is
    // the one the planner sees.
    PatchPlanner.getInstance().setDBPlanInstgFactory(oplanIntgFactory);
    // Every call returns a new instance. Nothing is cached here.
    return new PatchPackageFactoryImpl();
  }
}
