/*
 * Stores instance shutdown lines from database alert logs as their own event class. All behaviour
 * comes from EventRecord; the static methods here only fix which class's index is printed or
 * cleared.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * An instance shutdown seen in a database alert log ("Shutting down instance", "Instance shutdown complete").
 */
@Entity
public class InstanceShutdown extends EventRecord
{
   private static final long serialVersionUID = 1L;

   private InstanceShutdown()
   {
   }

   public InstanceShutdown(String key, FileEntity fe, Date eventTime, String text)
   {
      super(key, fe, eventTime, text);
   }

   public static boolean deleteAllShutdowns()
   {
      return deleteRecords(InstanceShutdown.class);
   }

   public static void printAll(PrintWriter out)
   {
      // Passing -1 as the window prints every stored shutdown, whatever its age.
      printRecords(InstanceShutdown.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(InstanceShutdown.class, out, secs);
   }

   public static void printXMLEvents(PrintWriter out, long secs, List<String> cells)
   {
      printXMLRecords(InstanceShutdown.class, out, secs, cells);
   }
}
