/*
 * Reads an OPatch-compatible patch packaged as a tar stream in one pass and sorts the metadata
 * files it needs into in-memory byte maps and arrays, returned together in one map under fixed
 * string keys. The first entry fixes the top directory name. Each later entry name is tested
 * against regexes built from that name, which decide which buckets receive its bytes. readBytes
 * drains the current entry from the shared stream. The buckets are instance fields filled by the
 * constructor and never cleared, so a second ConstructMap call on the same instance adds to the
 * earlier results.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbsysmodel.patchsdk.PatchPackageException;
import oracle.dbsysmodel.patchsdk.TarArchiveStreamMapConstructor;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarArchiveInputStreamMapConstructor implements TarArchiveStreamMapConstructor
{

    /**
     * Returns the totalMap field itself, keyed by names such as PATCHMD_XML and BUNDLE_XML. Maps
     * hold raw bytes keyed by entry path or patch directory, and single files are two-element
     * arrays of entry name and bytes.
     */
    @Override
    public HashMap<String, Object> ConstructMap(TarArchiveInputStream tarStream) throws PatchPackageException {

        if (tarStream == null) {
            throw new PatchPackageException("The input stream of OPatch compatible patch is <null>. Please check input.");
        }
        try {
            byte[] tempBytes = null;
            TarArchiveEntry entry = null;
            boolean topLevel = true;
            // Iterate over all the entries inside the tar archive.
            while ((entry = tarStream.getNextTarEntry()) != null) {
                String entryName = entry.getName();
                // The first entry only sets topDirName and its content is never read. For example,
                // "top/" or "top/bundle.xml" gives "top", and a name without a slash is used
                // whole.
                if (topLevel) { // this is the top directory.
                    // The first entry gives the topDirName
                    topDirName = entryName;

                    int i = topDirName.indexOf("/"); // only one top directory for now.
                    if (i != -1) {
                        String dirName = topDirName.substring(0, i);
                        topDirName = dirName;
                    }
                    topLevel = false;

                }
                else { // not the top level
                    // entries may start with topDirName/ or not
                    String patternStr = "((" + topDirName + "/" + ")?(" + "(\\d+)((/\\d+)|(_.+)|(/custom/server/(\\d+).*))?" + ")?)";
                    
                    // Because the whole location part of patternStr is optional,
                    // "top/12345/etc/config/actions.xml", "12345_x/etc/config/actions.xml" and
                    // even "/etc/config/actions.xml" all match the config patterns.
                    String etcConfig = "/etc/config/";
                    String actionPtrnStr = patternStr + etcConfig + "actions" + "(\\.xml)";

                    String invPtrnStr = patternStr + etcConfig + "inventory" + "(\\.xml)";

                    Pattern actionPattern = Pattern.compile(actionPtrnStr);

                    Pattern invPattern = Pattern.compile(invPtrnStr);

                    Matcher actionMatcher = actionPattern.matcher(entryName);

                    Matcher invMatcher = invPattern.matcher(entryName);

                    String patchmdStr = patternStr + "/" + "patchmd" + "(\\.xml)";
                    Pattern patchmdPattern = Pattern.compile(patchmdStr);
                    Matcher patchmdMatcher = patchmdPattern.matcher(entryName);

                    String compositeStr = patternStr + etcConfig + "composite" + "(\\.xml)";
                    Pattern compositePattern = Pattern.compile(compositeStr);
                    Matcher compositeMatcher = compositePattern.matcher(entryName);

                    // bundle.xml and messages.properties are recognised only by exact name, either
                    // under the top directory or at the archive root.
                    String bundleEntry = topDirName + "/" + "bundle.xml";
                    String giBundleEntry = "bundle.xml";

                    String applyAutoEntry = topDirName + "/" + "automation" + "/" + "apply_automation.xml";
                    String rollbackAutoEntry = topDirName + "/" + "automation" + "/" + "rollback_automation.xml";

                    String messageEntry =
                            topDirName + "/" + "automation" + "/" +
                            "messages.properties";
                    String gimessageEntry = "automation" + "/" + "messages.properties";

                    // Accepts any .xml under automation/, with or without the top directory
                    // prefix, including nested subfolders, since ".+" also matches slashes.
                    String autosStream = "(" + topDirName + "/" + ")?" + "automation" + "/" + "(.+)" +
                             "\\.xml";

                    Pattern autosPattern = Pattern.compile(autosStream);
                    Matcher autosMatcher = autosPattern.matcher(entryName);

                    if (actionMatcher.matches()) {
                        // Action files are keyed by their full entry path.
                        actionMap.put(entryName, readBytes(entry, tarStream));
                    }
                    if (invMatcher.matches()) {
                        // The bytes are buffered once and shared by the parsed PatchInventory and
                        // the raw map, because the stream yields an entry's data only once.
                        tempBytes = readBytes(entry, tarStream);
                        PatchInventory patchInventory = new PatchInventory(PatchUtils.getContent(new ByteArrayInputStream(tempBytes)));
                        patchInventoryMap.put(entryName, patchInventory);
                        invMap.put(entryName, tempBytes);
                    }
                    if (patchmdMatcher.matches()) {
                        tempBytes = readBytes(entry, tarStream);
                        // The key is everything before "/patchmd.xml", so "top/12345/patchmd.xml"
                        // is stored under "top/12345".
                        Pattern locationPattern = Pattern.compile("(.*)(" + "/" + "patchmd" + "\\.xml)");
                        Matcher locationMatcher = locationPattern.matcher(entryName);
                        String patchDir = "";
                        if (locationMatcher.matches()) {
                            patchDir = locationMatcher.group(1);
                        }
                        patchmdMap.put(patchDir, tempBytes);
                    }
                    if (compositeMatcher.matches()) {
                        // Group 1 is the location before "/etc/config/". For
                        // "top/12345/etc/config/composite.xml" it is "top/12345", and the greedy
                        // split at the last slash stores the bytes under "top".
                        String comPatchLocation = compositeMatcher.group(1);
                        Pattern comPatchPattern = Pattern.compile("(.*)(" + "/" + ".*)");
                        Matcher comPatchMatcher = comPatchPattern.matcher(comPatchLocation);
                        // A location without a slash, such as "12345" from
                        // "12345/etc/config/composite.xml", fails here, so that entry is skipped
                        // and left unread.
                        if (comPatchMatcher.matches()) {
                            compositeMap.put(comPatchMatcher.group(1), readBytes(entry, tarStream));
                        }
                    }

                    if (autosMatcher.matches()) {
                        // only compute the map for AUTOMATION folder
                        tempBytes = readBytes(entry, tarStream);
                        autosMap.put(entryName, tempBytes);

                        // Apply and rollback scripts are singled out only when they sit under the
                        // top directory. The same byte array is also kept in autosMap.
                        if (entryName.equals(applyAutoEntry)) {
                            applyAutoStreamArray = new Object[2];
                            applyAutoStreamArray[0] = applyAutoEntry;
                            applyAutoStreamArray[1] = tempBytes;
                        }
                        
                        if (entryName.equals(rollbackAutoEntry)) {
                            rollbackAutoStreamArray = new Object[2];
                            rollbackAutoStreamArray[0] = rollbackAutoEntry;
                            rollbackAutoStreamArray[1] = tempBytes;
                        }
                    }

                    if (entryName.equals(bundleEntry) || entryName.equals(giBundleEntry)) { // bundle.xml
                        // If several entries qualify, the last one in archive order replaces the
                        // earlier array.
                        bundleXMLArray = new Object[2];
                        bundleXMLArray[0] = entryName;
                        bundleXMLArray[1] = readBytes(entry, tarStream);
                    }
                    
                    if (entryName.equals(messageEntry) || entryName.equals(gimessageEntry)) { //messages.properties
                        messageArray = new Object[2];
                        messageArray[0] = entryName;
                        messageArray[1] = readBytes(entry, tarStream);
                    }
                }
            } // while

        } catch (EOFException eofException) {
            // A truncated archive only ends the loop early, and whatever was collected up to that
            // point is still returned.
            eofException.printStackTrace();
        } catch (Exception e) {
            // Any other failure is rethrown as a PatchPackageException carrying only the message.
            // This includes the size error raised by readBytes.
            e.printStackTrace();
            PatchPackageException packageException = new PatchPackageException(e.getMessage());
            throw packageException;
        }

        // Every key is always present. Missing single files leave an empty Object[0], and missing
        // groups leave an empty map.
        totalMap.put("PATCHMD_XML", patchmdMap);
        totalMap.put("ACTION_XMLS", actionMap);
        totalMap.put("INVENTORY_XMLS", invMap);
        totalMap.put("PATCH_INVENTORY", patchInventoryMap);
        totalMap.put("TOP_DIR_NAME", topDirName);
        totalMap.put("BUNDLE_XML", bundleXMLArray);
        totalMap.put("AUTOMATION_XMLS", autosMap);
        totalMap.put("COMPOSITE_XML", compositeMap);
        totalMap.put("MESSAGE_PROPERTIES", messageArray);
        totalMap.put("APPLY_AUTOMATION_XMLS", applyAutoStreamArray);
        totalMap.put("ROLLBACK_AUTOMATION_XMLS", rollbackAutoStreamArray);
        return totalMap;
    }

    /**
     * Reads the rest of the entry the stream is currently positioned on. Call it at most once per
     * entry, because a second call finds the data already consumed.
     */
    private static byte[] readBytes(TarArchiveEntry entry, TarArchiveInputStream tarStream) throws Exception {

        if (entry.getSize() < 0) {
            // entry size is unknown, read until the end of the entry
            return readBytesForNegativeSizeZipEntry(tarStream);
        }

        // Larger entries could not fit in one Java byte array.
        if (entry.getSize() > Integer.MAX_VALUE) {
            throw new PatchPackageException("The size of entry " + entry.getName() + " is too large.");
        }

        int len = -1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the current entry rather than the whole archive, so the
        // loop stops at the entry boundary. A zero-length entry gives an empty array.
        while ((len = tarStream.read(buffer, 0, buffer.length)) > 0) {

            data.write(buffer, 0, len);
        }
        return data.toByteArray();
    }

    private static byte[] readBytesForNegativeSizeZipEntry(TarArchiveInputStream tarStream) throws Exception {
        // Closing this reader would also close tarStream, which the caller is still iterating.
        // Text is decoded and re-encoded with the platform default charset, and line breaks are
        // dropped because readLine strips them.
        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(tarStream));
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = bufferReader.readLine()) != null) {
            builder.append(line);
        }
        return (builder.toString()).getBytes();

    }

    /**
     * Each of the single-file arrays stays empty until a matching entry fills it with its name and
     * bytes.
     */
    Object[] bundleXMLArray = new Object[0];
    HashMap<String, byte[]> autosMap;
    /**
     * Keyed by patch directory, not by file path.
     */
    HashMap<String, byte[]> patchmdMap;
    /**
     * Keyed by the directory above the composite patch's location.
     */
    HashMap<String, byte[]> compositeMap;
    HashMap<String, Object> totalMap;
    /**
     * Stays "" for an empty archive.
     */
    String topDirName;   // need to preserve the top directory
    Object[] messageArray = new Object[0];


    HashMap<String, byte[]> actionMap;
    HashMap<String, byte[]> invMap;
    HashMap<String, PatchInventory> patchInventoryMap;
    Object[] applyAutoStreamArray = new Object[0];
    Object[] rollbackAutoStreamArray = new Object[0];


    /**
     * Starts every bucket empty, so ConstructMap can return a complete map even when no entry
     * matches.
     */
    public TarArchiveInputStreamMapConstructor() {

        topDirName = "";
        bundleXMLArray = new Object[0];
        patchmdMap = new HashMap<String, byte[]>();
        autosMap = new HashMap<String, byte[]>();
        actionMap = new HashMap<String, byte[]>();
        invMap = new HashMap<String, byte[]>();
        compositeMap = new HashMap<String, byte[]>();
        messageArray = new Object[0];
        totalMap = new HashMap<String, Object> ();
        patchInventoryMap = new HashMap<String, PatchInventory>();
        applyAutoStreamArray = new Object[0];
        rollbackAutoStreamArray = new Object[0];
    }
}
