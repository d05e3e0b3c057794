/* Stand-in for Oracle's system model class dbmodel.SystemInstance: one configuration snapshot, i.e. the list of
   targets (entities) and the root target. writeFile/readFile save and load the whole graph generically in one XML
   file (format in README, "The system snapshot"):
     <system-instance top="ID">
       <target class="dbmodel.common.OracleHome" id="ID">            (entity="false": reachable, not an entity)
         <property name="path">/u01/app/grid</property>               (plain text = string)
         <property name="isShared"><boolean>false</boolean></property>
         <property name="hosts"><list><ref id="ID"/></list></property>
         <property name="shardProperty"><bean class="dbmodel.db_crs.ShardProperty">...properties...</bean></property>
       </target>
     </system-instance>
   Value elements: string, boolean, int, ref (a target by id), bean (a non-target model value), list, null. */
package dbmodel;

import dbmodel.common.AbstractBaseTarget;
import dbmodel.common.OracleHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SystemInstance {

  private final List<BaseClass> entities = new ArrayList<BaseClass>();

  private AbstractBaseTarget top;

  /** The live list of targets. */
  public List<BaseClass> getEntities() {
    return entities;
  }

  /** A new list of the entities that are instances of type. */
  public <T> List<T> getTargetsOfType(Class<T> type) {
    List<T> result = new ArrayList<T>();
    for (BaseClass b : entities) {
      if (type.isInstance(b)) {
        result.add(type.cast(b));
      }
    }
    return result;
  }

  public List<OracleHome> getAllHomes() {
    return getTargetsOfType(OracleHome.class);
  }

  public AbstractBaseTarget getTop() {
    return top;
  }

  public void setTop(AbstractBaseTarget top) {
    this.top = top;
  }

  // ---------------------------------------------------------------- writing

  public void writeFile(File file) throws FileNotFoundException {
    Document doc = newDocument();
    Element root = doc.createElement("system-instance");
    doc.appendChild(root);
    if (top != null) {
      root.setAttribute("top", top.getId());
    }
    // the entities, then every target they reach that is not an entity
    List<AbstractBaseTarget> targets = new ArrayList<AbstractBaseTarget>();
    for (BaseClass b : entities) {
      if (!containsSame(targets, b)) {
        targets.add((AbstractBaseTarget) b);
      }
    }
    for (BaseClass b : entities) {
      collectReached(b, targets);
    }
    if (top != null) {
      collect(top, targets);
    }
    for (AbstractBaseTarget t : targets) {
      Element e = doc.createElement("target");
      e.setAttribute("class", t.getClass().getName());
      e.setAttribute("id", t.getId());
      if (!containsSame(entities, t)) {
        e.setAttribute("entity", "false");
      }
      writeProperties(doc, e, t);
      root.appendChild(e);
    }
    FileOutputStream out = new FileOutputStream(file);
    try {
      Transformer tr = TransformerFactory.newInstance().newTransformer();
      tr.setOutputProperty(OutputKeys.INDENT, "yes");
      tr.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      tr.transform(new DOMSource(doc), new StreamResult(out));
    } catch (TransformerException e) {
      throw new IllegalStateException("Cannot write system instance file " + file, e);
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        // nothing more to do
      }
    }
  }

  private static boolean containsSame(List<?> list, Object o) {
    for (Object x : list) {
      if (x == o) {
        return true;
      }
    }
    return false;
  }

  /** Adds value if it is a target not yet in targets, and the targets reached from it. */
  private static void collect(Object value, List<AbstractBaseTarget> targets) {
    if (value instanceof AbstractBaseTarget) {
      if (containsSame(targets, value)) {
        return;
      }
      targets.add((AbstractBaseTarget) value);
    }
    collectReached(value, targets);
  }

  /** Adds the targets the values of value (a model object or a list) refer to. */
  private static void collectReached(Object value, List<AbstractBaseTarget> targets) {
    if (value instanceof BaseClass) {
      for (Object v : ((BaseClass) value).properties().values()) {
        collect(v, targets);
      }
    } else if (value instanceof List) {
      for (Object v : (List<?>) value) {
        collect(v, targets);
      }
    }
  }

  private static void writeProperties(Document doc, Element parent, BaseClass b) {
    for (Map.Entry<String, Object> p : b.properties().entrySet()) {
      Element e = doc.createElement("property");
      e.setAttribute("name", p.getKey());
      e.appendChild(writeValue(doc, p.getValue()));
      parent.appendChild(e);
    }
  }

  private static Element writeValue(Document doc, Object v) {
    Element e;
    if (v == null) {
      e = doc.createElement("null");
    } else if (v instanceof AbstractBaseTarget) {
      e = doc.createElement("ref");
      e.setAttribute("id", ((AbstractBaseTarget) v).getId());
    } else if (v instanceof BaseClass) {
      e = doc.createElement("bean");
      e.setAttribute("class", v.getClass().getName());
      writeProperties(doc, e, (BaseClass) v);
    } else if (v instanceof List) {
      e = doc.createElement("list");
      for (Object o : (List<?>) v) {
        e.appendChild(writeValue(doc, o));
      }
    } else if (v instanceof Boolean) {
      e = doc.createElement("boolean");
      e.setTextContent(v.toString());
    } else if (v instanceof Integer) {
      e = doc.createElement("int");
      e.setTextContent(v.toString());
    } else {
      e = doc.createElement("string");
      e.setTextContent(v.toString());
    }
    return e;
  }

  // ---------------------------------------------------------------- reading

  /** Loads the file into this instance (replacing its content) and returns it. */
  public SystemInstance readFile(File file) throws FileNotFoundException {
    FileInputStream in = new FileInputStream(file);
    Document doc;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler()); // report by exception only
      doc = builder.parse(in);
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    } catch (SAXException e) {
      throw new IllegalArgumentException("Not a system instance file: " + file + ": " + e.getMessage(), e);
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read system instance file " + file + ": " + e.getMessage(), e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
        // nothing more to do
      }
    }
    Element root = doc.getDocumentElement();
    entities.clear();
    top = null;
    // first create every target, so that references can be resolved
    Map<String, AbstractBaseTarget> byId = new LinkedHashMap<String, AbstractBaseTarget>();
    List<Element> targetElements = children(root, "target");
    for (Element e : targetElements) {
      AbstractBaseTarget t = (AbstractBaseTarget) newModelObject(e.getAttribute("class"));
      t.setId(e.getAttribute("id"));
      byId.put(t.getId(), t);
      if (!"false".equals(e.getAttribute("entity"))) {
        entities.add(t);
      }
    }
    for (Element e : targetElements) {
      readProperties(e, byId.get(e.getAttribute("id")), byId);
    }
    if (root.hasAttribute("top")) {
      top = byId.get(root.getAttribute("top"));
    }
    return this;
  }

  private static BaseClass newModelObject(String className) {
    try {
      return (BaseClass) Class.forName(className).newInstance();
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unknown model class " + className, e);
    } catch (InstantiationException e) {
      throw new IllegalArgumentException("Cannot create model class " + className, e);
    } catch (IllegalAccessException e) {
      throw new IllegalArgumentException("Cannot create model class " + className, e);
    }
  }

  private static void readProperties(Element parent, BaseClass b, Map<String, AbstractBaseTarget> byId) {
    for (Element p : children(parent, "property")) {
      List<Element> value = children(p, null);
      b.properties().put(p.getAttribute("name"),
          value.isEmpty() ? p.getTextContent().trim() : readValue(value.get(0), byId));
    }
  }

  private static Object readValue(Element e, Map<String, AbstractBaseTarget> byId) {
    String kind = e.getTagName();
    if (kind.equals("null")) {
      return null;
    } else if (kind.equals("ref")) {
      AbstractBaseTarget t = byId.get(e.getAttribute("id"));
      if (t == null) {
        throw new IllegalArgumentException("No target with id " + e.getAttribute("id"));
      }
      return t;
    } else if (kind.equals("bean")) {
      BaseClass bean = newModelObject(e.getAttribute("class"));
      readProperties(e, bean, byId);
      return bean;
    } else if (kind.equals("list")) {
      List<Object> list = new ArrayList<Object>();
      for (Element c : children(e, null)) {
        list.add(readValue(c, byId));
      }
      return list;
    } else if (kind.equals("boolean")) {
      return Boolean.valueOf(e.getTextContent().trim());
    } else if (kind.equals("int")) {
      return Integer.valueOf(e.getTextContent().trim());
    } else if (kind.equals("string")) {
      return e.getTextContent();
    }
    throw new IllegalArgumentException("Unknown value element <" + kind + ">");
  }

  private static List<Element> children(Element parent, String tag) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
        result.add((Element) n);
      }
    }
    return result;
  }

  private static Document newDocument() {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }
}
