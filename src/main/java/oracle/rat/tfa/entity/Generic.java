/*
 * Stores a log line that matched one of the scanner's generic search strings, keeping that string
 * beside the common event fields. Printing, XML output and bulk deletion go through the
 * EventRecord helpers on the Generic index.
 */
package oracle.rat.tfa.entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.model.Entity;

/**
 * A log line holding one of the scanner's generic search strings, with the string that matched.
 */
@Entity
public class Generic extends EventRecord
{
   private static final long serialVersionUID = 1L;

   private String searchString = "";

   /**
    * The entity store uses this constructor when it reads records back.
    */
   private Generic()
   {
   }

   public Generic(String key, FileEntity fe, Date eventTime, String text, String searchString)
   {
      super(key, fe, eventTime, text);
      this.searchString = searchString;
   }

   public String getSearchString()
   {
      return searchString;
   }

   /** Removes this event from the store. */
   public void delete()
   {
      // Deletes by primary key from the Generic index only. The same key in another event class's
      // index is left untouched.
      index(Generic.class).delete(key);
   }

   public static boolean deleteAllGenerics()
   {
      return deleteRecords(Generic.class);
   }

   public static void printAll(PrintWriter out)
   {
      // A window of -1 makes printRecords print every stored record, whatever its age.
      printRecords(Generic.class, out, -1);
   }

   public static void printEvents(PrintWriter out, long secs)
   {
      printRecords(Generic.class, out, secs);
   }

   public static void printXMLEvents(PrintWriter out, long secs, List<String> cells)
   {
      printXMLRecords(Generic.class, out, secs, cells);
   }
}
