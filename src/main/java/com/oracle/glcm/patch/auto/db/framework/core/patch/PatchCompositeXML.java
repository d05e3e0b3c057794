/*
 * Parses a composite XML string once, in the constructor, and keeps the distinct id attributes of
 * its patch elements as the sub-patch list. A SAX handler is created for the parse and hands its
 * own list to the owning object before parsing starts, so the list the handler fills is the one
 * getSubPatches returns. Malformed XML, a patch element without an id, or no ids at all make the
 * constructor throw BundleValidationException. A parser that can't be configured gives
 * BundleXmlException, and read failures pass through as IOException.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patch.PatchBundlexml;

import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PatchCompositeXML {

  private Logger logger =
  Logger.getLogger(PatchCompositeXML.class.getName());

  private final String compositexml;
  private List<String> subPatches;
  
  /**
   * An instance exists only if parsing succeeded and found at least one patch id.
   */
  public PatchCompositeXML(String compositexml) throws BundleValidationException, IOException, BundleXmlException {
    this.compositexml = compositexml;
    fillInfoFromCompositeXml();
  }

  private void fillInfoFromCompositeXml() throws BundleValidationException, IOException,
                                             BundleXmlException {
    logger.entering(PatchBundlexml.class.getName(), "fillInfoFromBundleXml");
    CompositeHandler eh = new CompositeHandler(this);
    try {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Do not resolve external entities or DTDs
      spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // If a feature is unsupported, setFeature throws ParserConfigurationException, which becomes
      // BundleXmlException below.
      spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      SAXParser sp = spf.newSAXParser();
      sp.parse(new InputSource(new StringReader(compositexml)), eh);
      // The SAXException is thrown inside the try so that the catch turns it into
      // BundleValidationException, the same as malformed content.
      if(subPatches==null || subPatches.isEmpty()){
          logger.log(Level.WARNING, "Couldn't get the list of patches from the composite.xml");
          throw new SAXException("Couldn't get the list of patches from the composite.xml");
      }
      logger.exiting(PatchCompositeXML.class.getName(), "fillInfoFromCompositeXml");
    } catch (SAXException e) {//bad content in xml
      throw new BundleValidationException(e);
    } catch (ParserConfigurationException e) {// Parser with specified options can't be built
      throw new BundleXmlException(e);
    }
  }
  
  static class CompositeHandler extends DefaultHandler {
    private Logger logger =
    Logger.getLogger(CompositeHandler.class.getName());

    private PatchCompositeXML pb;

    CompositeHandler(PatchCompositeXML pb) {
      this.pb = pb;
      // Field initializers run before this constructor body, so subPatches is already a new list
      // when it is handed to the owner.
      pb.subPatches = subPatches;
    }

    List<String> subPatches = new ArrayList<String>();
    private String patchID = null;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // qName is compared exactly, so only unprefixed patch elements count. Ids 1, 2, 1 give [1,
        // 2], in first-seen order.
        if (qName.equals("patch")) {
            patchID = attributes.getValue("id"); // Get the patch id attribute  == Required.
            if (patchID == null)
                throw new SAXException("Encountered \"patch\" element with no id attribute in composite.xml");
            if(!subPatches.contains(patchID)){
              subPatches.add(patchID);
            }
        }
    }
  }

  public String getCompositexml() {
    return compositexml;
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<String> getSubPatches() {
    return subPatches;
  }
}
