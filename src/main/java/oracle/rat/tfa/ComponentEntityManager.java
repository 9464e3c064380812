package oracle.rat.tfa;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;

/**
 * Subcomponent values of a component (getsubcompvalues): the "sub" parts of the "component%sub"
 * entries that adddirectory recorded on the registered directories.
 */
public class ComponentEntityManager
{
   /** The values one per line, each ended by "\n"; "" when the component has none. */
   public static String getSubCompValues(String component)
   {
      String prefix = component.trim().toLowerCase() + "%";
      Set<String> values = new LinkedHashSet<String>();
      for (DirectoryMappingType d : DirectoryMappings.getInstance().getDirectories())
      {
         for (String s : d.subComponents)
         {
            if (s.startsWith(prefix) && s.length() > prefix.length())
               values.add(s.substring(prefix.length()));
         }
      }
      StringBuilder sb = new StringBuilder();
      for (String v : values)
         sb.append(v).append("\n");
      return sb.toString();
   }
}
