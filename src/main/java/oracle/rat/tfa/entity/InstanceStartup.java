/*
 * Stores instance start lines from database alert logs in an index of their own. The static
 * methods pass InstanceStartup.class to the shared EventRecord helpers for printing and bulk
 * deletion.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * An instance start seen in a database alert log ("Starting ORACLE instance").
 */
@Entity
public class InstanceStartup extends EventRecord
{
   private static final long serialVersionUID = 1L;

   private InstanceStartup()
   {
   }

   public InstanceStartup(String key, FileEntity fe, Date eventTime, String text)
   {
      super(key, fe, eventTime, text);
   }

   public static boolean deleteAllStartups()
   {
      // Returns false when any stored startup could not be deleted, since deleteRecords ANDs the
      // result of each delete.
      return deleteRecords(InstanceStartup.class);
   }

   public static void printAll(PrintWriter out)
   {
      printRecords(InstanceStartup.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(InstanceStartup.class, out, secs);
   }

   public static void printXMLEvents(PrintWriter out, long secs, List<String> cells)
   {
      printXMLRecords(InstanceStartup.class, out, secs, cells);
   }
}
