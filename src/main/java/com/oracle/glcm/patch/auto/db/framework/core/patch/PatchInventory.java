/*
 * Reads patch metadata from an inventory XML string lazily. The first getter call parses the
 * document, evaluates XPath expressions under /oneoff_inventory for the patch id, constituent,
 * minimum OPatch version and three boolean flags, and caches the results. After a successful parse
 * the document, XPath object and source text are set to null and init is marked done, so later
 * calls only return cached fields. Any failure is logged and rethrown as the unchecked
 * PatchInventoryException; init stays false, so the next getter call parses again.
 */
package com.oracle.glcm.patch.auto.db.framework.core.patch;

import com.oracle.glcm.patch.auto.db.framework.sdk.patch.Patchmd;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PatchInventory {

  private final String OH_VAR_NAME = "ORACLE_HOME";
  public final String OH_VAR = "$"+OH_VAR_NAME;

  Logger logger =
    Logger.getLogger(Patchmd.class.getName());

  private String xmlContent;

  public PatchInventory(String xmlContent){
      this.xmlContent = xmlContent;
  }

  private boolean init = false;
  private Document doc;
  private XPath xpath;
  private String patchID;
  private String constituentID;
  private String minimumOPatchVersion;
  Boolean rollingPatch;
  Boolean instanceShutdownPatch;
  Boolean sqlPatch;
  /**
   * Only this flag starts false; the other Boolean flags stay null until init sets them.
   */
  Boolean sqlPatchInUpgradeMode = false;
  
  private void init() throws PatchInventoryException {
    if(init){
      return;
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputSource is = new InputSource(
        new StringReader(xmlContent));
      doc = builder.parse(is);
      XPathFactory xPathfactory = XPathFactory.newInstance();            
      xpath = xPathfactory.newXPath();
      // The patch id is read first, and if it is missing the remaining fields are never filled.
      initPathcID();
      initConstituentID();
      initMinimumOPatchVersion();
      initInstanceShutdownPatch();
      initSqlPatch();
      initRollingPatch();
      initSqlPatchInUpgradeMode();
      
      // These are cleared only after every step has succeeded, so a failed init keeps xmlContent
      // for a retry.
      doc = null;
      xpath = null;
      xmlContent= null;
      init = true;
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception while parsing patchmd.xml.", e);
      throw new PatchInventoryException(e);
    }
  }
  
  /**
   * Evaluating to a string yields "" when the attribute is absent. For example, no patch_id but
   * reference_id number="123" gives "123"; if both are empty, it throws.
   */
  private void initPathcID() throws XPathExpressionException, PatchInventoryException{
    XPathExpression getPatchID = xpath.compile("/oneoff_inventory/patch_id/@number");
    patchID = getPatchID.evaluate(doc);
    if(patchID==null || patchID.length()==0){
      getPatchID = xpath.compile("/oneoff_inventory/reference_id/@number");
      patchID = getPatchID.evaluate(doc);
    }
    if(patchID==null || patchID.length()==0){
      throw new PatchInventoryException("Patch number not found in the inventory.xml");
    }
  }

  private void initConstituentID() throws XPathExpressionException, PatchInventoryException {
    XPathExpression getConstituentID =
      xpath.compile("/oneoff_inventory/constituent/@active");
    constituentID =
        getConstituentID.evaluate(doc);
    if(constituentID==null || constituentID.length()==0){
      getConstituentID = xpath.compile("/oneoff_inventory/constituent/@active");
      constituentID = getConstituentID.evaluate(doc);
    }
  }

  /**
   * Stores the element's text as is, or "" when the element is missing; no version parsing happens
   * here.
   */
  private void initMinimumOPatchVersion() throws XPathExpressionException, PatchInventoryException {
    XPathExpression getMinimumOPatchVersion =
      xpath.compile("/oneoff_inventory/minimum_opatch_version");
    minimumOPatchVersion =
        getMinimumOPatchVersion.evaluate(doc);
  }
  
  /**
   * A missing or empty element means true. Otherwise parseBoolean gives true only for "true" in
   * any case, so "yes" gives false. The same rule applies to sql_patch and online_rac_installable.
   */
  private void initInstanceShutdownPatch() throws XPathExpressionException{
      String instanceShutdownElement = "/oneoff_inventory/instance_shutdown";      
      String instanceShutdown = getElementValueByXPath(instanceShutdownElement);
      if(instanceShutdown==null || instanceShutdown.length()==0){
          instanceShutdownPatch = true;
      }else{
          instanceShutdownPatch = Boolean.parseBoolean(instanceShutdown);
      }
  }
  
  private void initSqlPatch() throws XPathExpressionException{
      String sqlPatchElement = "/oneoff_inventory/sql_patch";      
      String sqlPatchValue = getElementValueByXPath(sqlPatchElement);
      if(sqlPatchValue==null || sqlPatchValue.length()==0){
          sqlPatch = true;
      }else{
          sqlPatch = Boolean.parseBoolean(sqlPatchValue);
      }
  }
  
  private void initSqlPatchInUpgradeMode() throws XPathExpressionException{
      String sqlPatchElement = "/oneoff_inventory/sql_patch_database_startup_mode";      
      String sqlPatchValue = getElementValueByXPath(sqlPatchElement);
      // The match ignores case, so "UPGRADE" gives true; a missing element evaluates to "" and
      // gives false.
      if(sqlPatchValue!=null && sqlPatchValue.equalsIgnoreCase("upgrade")){
          sqlPatchInUpgradeMode = true;
      }else{
          sqlPatchInUpgradeMode = false;
      }
  }
     
  private void initRollingPatch() throws XPathExpressionException{
      String rollingPatchElement = "/oneoff_inventory/online_rac_installable";      
      String rollingPatchValue = getElementValueByXPath(rollingPatchElement);
      if(rollingPatchValue==null || rollingPatchValue.length()==0){
          rollingPatch = true;
      }else{
          rollingPatch = Boolean.parseBoolean(rollingPatchValue);
      }
  }
  
  /**
   * Compiles the expression on every call and returns the text value, "" when nothing matches.
   */
  private String getElementValueByXPath(String pathExpression) throws XPathExpressionException{
      XPathExpression xpathExpression =
          xpath.compile(pathExpression);
      return xpathExpression.evaluate(doc);
  }
  
  /**
   * Each boolean getter unboxes a field that init has just set, and throws PatchInventoryException
   * if parsing fails.
   */
  public boolean isInstanctShutdownPatch(){
      init();
      return instanceShutdownPatch;
  }
  
  public boolean isSqlPatch(){
      init();
      return sqlPatch;
  }

  /**
   * @return true if the SQL patch database startup mode is "upgrade"
   */
  public boolean issqlPatchInUpgradeMode(){
      init();
      return sqlPatchInUpgradeMode;
  }
  
  public boolean isRollingPatch(){
      init();
      return rollingPatch;
  }
  
  public String getPatchID() throws PatchInventoryException {
    init();
    return this.patchID;
  }
  
  public String getConstituentID() throws PatchInventoryException{
      init();
      return this.constituentID;
  }
  
  public String getMinimumOPatchVersion() throws PatchInventoryException {
    init();
    return this.minimumOPatchVersion;
  }

  /**
   * Unchecked, so the getters may declare it or not. The message-only constructor is private, so
   * only PatchInventory code creates instances without a cause.
   */
  public static class PatchInventoryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PatchInventoryException(Throwable t) {
      super(t);
    }
    
    private PatchInventoryException(String string) {
      super(string);
    }
  }
}
