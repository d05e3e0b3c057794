package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.core.oplan.IOUtils;
import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchConstants;

import dbmodel.patchmodel.CompositePatch;
import dbmodel.patchmodel.OPatchSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbsysmodel.patchsdk.PatchPackageException;

/**
 * Lookups in the map that TarArchiveInputStreamMapConstructor and PatchPlanZipStreamMapConstructor build from a
 * patch archive (keys in PatchConstants). Entry maps are read in entry-name order.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class PatchUtils {

  private PatchUtils() {
  }

  public static String getContent(InputStream is) throws IOException {
    return IOUtils.getContent(is).toString();
  }

  /** @return {entry name, content} of bundle.xml, or an empty array if the archive has none. */
  public static String[] getBundleXmlFromZipStreamMap(Map map) {
    Object[] bundle = (Object[]) map.get(PatchConstants.BUNDLE);
    if (bundle == null || bundle.length != 2) {
      return new String[0];
    }
    return new String[] {(String) bundle[0], new String((byte[]) bundle[1])};
  }

  /** @return the contents of the automation/*.xml files, or null if there are none. */
  public static List<String> getAutoXmlsFromZipStreamMap(Map map) {
    Map<String, byte[]> autos = (Map<String, byte[]>) map.get(PatchConstants.AUTOS);
    if (autos == null || autos.isEmpty()) {
      return null;
    }
    List<String> contents = new ArrayList<String>();
    for (byte[] bytes : new TreeMap<String, byte[]>(autos).values()) {
      contents.add(new String(bytes));
    }
    return contents;
  }

  /** @return the content of automation/messages.properties, or null. */
  public static String getMessagePropertyFromZipStreamMap(Map map) {
    Object[] message = (Object[]) map.get(PatchConstants.MESSAGE);
    if (message == null || message.length != 2) {
      return null;
    }
    return new String((byte[]) message[1]);
  }

  /** @return the patchmd.xml of the archive's top directory, or null. */
  public static String getPatchmdFromZipMap(Map map) {
    return getPatchmdFromZipMap((String) map.get(PatchConstants.TOPDIRNAME), map);
  }

  /** @return the patchmd.xml in the given patch directory of the archive, or null. */
  public static String getPatchmdFromZipMap(String subPatchDir, Map map) {
    Map<String, byte[]> patchmds = (Map<String, byte[]>) map.get(PatchConstants.PATCHMD);
    String key = findDirKey(subPatchDir, patchmds);
    return key == null ? null : new String(patchmds.get(key));
  }

  /** @return the composite.xml of the archive's top directory (or its only one), or null. */
  public static String getCompositeXMlFromZipStreamMap(Map map) {
    Map<String, byte[]> composites = (Map<String, byte[]>) map.get(PatchConstants.COMPOSITE);
    if (composites == null || composites.isEmpty()) {
      return null;
    }
    String key = findDirKey((String) map.get(PatchConstants.TOPDIRNAME), composites);
    if (key == null && composites.size() == 1) {
      key = composites.keySet().iterator().next();
    }
    return key == null ? null : new String(composites.get(key));
  }

  public static PatchInventory[] getPatchInventoryFromZipMap(Map map) {
    Map<String, PatchInventory> inventories = (Map<String, PatchInventory>) map.get(PatchConstants.PATCH_INVENTORY);
    if (inventories == null) {
      return new PatchInventory[0];
    }
    return new TreeMap<String, PatchInventory>(inventories).values().toArray(new PatchInventory[0]);
  }

  public static PatchInventory getPatchInventoryByPatchIDFromMap(HashMap<String, Object> map, String patchId) {
    for (PatchInventory inventory : getPatchInventoryFromZipMap(map)) {
      if (inventory.getPatchID().equals(patchId)) {
        return inventory;
      }
    }
    return null;
  }

  public static void setSingletonPatchInfoByPatchInventory(OPatchSingleton patch, PatchInventory inventory) {
    patch.setPatchID(inventory.getPatchID());
    patch.setMinimumOPatchVersion(inventory.getMinimumOPatchVersion());
    patch.setRollingPatch(inventory.isRollingPatch());
    patch.setInstanceShutdownPatch(inventory.isInstanctShutdownPatch());
    patch.setSqlPatch(inventory.isSqlPatch());
    patch.setSqlPatchUpgradeMode(inventory.issqlPatchInUpgradeMode());
  }

  /** @return true if the archive holds a composite patch (etc/config/composite.xml in a sub-patch) at patchLoc. */
  public static boolean isCompositeSubPatch(String patchLoc, Map map) {
    return findDirKey(patchLoc, (Map<String, byte[]>) map.get(PatchConstants.COMPOSITE)) != null;
  }

  /**
   * Builds the composite patch at patchLoc of the archive with CompositePatchValidatorAndGenerator.generate(Map),
   * given a view of the map that holds only that composite's composite.xml, inventories and patchmd.xml.
   */
  public static CompositePatch getCompositePatch(Map map, String patchLoc) throws PatchPackageException {
    String dir = findDirKey(patchLoc, (Map<String, byte[]>) map.get(PatchConstants.COMPOSITE));
    if (dir == null) {
      throw new PatchPackageException("composite.xml of " + patchLoc + " was not found in the given patch zip file");
    }
    HashMap<String, Object> compositeMap = new HashMap<String, Object>(map);
    compositeMap.put(PatchConstants.TOPDIRNAME, dir);
    compositeMap.put(PatchConstants.COMPOSITE, subMap(dir, (Map) map.get(PatchConstants.COMPOSITE), true));
    compositeMap.put(PatchConstants.PATCH_INVENTORY, subMap(dir, (Map) map.get(PatchConstants.PATCH_INVENTORY), false));
    compositeMap.put(PatchConstants.PATCHMD, subMap(dir, (Map) map.get(PatchConstants.PATCHMD), true));
    compositeMap.put(PatchConstants.AUTOS, new HashMap<String, byte[]>());
    compositeMap.put(PatchConstants.MESSAGE, new Object[0]);
    return (CompositePatch) new CompositePatchValidatorAndGenerator().generate(compositeMap);
  }

  /* The entries of map with key dir (self) or under dir/. */
  private static Map subMap(String dir, Map map, boolean self) {
    Map result = new HashMap();
    if (map != null) {
      for (Object o : map.entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        String key = (String) entry.getKey();
        if ((self && key.equals(dir)) || key.startsWith(dir + "/")) {
          result.put(key, entry.getValue());
        }
      }
    }
    return result;
  }

  /*
   * The key of dirMap naming directory dir of the archive: dir itself, or dir below the archive's top directory
   * (keys may or may not start with it); dir may use '\' separators.
   */
  private static String findDirKey(String dir, Map<String, byte[]> dirMap) {
    if (dir == null || dirMap == null) {
      return null;
    }
    String name = dir.replace('\\', '/');
    if (dirMap.containsKey(name)) {
      return name;
    }
    for (String key : new TreeMap<String, byte[]>(dirMap).keySet()) {
      if (key.endsWith("/" + name) || name.endsWith("/" + key)) {
        return key;
      }
    }
    return null;
  }
}
