/*
 * Builds a JSON event timeline from the entity store, all within the constructor. For each listed
 * event class it walks that class's primary index with a cursor and adds one object per record
 * that has an event time: start, the class's simple name as title, and describe() as description.
 * All objects go into one array, grouped by class in list order, then written under the output
 * directory beside a format marker saying start values are ISO 8601.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.EventRecord;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * Writes the event timeline (createSimileTimeline) to &lt;outputDir&gt;/simile/timeline.json: one
 * entry (start, title = event type, description = the event line) per stored event.
 */
public class SimileJSON
{
   /**
    * This order sets the order of the groups in the output, and a class absent from the list never
    * reaches the timeline.
    */
   private static final List<Class<? extends EventRecord>> TYPES = Arrays.asList(InstanceStartup.class, InstanceShutdown.class,
      DatabaseParameter.class, DatabaseGeneralError.class, AlertClusterEviction.class, AlertClusterReconfiguration.class,
      Generic.class, AdrIncident.class);

   public SimileJSON()
   {
      // XXX prints the zone offset, such as +05:30 or Z at UTC, so every start value carries its
      // zone.
      SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
      JsonArrayBuilder events = Json.createArrayBuilder();
      for (Class<? extends EventRecord> cls : TYPES)
      {
         EntityCursor<? extends EventRecord> cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, cls).entities();
         try
         {
            for (EventRecord e : cursor)
            {
               // Records with no time are skipped, because format(null) would throw.
               if (e.getEventTime() != null)
                  events.add(Json.createObjectBuilder().add("start", iso.format(e.getEventTime())).add("title", cls.getSimpleName())
                     .add("description", e.describe()));
            }
         }
         finally
         {
            // A store cursor holds resources until closed, so it is closed even when describe or
            // formatting throws.
            cursor.close();
         }
      }
      File dir = new File(Properties.outputDir + File.separator + "simile");
      dir.mkdirs();
      try (FileWriter out = new FileWriter(new File(dir, "timeline.json")))
      {
         out.write(Json.createObjectBuilder().add("dateTimeFormat", "iso8601").add("events", events).build().toString() + "\n");
      }
      catch (IOException e)
      {
         Output.printTrace("SimileJSON : cannot write timeline in " + dir + " : " + e.getMessage(), 1);
      }
   }
}
