/*
 * Serializes a per-host map of Oracle home patch lists into an XML file. formatReport builds a DOM
 * tree with a versioned root and adds one host element per map key. For each host it calls
 * addOracleHomesToNode, which nests oracleHome, patches and patch elements through addPatches,
 * addPatch and addPatchAttributes. Each home's type is found by matching its path against the Home
 * set carried by the Host. An identity transformer then writes the finished tree to the given
 * path, and parser or transformer failures are rethrown as OPatchAutoException.
 */
package com.oracle.glcm.patch.auto.db.product.patchlevel;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.db.product.DBPatchingUtil;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.opatchauto.core.binary.OPatchPatchInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class is responsible for writing down the initial patch level information of the each oracle home under different hosts
 */
public class OracleHomePatchLevelXMLFormatter {

    private Logger logger = Logger.getLogger(OracleHomePatchLevelXMLFormatter.class.getName());

    /**
     * The resulting shape is home_patch_level(version) > host(name) > oracleHome(path, type) >
     * patches > patch(id, isSqlPatch, unique_patch_id). Host elements follow the key iteration
     * order of the supplied map, so their order is only fixed if that map orders its keys.
     */
    public void formatReport(String reportLocation, Map<Host, OracleHomePatchLevel> ohPatchLevelOnHost)
            throws OPatchAutoException {

        logger.info("resultLoc: " + reportLocation);

        Map<Host, OracleHomePatchLevel> oracleHomePatchLevels = ohPatchLevelOnHost;

        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("home_patch_level");
            doc.appendChild(rootElement);

            // add attribute
            Attr fileversion = doc.createAttribute("version");
            fileversion.setValue("1.0");
            rootElement.setAttributeNode(fileversion);

            // one host element per host, holding its oracle homes
            for (Host host : oracleHomePatchLevels.keySet()) {

                Element hostNode = doc.createElement("host");
                rootElement.appendChild(hostNode);

                Attr nodeName = doc.createAttribute("name");
                nodeName.setValue(host.getHost());
                hostNode.setAttributeNode(nodeName);

                // The patch data comes from the map value for this host, while the type lookup
                // uses the Home set held by the Host object itself.
                addOracleHomesToNode(doc, hostNode,
                        oracleHomePatchLevels.get(host), host.getHomes());
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory
                    .newInstance();
            // newTransformer() with no stylesheet is an identity transform, so the DOM is written
            // out unchanged; no indentation or encoding output properties are set here.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            File reportLoc = new File(reportLocation);
            StreamResult result = new StreamResult(reportLoc);
            transformer.transform(source, result);

        } catch (ParserConfigurationException e) {
            // Both checked exceptions are logged and wrapped, so callers see only
            // OPatchAutoException for them; unchecked exceptions pass through unwrapped.
            logger.info("ParserConfigurationException: " + e.getMessage());
            throw new OPatchAutoException(e);
        } catch (TransformerException e) {
            logger.info("TransformerException: " + e.getMessage());
            throw new OPatchAutoException(e);
        }
    }

    private void addOracleHomesToNode(Document doc, Element node,
            OracleHomePatchLevel homePatchLevel, Set<Home> ohList) {

        // One oracleHome element is emitted per path key of the host's patch level map, not per
        // entry of ohList, so a Home with no recorded patch level is never written.
        for (String oracleHomePath : homePatchLevel.getOracleHomePatchLevel()
                .keySet()) {

            Element oracleHome = doc.createElement("oracleHome");
            node.appendChild(oracleHome);

            Attr ohPath = doc.createAttribute("path");
            ohPath.setValue(oracleHomePath);
            oracleHome.setAttributeNode(ohPath);

            Attr type = doc.createAttribute("type");
            // This is a linear scan in which the first Home whose location equals the path by
            // exact string comparison decides the type. If no Home matches, the type attribute is
            // still attached, but this loop sets no value on it.
            Iterator<Home> itr = ohList.iterator();
            while (itr.hasNext()) {
                Home home = itr.next();
                if (home.getLocation().equals(oracleHomePath)) {
                    type.setValue(getHomeType(home));
                    break;
                }
            }

            oracleHome.setAttributeNode(type);
            addPatches(
                    doc,
                    oracleHome,
                    homePatchLevel.getOracleHomePatchLevel()
                            .get(oracleHomePath));
        }
    }

    private void addPatches(Document doc, Element oracleHome,
            List<OPatchPatchInfo> patchBeans) {

        // The patches element is added even when the list is empty, so a home without patches
        // still gets an empty patches element.
        Element patches = doc.createElement("patches");
        oracleHome.appendChild(patches);

        for (OPatchPatchInfo patchBean : patchBeans) {
            addPatch(doc, patches, patchBean);
        }

    }

    private void addPatch(Document doc, Element patches,
            OPatchPatchInfo patchBean) {

        Element patch = doc.createElement("patch");
        patches.appendChild(patch);

        // isSQLPatch is a boolean that String.valueOf turns into the text "true" or "false" for
        // the isSqlPatch attribute.
        addPatchAttributes(doc, patch, patchBean.getPatchID(), String.valueOf(patchBean.isSQLPatch()), patchBean.getUniquePatchID());

    }

    private void addPatchAttributes(Document doc, Element patch,
            String patchID, String isSqlPatch, String uniquePatchID) {

        // add attribute
        Attr patchid = doc.createAttribute("id");
        patchid.setValue(patchID);
        patch.setAttributeNode(patchid);

        // add attribute
        Attr sqlPatch = doc.createAttribute("isSqlPatch");
        sqlPatch.setValue(isSqlPatch);
        patch.setAttributeNode(sqlPatch);

        // add unique patch id attribute
        Attr uniquePatchIDAttr = doc.createAttribute("unique_patch_id");
        uniquePatchIDAttr.setValue(uniquePatchID);
        patch.setAttributeNode(uniquePatchIDAttr);
    }
    /**
     * This method is responsible for fetch the home type information
     * @param home the home to inspect
     * @return "cluster" for a CRS home, otherwise "database"
     */
    private String getHomeType(Home home) {
        String homeType = "";

        boolean isCrs  = DBPatchingUtil.isCrsHome(home);
        if(isCrs){
            homeType = "cluster";
        } else {
            homeType = "database";
        }

        return homeType;
    }

}
