/*
 * Records a cluster reconfiguration event as an EventRecord entity that carries only the
 * superclass's key, file, time and text. Static helpers pass AlertClusterReconfiguration.class to
 * EventRecord's delete, print and XML-print routines.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * A cluster reconfiguration seen in a log ("Reconfiguration started").
 */
@Entity
public class AlertClusterReconfiguration extends EventRecord
{
   private static final long serialVersionUID = 1L;

   /**
    * The private no-argument constructor lets the persistence layer create instances when it reads
    * stored records.
    */
   private AlertClusterReconfiguration()
   {
   }

   public AlertClusterReconfiguration(String key, FileEntity fe, Date eventTime, String text)
   {
      super(key, fe, eventTime, text);
   }

   public static boolean deleteAllClusterReconfigurartions()
   {
      return deleteRecords(AlertClusterReconfiguration.class);
   }

   public static void printAll(PrintWriter out)
   {
      // Differs from printEvents only by passing -1 as the seconds value.
      printRecords(AlertClusterReconfiguration.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(AlertClusterReconfiguration.class, out, secs);
   }

   public static void printXMLEvents(PrintWriter out, long secs, List<String> cells)
   {
      printXMLRecords(AlertClusterReconfiguration.class, out, secs, cells);
   }
}
