/*
 * Stores an incident event as an EventRecord entity with no fields of its own. Its static helpers
 * delete or print every AdrIncident record by handing this class to EventRecord's generic
 * routines.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;

import com.sleepycat.persist.model.Entity;

/**
 * An incident recorded by a log ("Incident details in: &lt;incident file&gt;").
 */
@Entity
public class AdrIncident extends EventRecord
{
   private static final long serialVersionUID = 1L;

   private AdrIncident()
   {
   }

   public AdrIncident(String key, FileEntity fe, Date eventTime, String text)
   {
      super(key, fe, eventTime, text);
   }

   public static boolean deleteAllADRIncidents()
   {
      return deleteRecords(AdrIncident.class);
   }

   public static void printAll(PrintWriter out)
   {
      // Makes the same call as printEvents, but with -1 in place of a caller-given seconds value.
      printRecords(AdrIncident.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(AdrIncident.class, out, secs);
   }
}
