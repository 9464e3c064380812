/*
 * Reads the automatic SRDC mapping file from Properties.resourcesDir into a map keyed by the event
 * attribute, and shares one instance that getInstance rebuilds whenever the resources directory
 * differs from the one it was built from. Each autosrdc element becomes an AutoSRDCType holding
 * its name and file attributes and the trimmed text of every nested parameter element, in document
 * order.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Event name to automatic SRDC mapping, read from resources/autosrdc_mappings.xml:
 * &lt;autosrdc event="..." name="..." file="..."&gt;&lt;parameter&gt;database&lt;/parameter&gt;...&lt;/autosrdc&gt;.
 * A missing or unreadable file gives no mappings. Reloaded when the resources directory changes.
 */
public class AutoSRDCMappings
{
   public static final String MAPPINGS_FILE = "autosrdc_mappings.xml";

   private static AutoSRDCMappings instance = null;

   private final String resourcesDir;
   private final HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

   private AutoSRDCMappings(String resourcesDir)
   {
      this.resourcesDir = resourcesDir;
      File file = new File(resourcesDir, MAPPINGS_FILE);
      if (!file.exists())
      {
         Output.printTrace("AutoSRDCMappings : no " + file.getPath(), 3);
         return;
      }
      try
      {
         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
         // With this feature, a mapping file that has a DOCTYPE declaration makes parse throw; the
         // catch below reports it and the map stays empty.
         dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         Document doc = dbf.newDocumentBuilder().parse(file);
         NodeList list = doc.getElementsByTagName("autosrdc");
         for (int i = 0; i < list.getLength(); i++)
         {
            Element e = (Element) list.item(i);
            List<String> params = new ArrayList<String>();
            NodeList pl = e.getElementsByTagName("parameter");
            for (int j = 0; j < pl.getLength(); j++)
            {
               params.add(pl.item(j).getTextContent().trim());
            }
            // If two elements share an event attribute, the later one replaces the earlier one.
            autoSrdcs.put(e.getAttribute("event"), new AutoSRDCType(e.getAttribute("name"), e.getAttribute("file"), params));
         }
      }
      catch (Exception e)
      {
         // A failure partway through the loop keeps the mappings added before it.
         Output.print("AutoSRDCMappings : cannot read " + file.getPath() + " : " + e.getMessage());
      }
   }

   public static synchronized AutoSRDCMappings getInstance()
   {
      // String.valueOf turns an unset resourcesDir into the text "null", so the comparison below
      // never meets a null and the file is looked for in a directory of that name.
      String dir = String.valueOf(Properties.resourcesDir);
      if (instance == null || !instance.resourcesDir.equals(dir))
      {
         instance = new AutoSRDCMappings(dir);
      }
      return instance;
   }

   /**
    * Returns the live map of the shared instance, so changes made by callers last until the next
    * rebuild.
    */
   public HashMap<String, AutoSRDCType> getAutoSrdcs()
   {
      return autoSrdcs;
   }
}
