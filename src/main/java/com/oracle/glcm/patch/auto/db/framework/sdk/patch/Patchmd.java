package com.oracle.glcm.patch.auto.db.framework.sdk.patch;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * The patch metadata (patchmd.xml) of a patch: the SQL*Plus scripts that apply the patch's SQL changes to a
 * database and roll them back, e.g. "$ORACLE_HOME/rdbms/admin/catbundle.sql psu apply":
 * <pre>
 * &lt;patchmd&gt;
 *   &lt;apply&gt;&lt;sqlplus_command&gt;...&lt;/sqlplus_command&gt;&lt;/apply&gt;
 *   &lt;rollback&gt;&lt;sqlplus_command&gt;...&lt;/sqlplus_command&gt;&lt;/rollback&gt;
 * &lt;/patchmd&gt;
 * </pre>
 */
public class Patchmd {

  Logger logger = Logger.getLogger(Patchmd.class.getName());

  private String xmlContent;

  public Patchmd(String xmlContent) {
    this.xmlContent = xmlContent;
  }

  private boolean init = false;
  private String applySQLPlusCommand;
  private String rollbackSQLPlusCommand;

  private void init() throws PatchmdParsingException {
    if (init) {
      return;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(new InputSource(new StringReader(xmlContent)));
      XPath xpath = XPathFactory.newInstance().newXPath();
      applySQLPlusCommand = getCommand(xpath, doc, "/patchmd/apply/sqlplus_command");
      rollbackSQLPlusCommand = getCommand(xpath, doc, "/patchmd/rollback/sqlplus_command");
      xmlContent = null;
      init = true;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while parsing patchmd.xml.", e);
      throw new PatchmdParsingException(e);
    }
  }

  /* The trimmed text at the path, or null if there is none. */
  private static String getCommand(XPath xpath, Document doc, String path) throws XPathExpressionException {
    String command = xpath.compile(path).evaluate(doc).trim();
    return command.length() == 0 ? null : command;
  }

  /** @return the SQL*Plus command that applies the patch's SQL, or null */
  public String getApplySQLPlusCommand() throws PatchmdParsingException {
    init();
    return applySQLPlusCommand;
  }

  /** @return the SQL*Plus command that rolls the patch's SQL back, or null */
  public String getRollbackSQLPlusCommand() throws PatchmdParsingException {
    init();
    return rollbackSQLPlusCommand;
  }

  public static class PatchmdParsingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PatchmdParsingException(Throwable t) {
      super(t);
    }
  }
}
