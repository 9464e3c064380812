/*
 * Fills the caller's map from an index schema XML file. Each data_type element becomes an
 * IndexSchemaType keyed by its name attribute. Its fields map holds one SchemaFields per field
 * element, built from that element's attributes with defaults applied. Existing map entries stay
 * unless a data_type has the same name, which replaces them.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.IndexSchemaType;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.Output;

/**
 * Reads resources/indexSchema.xml:
 * &lt;indexSchema&gt;&lt;data_type name="T"&gt;&lt;field name="F" type="TextField|LongPoint|StringField"
 * indexed="true" stored="true" faceted="false"/&gt;&lt;/data_type&gt;&lt;/indexSchema&gt;.
 * A missing or unreadable file leaves the schema empty.
 */
public class IndexSchemaXMLReader
{
   public static void processXML(String path, HashMap<String, IndexSchemaType> schema)
   {
      try
      {
         if (!new File(path).isFile())
         {
            Output.printTrace("Index schema not found: " + path, 3);
            return;
         }
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
         NodeList types = doc.getElementsByTagName("data_type");
         for (int i = 0; i < types.getLength(); i++)
         {
            Element type = (Element) types.item(i);
            IndexSchemaType schemaType = new IndexSchemaType();
            NodeList fields = type.getElementsByTagName("field");
            for (int j = 0; j < fields.getLength(); j++)
            {
               Element f = (Element) fields.item(j);
               // Case is ignored. Only the value false turns indexed or stored off, and only true
               // turns faceted on. A missing attribute gives StringField, indexed, stored and not
               // faceted, so indexed="no" still counts as indexed.
               schemaType.getFields().put(f.getAttribute("name"),
                  new SchemaFields(attr(f, "type", "StringField"), !attr(f, "indexed", "true").equalsIgnoreCase("false"),
                     !attr(f, "stored", "true").equalsIgnoreCase("false"), attr(f, "faceted", "false").equalsIgnoreCase("true")));
            }
            schema.put(type.getAttribute("name"), schemaType);
         }
      }
      catch (Exception e)
      {
         // If parsing fails partway, the data types put into the map before the failure remain
         // there.
         Output.printTrace("Failed to read index schema " + path + " : " + e.getMessage(), 1);
      }
   }

   private static String attr(Element e, String name, String def)
   {
      return e.hasAttribute(name) ? e.getAttribute(name).trim() : def;
   }
}
