/*
 * The constructor does all the work: it parses the whole file with DOM, takes the host once from
 * the root element and builds one FileEntity per file element, in document order, from that
 * element's attributes. Size, modified time and analyzed time go through number, and an analyzed
 * value of 0 becomes a null date. A failure is only traced at level 1, so callers get an empty or
 * partial list instead of an exception.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Output;

/**
 * Reads an inventory XML written by TFAInventoryManager (&lt;inventory host=".."&gt; with one
 * &lt;file .../&gt; per file) back into FileEntity objects; they are not stored.
 */
public class CreateFileEntitiesFromXml
{
   private final List<FileEntity> fileEntities = new ArrayList<FileEntity>();

   public CreateFileEntitiesFromXml(String inventoryXmlPath)
   {
      try
      {
         Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(inventoryXmlPath))
            .getDocumentElement();
         String host = root.getAttribute("host");
         NodeList files = root.getElementsByTagName("file");
         for (int i = 0; i < files.getLength(); i++)
         {
            Element e = (Element) files.item(i);
            FileEntity fe = new FileEntity(e.getAttribute("name"), host, e.getAttribute("directory"), e.getAttribute("component"),
               e.getAttribute("database"), e.getAttribute("instance"), e.getAttribute("alsoCollectFor"));
            long analyzed = number(e.getAttribute("analyzed"));
            fe.setFileInfo(number(e.getAttribute("size")), number(e.getAttribute("modified")),
               analyzed == 0 ? null : new java.util.Date(analyzed));
            fileEntities.add(fe);
         }
      }
      catch (Exception e)
      {
         Output.printTrace("CreateFileEntitiesFromXml : cannot read " + inventoryXmlPath + " : " + e, 1);
      }
   }

   /**
    * A missing attribute comes back from DOM as "", which fails to parse and gives 0, as does any
    * non-numeric text; " 42 " gives 42 after trim.
    */
   private static long number(String s)
   {
      try
      {
         return Long.parseLong(s.trim());
      }
      catch (NumberFormatException e)
      {
         return 0;
      }
   }

   public List<FileEntity> getFileEntities()
   {
      return fileEntities;
   }
}
