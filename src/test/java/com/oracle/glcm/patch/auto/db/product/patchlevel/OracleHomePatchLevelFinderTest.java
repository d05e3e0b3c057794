package com.oracle.glcm.patch.auto.db.product.patchlevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.glcm.patch.auto.db.ChildJvm;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OracleHomePatchLevelFinderTest {

  @TempDir
  Path dir;

  @Test
  void writesThePatchLevelOfEachHome() throws Exception {
    Path m = ChildJvm.machine(dir.resolve("m"));
    Path patch = ChildJvm.patch(dir.resolve("patches"));
    // 30000001 and 30000002 installed in the database home, as the stand-in opatch installs them
    for (String id : new String[] {"30000001", "30000002"}) {
      Path config = Files.createDirectories(m.resolve("dbhome_1/inventory/oneoffs/" + id + "/etc/config"));
      Files.copy(patch.resolve(id + "/etc/config/inventory.xml"), config.resolve("inventory.xml"));
    }
    Path obj = m.resolve("grid/cfgtoollogs/opatchautodb/homePatchLevel.obj");
    ChildJvm r = ChildJvm.run(Collections.<String>emptyList(), OracleHomePatchLevelFinder.class,
        "-OHLIST=" + m.resolve("grid") + "," + m.resolve("dbhome_1"), "-OBJECTLOC=" + obj,
        "-INVPTRLOC=" + m.resolve("oraInst.loc"));
    assertEquals(0, r.exitCode, r.out);

    ObjectInputStream in = new ObjectInputStream(new FileInputStream(obj.toFile()));
    OracleHomePatchLevel level = (OracleHomePatchLevel) in.readObject();
    in.close();
    assertTrue(level.getOracleHomePatchLevel().get(m.resolve("grid").toString()).isEmpty());
    List<String> db = new ArrayList<String>();
    for (OPatchPatchInfo p : level.getOracleHomePatchLevel().get(m.resolve("dbhome_1").toString())) {
      db.add(p.getPatchID() + "/" + p.getUniquePatchID() + "/" + p.isSQLPatch());
    }
    assertEquals("[30000001/120000001/true, 30000002/120000002/false]", db.toString());
  }

  @Test
  void anUnreadableHomeEndsWith72086() throws Exception {
    Path m = ChildJvm.machine(dir.resolve("m"));
    Path obj = dir.resolve("homePatchLevel.obj");
    ChildJvm r = ChildJvm.run(Collections.<String>emptyList(), OracleHomePatchLevelFinder.class,
        "-OHLIST=" + m.resolve("grid") + "," + dir.resolve("nohome"), "-OBJECTLOC=" + obj,
        "-INVPTRLOC=" + m.resolve("oraInst.loc"));
    assertEquals(73, r.exitCode, r.out);
    assertTrue(r.out.startsWith("OPATCHAUTO-72086: "), r.out);
    assertFalse(Files.exists(obj));
  }
}
