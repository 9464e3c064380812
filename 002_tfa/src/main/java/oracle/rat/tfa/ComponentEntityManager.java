package oracle.rat.tfa;

import java.io.File;
import java.io.FileInputStream;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Subcomponent values of a component (getsubcompvalues), read from
 * resources/subcomponents.properties: lines "component=value1,value2" (component in lower case).
 */
public class ComponentEntityManager
{
   /** The values one per line, each ended by "\n"; "" when the component has none. */
   public static String getSubCompValues(String component)
   {
      java.util.Properties subComps = new java.util.Properties();
      File f = new File(Properties.resourcesDir + File.separator + "subcomponents.properties");
      if (f.exists())
      {
         try (FileInputStream in = new FileInputStream(f))
         {
            subComps.load(in);
         }
         catch (Exception e)
         {
            Output.printTrace("ComponentEntityManager : cannot read " + f + " : " + e.getMessage(), 1);
         }
      }
      StringBuilder sb = new StringBuilder();
      for (String v : subComps.getProperty(component.trim().toLowerCase(), "").split(","))
      {
         if (v.trim().length() > 0)
            sb.append(v.trim()).append("\n");
      }
      return sb.toString();
   }
}
