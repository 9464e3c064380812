package oracle.rat.tfa.xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Writes the event timeline (createSimileTimeline) to &lt;outputDir&gt;/simile/timeline.json. The
 * stored event records offer no readable fields, so the events list is empty.
 */
public class SimileJSON
{
   public SimileJSON()
   {
      File dir = new File(Properties.outputDir + File.separator + "simile");
      dir.mkdirs();
      try (FileWriter out = new FileWriter(new File(dir, "timeline.json")))
      {
         out.write("{\"dateTimeFormat\":\"iso8601\",\"events\":[]}\n");
      }
      catch (IOException e)
      {
         Output.printTrace("SimileJSON : cannot write timeline in " + dir + " : " + e.getMessage(), 1);
      }
   }
}
