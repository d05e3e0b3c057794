/*
 * Tests the patch package factory obtained for the DB integration factory. It should read a zipped
 * bundle folder into a PatchBundle with one singleton sub-patch, and it should reject folders that
 * do not validate. Every test writes its files under a fresh temporary folder. setUp resets the
 * planner with a log folder there before the factory is created.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.Fixtures;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchPackageFactory;
import com.oracle.glcm.patch.auto.db.product.intg.DBPatchPlanIntgFactory;

import dbmodel.patchmodel.GenericPatch;
import dbmodel.patchmodel.OPatchSingleton;
import dbmodel.patchmodel.PatchBundle;
import dbmodel.patchmodel.PatchPackage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading a patch as the plug-in does: PatchPackageFactory.getInstance(DB factory), from a zip (the jobs read the
 * patch folder), and patches that do not validate.
 */
public class PatchPackageFactoryImplTest {

  /**
   * Bundle descriptor with one entity, located at 29999991, that targets crs and then rac.
   * readsBundleFromZip expects those two types in that order as the sub-patch's applicable
   * targets, and expects this exact string back from getBundleXml.
   */
  private static final String BUNDLE_XML = "<bundle type=\"GIRU\">\n"
      + "  <entities>\n"
      + "    <entity location=\"29999991\"><target type=\"crs\"/><target type=\"rac\"/></entity>\n"
      + "  </entities>\n"
      + "</bundle>\n";

  /**
   * Inventory of the sub-patch, with the same number as the bundle entity. The two false flags are
   * what the test expects as FALSE from getRollingPatch and getSqlPatch.
   */
  private static final String INVENTORY_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<oneoff_inventory>\n"
      + "  <patch_id number=\"29999991\"/>\n"
      + "  <unique_patch_id>25405995</unique_patch_id>\n"
      + "  <online_rac_installable>false</online_rac_installable>\n"
      + "  <sql_patch>false</sql_patch>\n"
      + "  <os_platforms><platform name=\"Linux x86-64\" id=\"226\"/></os_platforms>\n"
      + "</oneoff_inventory>\n";

  /**
   * JUnit gives each test its own folder, so files written by one test never reach the other.
   */
  @TempDir
  File tmp;
  private PatchPackageFactory factory;

  @BeforeEach
  public void setUp() throws Exception {
    // Resets the planner, putting its log under tmp, before the factory is bound to a new DB
    // integration factory.
    Fixtures.freshPlanner(new File(tmp, "log"));
    factory = PatchPackageFactory.getInstance(new DBPatchPlanIntgFactory());
  }

  @Test
  public void readsBundleFromZip() throws Exception {
    // a bundle 30000000 with one sub-patch 29999991 for crs and rac homes
    File bundle = new File(tmp, "30000000");
    Fixtures.write(new File(bundle, "bundle.xml"), BUNDLE_XML);
    Fixtures.write(new File(bundle, "29999991/etc/config/inventory.xml"), INVENTORY_XML);
    Fixtures.write(new File(bundle, "29999991/etc/config/actions.xml"), "<oneoff_actions/>\n");
    File zip = new File(tmp, "30000000.zip");
    // Entry names are paths relative to tmp, starting with the bundle folder, so each name is also
    // where its bytes are read from. The directory entry ends in / and gets no data.
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    for (String name : new String[] {"30000000/", "30000000/bundle.xml", "30000000/29999991/etc/config/inventory.xml",
        "30000000/29999991/etc/config/actions.xml"}) {
      out.putNextEntry(new ZipEntry(name));
      if (!name.endsWith("/")) {
        out.write(Files.readAllBytes(new File(tmp, name).toPath()));
      }
      out.closeEntry();
    }
    out.close();

    // The stream is closed in finally even if reading the zip throws. The stage path passed here,
    // not the zip's own location, becomes the bundle's location and the parent of its sub-patch
    // location.
    ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
    PatchPackage p;
    try {
      p = factory.getPatchPackageFromZip(in, "/stage/30000000", "30000000");
    } finally {
      in.close();
    }

    assertTrue(p instanceof PatchBundle, "a bundle: " + p);
    assertEquals(1, ((PatchBundle) p).getSubPatches().size());
    GenericPatch sub = ((PatchBundle) p).getSubPatches().get(0);
    assertTrue(sub instanceof OPatchSingleton, "sub-patch is a singleton: " + sub);
    assertEquals("29999991", sub.getPatchID());
    assertEquals(Arrays.asList("crs", "rac"), sub.getApplicableTargets());
    assertEquals(Boolean.FALSE, sub.getRollingPatch());
    assertEquals(Boolean.FALSE, ((OPatchSingleton) sub).getSqlPatch());
    // Sub-patch location is the bundle stage path plus the entity location: /stage/30000000 +
    // /29999991.
    assertEquals("/stage/30000000/29999991", sub.getPatchLocation());
    assertEquals("/stage/30000000", p.getPatchLocation());
    assertEquals("30000000", p.getPatchID());
    assertEquals(BUNDLE_XML, ((PatchBundle) p).getBundleXml());
  }

  @Test
  public void rejectsPatchesThatDoNotValidate() throws Exception {
    // neither bundle.xml nor etc/config/inventory.xml
    File notAPatch = new File(tmp, "notapatch");
    Fixtures.write(new File(notAPatch, "README.txt"), "hello\n");
    // A folder holding only README.txt must fail with PatchPackageException rather than yield an
    // empty package.
    assertThrows(PatchPackageException.class, () -> factory.getPatchPackageFromDir(notAPatch));

    // bundle.xml naming a sub-patch that is not there
    File bundle = new File(tmp, "30000001");
    Fixtures.write(new File(bundle, "bundle.xml"), BUNDLE_XML);
    // Only bundle.xml is present here, so the entity folder 29999991 is missing. The message must
    // name that ID so the absent sub-patch can be found.
    PatchPackageException e = assertThrows(PatchPackageException.class, () -> factory.getPatchPackageFromDir(bundle));
    assertTrue(e.getMessage().contains("29999991"), e.getMessage());
  }
}
