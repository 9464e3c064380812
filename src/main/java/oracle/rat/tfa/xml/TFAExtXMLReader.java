/*
 * Fills the caller's map with one TFAExt per tool element, keyed by its trimmed name, so a
 * repeated name keeps the last tool. The run scope is trimmed and upper-cased, or ALL when absent,
 * and each frequency element adds one interval. A missing file is traced at level 3 and changes
 * nothing; a parse error or non-numeric frequency is traced at level 1, and tools put before it
 * stay in the map.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.TFAExt;
import oracle.rat.tfa.type.TFAExtFrequencyMap;
import oracle.rat.tfa.util.Output;

/**
 * Reads ext/tfaext.xml:
 * &lt;tfaext&gt;&lt;tool name="N" runscope="ALL|MASTER"&gt;&lt;frequency&gt;seconds&lt;/frequency&gt;...&lt;/tool&gt;&lt;/tfaext&gt;.
 * Every interval is first due when the file is read. A missing or unreadable file gives no tools.
 */
public class TFAExtXMLReader
{
   public static void processXML(String path, HashMap<String, TFAExt> tools)
   {
      try
      {
         if (!new File(path).isFile())
         {
            Output.printTrace("TFA extension file not found: " + path, 3);
            return;
         }
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
         NodeList list = doc.getElementsByTagName("tool");
         // One start time is shared by every interval read in this call.
         Date now = new Date();
         for (int i = 0; i < list.getLength(); i++)
         {
            Element tool = (Element) list.item(i);
            TFAExt ext = new TFAExt(tool.hasAttribute("runscope") ? tool.getAttribute("runscope").trim().toUpperCase() : "ALL");
            NodeList freqs = tool.getElementsByTagName("frequency");
            for (int j = 0; j < freqs.getLength(); j++)
            {
               ext.getFrequencyList().add(new TFAExtFrequencyMap(Long.parseLong(freqs.item(j).getTextContent().trim()), now));
            }
            tools.put(tool.getAttribute("name").trim(), ext);
         }
      }
      catch (Exception e)
      {
         Output.printTrace("Failed to read TFA extensions " + path + " : " + e.getMessage(), 1);
      }
   }
}
