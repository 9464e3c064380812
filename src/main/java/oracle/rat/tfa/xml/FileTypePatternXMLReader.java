package oracle.rat.tfa.xml;

import java.io.File;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.util.Properties;

/**
 * Checks resources/filetypepatterns.xml: &lt;filetype name&gt; elements with &lt;pattern&gt; regular
 * expressions for file names.
 */
public class FileTypePatternXMLReader
{
   /** "" when every pattern compiles (or there is no file), else the name of the first bad FileType. */
   public static String testFileType()
   {
      File f = new File(Properties.resourcesDir + File.separator + "filetypepatterns.xml");
      if (!f.exists())
         return "";
      NodeList types;
      try
      {
         types = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("filetype");
      }
      catch (Exception e)
      {
         return "(unreadable " + f.getName() + ": " + e.getMessage() + ")";
      }
      for (int i = 0; i < types.getLength(); i++)
      {
         Element type = (Element) types.item(i);
         NodeList patterns = type.getElementsByTagName("pattern");
         try
         {
            for (int j = 0; j < patterns.getLength(); j++)
               Pattern.compile(patterns.item(j).getTextContent().trim());
         }
         catch (Exception e)
         {
            return type.getAttribute("name");
         }
      }
      return "";
   }
}
