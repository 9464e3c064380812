/*
 * Records a cluster eviction event as an EventRecord entity with no fields of its own. Its static
 * helpers pass AlertClusterEviction.class to EventRecord's generic delete, print and XML-print
 * routines, so each one acts on records of this type.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * A node eviction seen in a cluster log ("CRS-1625" or a line telling of an eviction).
 */
@Entity
public class AlertClusterEviction extends EventRecord
{
   private static final long serialVersionUID = 1L;

   private AlertClusterEviction()
   {
   }

   public AlertClusterEviction(String key, FileEntity fe, Date eventTime, String text)
   {
      super(key, fe, eventTime, text);
   }

   public static boolean deleteAllClusterEvictions()
   {
      return deleteRecords(AlertClusterEviction.class);
   }

   public static void printAll(PrintWriter out)
   {
      // Identical to printEvents except that -1 is passed as the seconds argument.
      printRecords(AlertClusterEviction.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(AlertClusterEviction.class, out, secs);
   }

   public static void printXMLEvents(PrintWriter out, long secs, List<String> cells)
   {
      // Both secs and cells are handed through unchanged.
      printXMLRecords(AlertClusterEviction.class, out, secs, cells);
   }
}
