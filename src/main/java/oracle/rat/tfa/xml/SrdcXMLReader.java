/*
 * Parses an SRDC definition file into an SrdcCollection through one instance created at class
 * load. The root's name attribute names the collection, and every parameter and component element
 * anywhere below the root adds a name to the matching set. Any read or parse failure is traced at
 * level 2 and returns null.
 */
package oracle.rat.tfa.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.util.Output;

/**
 * Reads an SRDC definition: &lt;srdc name="..."&gt; with &lt;parameter name="..."/&gt; and
 * &lt;component name="..."/&gt; children (a name may also be given as element text).
 */
public class SrdcXMLReader
{
   private static final SrdcXMLReader instance = new SrdcXMLReader();

   private SrdcXMLReader()
   {
   }

   public static SrdcXMLReader getInstance()
   {
      return instance;
   }

   /** Null when the file is missing or cannot be parsed. */
   public SrdcCollection processXML(String path)
   {
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // With this feature on, a file that declares a DOCTYPE fails to parse, so processXML
         // returns null for it.
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Element root = dbf.newDocumentBuilder().parse(new File(path)).getDocumentElement();
         SrdcCollection col = new SrdcCollection(root.getAttribute("name"));
         addNames(root.getElementsByTagName("parameter"), col.getParameters());
         addNames(root.getElementsByTagName("component"), col.getComponents());
         return col;
      }
      catch (Exception e)
      {
         Output.printTrace("SrdcXMLReader : cannot read " + path + " : " + e.getMessage(), 2);
         return null;
      }
   }

   private static void addNames(NodeList list, java.util.Set<String> into)
   {
      for (int i = 0; i < list.getLength(); i++)
      {
         Element e = (Element) list.item(i);
         // A name attribute wins over element text; text such as " cluster " becomes "cluster",
         // blank names are dropped, and repeats collapse in the set.
         String n = e.hasAttribute("name") ? e.getAttribute("name") : e.getTextContent();
         if (n.trim().length() > 0)
         {
            into.add(n.trim());
         }
      }
   }
}
