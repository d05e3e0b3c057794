/*
 * Reads a bundle.xml document held as a string and keeps its bundle type, the ordered list of
 * patch locations, the target types listed under each location, and optional values from the
 * automation element. The constructor parses first, through the nested SAX handler that writes
 * straight into this object's fields, and only then stores a SHA-1 hash of the whole text. A
 * document with no entity element, or with an element the handler rejects, makes the constructor
 * throw BundleValidationException.
 */
package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

import dbmodel.util.BundleValidationException;
import dbmodel.util.BundleXmlException;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PatchBundlexml {
	private Logger logger = Logger.getLogger(PatchBundlexml.class.getName());

	private final String bundlexmlContent;
	/**
	 * Keyed by entity location; the handler installs its own map and list here, so entries added
	 * during parsing appear in these fields directly.
	 */
	protected Map<String, List<String>> patchToTargetList;
	protected BigInteger overriddenHash;
	protected String minOplanVersion;
	protected String bundleType;
    private BigInteger hashOfFullContent;
	protected List<String> patchesOrder;

	public PatchBundlexml(String bundlexmlContent)
			throws BundleValidationException, IOException, BundleXmlException {
		this.bundlexmlContent = bundlexmlContent;
		fillInfoFromBundleXml();
        // Reached only after a successful parse, so a rejected document is never hashed.
        this.hashOfFullContent = getHash(bundlexmlContent);

	}

	public BigInteger getOverriddenHash() {
		return overriddenHash;
	}

	public String getMinOplanVersion() {
		return minOplanVersion;
	}

	public String getBundleType() {
		return bundleType;
	}

    public BigInteger getHashOfFullContent() {
        return hashOfFullContent;
    }

	public Map<String, List<String>> getPatchToTargetList() {
		return patchToTargetList;
	}

	public List<String> getPatchesOrder() {
		return patchesOrder;
	}

    public static BigInteger getHash(String fileContent) {
        try {
            MessageDigest md = MessageDigest.getInstance("sha1");
            // getBytes() uses the platform default charset, so text with non-ASCII characters may
            // hash differently on hosts with different default encodings.
            byte buff[] = fileContent.getBytes();
            md.update(buff);
            // Signum 1 makes the digest a non-negative number; leading zero bytes vanish, so the
            // value is numeric rather than a fixed-width digest.
            return new BigInteger(1, md.digest());
        }
        catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked, so callers need no handler for it.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

	private void fillInfoFromBundleXml()
			throws BundleValidationException, IOException, BundleXmlException {
		logger.entering(PatchBundlexml.class.getName(),
				"fillInfoFromBundleXml");
		EntityHandler eh = new EntityHandler(this);
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws ParserConfigurationException or a SAXException subtype when a
			// parser does not support a feature, and these become BundleXmlException or
			// BundleValidationException below.
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser sp = spf.newSAXParser();
			sp.parse(
					new InputSource(
							new StringReader(bundlexmlContent)),
					eh);
			// The handler grows both collections together, so in practice this fires when the
			// document has no entity element.
			if ((patchesOrder == null || patchesOrder.isEmpty()) && (patchToTargetList == null || patchToTargetList.isEmpty())) {
				logger.log(
						Level.WARNING,
						"Couldn't get the list of patches and order of patches from the bundle.xml");
				throw new SAXException(
						"Couldn't get the list of patches and order of patches from the bundle.xml");
			}
			logger.exiting(PatchBundlexml.class.getName(),
					"fillInfoFromBundleXml");
		} catch (SAXException e) {
			// Every SAX failure, including the handler's own rejections and the empty-bundle case
			// above, reaches callers as BundleValidationException.
			throw new BundleValidationException(e);
		} catch (ParserConfigurationException e) {
			throw new BundleXmlException(e);
		}

	}

	static class EntityHandler extends DefaultHandler {

		private Logger logger = Logger.getLogger(EntityHandler.class.getName());

		private PatchBundlexml pb;

		EntityHandler(PatchBundlexml pb) {
			this.pb = pb;
			// Field initialisers run before this constructor body, so pb receives the live,
			// non-null collections that parsing fills.
			pb.patchToTargetList = this.patches;
			pb.patchesOrder = this.patchesOrder;
		}

		Map<String, List<String>> patches = new HashMap<String, List<String>>();
		List<String> patchesOrder = new ArrayList<String>();
		/**
		 * Location of the latest entity element; it is never cleared, so a target element is
		 * credited to the last entity seen even after that entity has closed.
		 */
		private String curFile = null;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Names are matched on qName exactly, so a tag carrying a namespace prefix does not
			// match.
			if (qName.equals("bundle")) {
				pb.bundleType = attributes.getValue("type");
			} else if (qName.equals("entity")) {
				// <entity type="patch" path="21242059"
				// default-location="21242059"
				// location="oplan/21242059"/>
				curFile = attributes.getValue("location");
				if (null == curFile) {
					throw new SAXException(
							"Encountered \"entity\" element with no location attribute in "
									+ PatchConstants.BUNDLE_XML);
				}
				// Repeated entities are ignored.
				if (!patches.containsKey(curFile)) {
					patches.put(curFile, new ArrayList<String>());
					patchesOrder.add(curFile);
				}

			} else if (qName.equals("target")) {
				// <target type=\"patch\" named_reference=\"21242059\"
				// token_refs=\"CMP_NODRIVER_JOBDEF_COMMON_ACK,emagent\" />
				// type attr is emtargettype
				String type = attributes.getValue("type");
				if (null == type) {
					throw new SAXException(
							"Encountered \"target\" element with no type attribute in "
									+ PatchConstants.BUNDLE_XML);
				}
				if (null == curFile) {
					throw new SAXException(
							"Encountered \"target\" element before \"entity\" element in "
									+ PatchConstants.BUNDLE_XML);
				}
				// Duplicates are kept: two targets of type "patch" under one entity give a list
				// with two entries.
				patches.get(curFile).add(type);
			} else if (qName.equals("automation")) {
				String hash = attributes.getValue("hash");
				if (hash != null && hash.length() > 0) {
					try {
						// Parsed as hexadecimal, so "1aF" gives 256 + 160 + 15 = 431.
						pb.overriddenHash = new BigInteger(hash, 16);

					}
                    catch (NumberFormatException e) {
						// A bad value is logged and skipped, leaving overriddenHash null unless an
						// earlier automation element set it.
						logger.log(
								Level.SEVERE,
								"Automation hash key overridden in bundle.xml is invalid: ~"
										+ hash
										+ "~ Attempting to proceed further.", e);
					}
				}

				// Assigned on every automation element, and set to null when the attribute is
				// absent, so the last such element wins.
				pb.minOplanVersion = attributes.getValue("oplan-version");
			}
		}
	}
}
