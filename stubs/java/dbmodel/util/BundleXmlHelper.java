/* Stand-in for Oracle's dbmodel.util.BundleXmlHelper: reads an engineered-system bundle.xml (README, "A patch"):
     <system-patch-bundle patch-id="ID">
       <automation oplan-version="V"/>
       <fvalue min-opatch-version="V"/>
       <subpatch patch-id="ID" location="DIR" patching-tool="OPATCH|EXAPATCH|NONOPATCH" [rolling="true|false"]>
         <target-type type="cluster|has|oracle_database|rac_database|sample_app" version="V"/>...
       </subpatch>...
     </system-patch-bundle>
   Not well-formed XML gives BundleXmlException; any other root (a plain OPatch <bundle>) or missing content gives
   BundleValidationException. */
package dbmodel.util;

import dbmodel.bundle_xml.Subpatch;
import dbmodel.bundle_xml.SystemPatchBundleXML;
import dbmodel.bundle_xml.TargetType;
import dbmodel.common.EMtargetTypes;
import dbmodel.patchmodel.PatchingTool;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BundleXmlHelper {

  public SystemPatchBundleXML readBundle(String xmlContent) throws BundleXmlException, BundleValidationException {
    Document doc;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler()); // report by exception only
      doc = builder.parse(new InputSource(new StringReader(xmlContent)));
    } catch (SAXException e) {
      throw new BundleXmlException(e);
    } catch (IOException e) {
      throw new BundleXmlException(e);
    } catch (ParserConfigurationException e) {
      throw new BundleXmlException(e);
    }
    Element root = doc.getDocumentElement();
    if (!"system-patch-bundle".equals(root.getTagName())) {
      throw new BundleValidationException("Not an engineered system bundle.xml: root element is <"
          + root.getTagName() + ">, expected <system-patch-bundle>");
    }
    Element automation = single(root, "automation");
    Element fvalue = single(root, "fvalue");
    SystemPatchBundleXML bundle = new SystemPatchBundleXML(required(root, "patch-id"),
        new SystemPatchBundleXML.Automation(required(automation, "oplan-version")),
        new SystemPatchBundleXML.Fvalue(required(fvalue, "min-opatch-version")));
    for (Element s : children(root, "subpatch")) {
      String tool = required(s, "patching-tool");
      PatchingTool patchingTool;
      try {
        patchingTool = PatchingTool.valueOf(tool);
      } catch (IllegalArgumentException e) {
        throw new BundleValidationException("Unknown patching-tool \"" + tool + "\" in <subpatch>");
      }
      Subpatch subpatch = new Subpatch(required(s, "patch-id"), required(s, "location"), patchingTool,
          s.hasAttribute("rolling") ? Boolean.valueOf(s.getAttribute("rolling")) : null);
      for (Element t : children(s, "target-type")) {
        String type = required(t, "type");
        try {
          subpatch.getTargetTypes().add(new TargetType(EMtargetTypes.valueOf(type),
              t.hasAttribute("version") ? t.getAttribute("version") : null));
        } catch (IllegalArgumentException e) {
          throw new BundleValidationException("Unknown target-type \"" + type + "\" in <subpatch>");
        }
      }
      bundle.getSubpatches().add(subpatch);
    }
    return bundle;
  }

  private static Element single(Element parent, String tag) throws BundleValidationException {
    List<Element> list = children(parent, tag);
    if (list.size() != 1) {
      throw new BundleValidationException("<" + parent.getTagName() + "> must have one <" + tag + ">");
    }
    return list.get(0);
  }

  private static String required(Element e, String attribute) throws BundleValidationException {
    if (!e.hasAttribute(attribute) || e.getAttribute(attribute).trim().isEmpty()) {
      throw new BundleValidationException("<" + e.getTagName() + "> has no " + attribute + " attribute");
    }
    return e.getAttribute(attribute).trim();
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && tag.equals(((Element) n).getTagName())) {
        result.add((Element) n);
      }
    }
    return result;
  }
}
