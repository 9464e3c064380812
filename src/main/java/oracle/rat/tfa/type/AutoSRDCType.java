package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * One automatic SRDC: the SRDC profile name run with -srdc, its XML definition (relative to
 * Properties.resourcesDir) and the parameters it takes ("database", "event_time").
 */
public class AutoSRDCType
{
   private String name;
   private String fileName;
   private List<String> parameters = new ArrayList<String>();

   public AutoSRDCType(String name, String fileName, List<String> parameters)
   {
      this.name = name;
      this.fileName = fileName;
      if (parameters != null)
      {
         this.parameters.addAll(parameters);
      }
   }

   public String getName()
   {
      return name;
   }

   public String getFileName()
   {
      return fileName;
   }

   public List<String> getParameters()
   {
      return parameters;
   }
}
